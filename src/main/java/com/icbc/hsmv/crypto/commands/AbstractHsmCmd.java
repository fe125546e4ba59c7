/*
 * Base class giving subclasses a shared returnCode field, plus a static check that treats command
 * return codes 0000, 0001 and 0004 as normal and every other value, null included, as abnormal.
 */
package com.icbc.hsmv.crypto.commands;

/**
 * 为所有的HSM服务类添加基类, 用于存 放共享的字段与方法
 * .
 */
public abstract class AbstractHsmCmd
{

    /** 命令检查返回码 */
    protected String returnCode = null;

    /* ******************************* 和CMD有关的方法 ************************ */

    /**
     * 检查命令返回码是不是正常。 正常的命令返回码为0000、0001或0004。
     * 
     * @param rc 要检查的命令返回码
     * @return 如果rc的值是0000、0001或0004，为正常。否则不正常。
     */
    public static boolean isReturnCodeNormal(final String rc)
    {
        if (rc == null)
        {
            return false;
        }

        // '0000',0,正常
        if ("0000".equalsIgnoreCase(rc))
        {
            return true;
        }

        // '0001',1,流程错误
        if ("0001".equalsIgnoreCase(rc))
        {
            return true;
        }

        // 0004,4, 密堆满，返回0004说明密码机的服务已暂停 .
        if ("0004".equalsIgnoreCase(rc))
        {
            return true;
        }

        // Any code outside the three accepted ones, such as 0008, lands here. The comparisons
        // ignore case.
        return false;
    }

}
