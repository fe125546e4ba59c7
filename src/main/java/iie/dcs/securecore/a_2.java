package iie.dcs.securecore;

import iie.dcs.securecore.cls.IElement;
import iie.dcs.securecore.data.ElementType;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.tool.EnumUtils;

/**
 * 元素基类: 名称、句柄、父元素与打开状态, 以及按元素类型关闭句柄
 */
abstract class a_2 implements IElement {

    private final IElement parent;
    /**
     * 句柄
     */
    protected long b;
    private final String name;
    /**
     * 元素类型, 由子类在构造后设置
     */
    protected ElementType d;
    private boolean opened = true;

    a_2(IElement parent, long handle, String name) {
        this.parent = parent;
        this.b = handle;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getHandle() {
        return b;
    }

    @Override
    public IElement getParent() {
        return parent;
    }

    @Override
    public boolean isOpened() {
        return opened;
    }

    /**
     * 关闭句柄: 已关闭时返回 SAR_ALREADYCLOSED, 否则按元素类型关闭并标记为已关闭
     */
    @Override
    public ResultCode SKF_CloseHandle() {

        synchronized (SecureCoreDevice.getInstance()) {

            if (!opened) return ResultCode.SAR_ALREADYCLOSED;

            CoreLib coreLib = CoreLib.getInstance();
            long ret;
            if (ElementType.Application == d) {
                ret = coreLib.CloseApplication(b);
            } else if (ElementType.Container == d) {
                ret = coreLib.CloseContainer(b);
            } else {
                ret = coreLib.CloseHandle(b);
            }
            opened = false;
            return EnumUtils.getEnum(ResultCode.class, ret);
        }
    }
}
