/*
 * Base class for the element wrappers. It keeps the parent, the native handle, the name and an
 * open flag, and closes the handle through CoreLib. The close call is picked by the element type
 * that subclasses set after construction: CloseApplication, CloseContainer, or the generic
 * CloseHandle for any other type, including a type that was never set.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.cls.IElement;
import iie.dcs.securecore.data.ElementType;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.tool.EnumUtils;

/**
 * 元素基类: 名称、句柄、父元素与打开状态, 以及按元素类型关闭句柄
 */
abstract class AbstractElement implements IElement {

    private final IElement parent;
    /**
     * 句柄
     */
    protected long handle;
    private final String name;
    /**
     * 元素类型, 由子类在构造后设置
     */
    protected ElementType elementType;
    private boolean opened = true;

    AbstractElement(IElement parent, long handle, String name) {
        this.parent = parent;
        this.handle = handle;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getHandle() {
        return handle;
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

        // Locking on the device singleton serializes closes with any other code that locks the
        // same object, so checking and updating the open flag happen as one step.
        synchronized (SecureCoreDevice.getInstance()) {

            if (!opened) return ResultCode.SAR_ALREADYCLOSED;

            CoreLib coreLib = CoreLib.getInstance();
            long ret;
            if (ElementType.Application == elementType) {
                ret = coreLib.CloseApplication(handle);
            } else if (ElementType.Container == elementType) {
                ret = coreLib.CloseContainer(handle);
            } else {
                ret = coreLib.CloseHandle(handle);
            }
            // Marked closed whatever the native call returned, so a second call gets
            // SAR_ALREADYCLOSED instead of closing the handle again.
            opened = false;
            return EnumUtils.getEnum(ResultCode.class, ret);
        }
    }
}
