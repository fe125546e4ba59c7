/*
 * Checked exception raised when the input data for a command is wrong during parsing. It carries
 * an optional message.
 */
package com.icbc.hsmv.crypto.exception;

/**
 * 解析命令时，输入数据错误定义的异常.
 */
public class ParmErrorException extends Exception
{

    private static final long serialVersionUID = -1702750288948609431L;

    /**
     * 构造函数.
     */
    public ParmErrorException()
    {
        super();
    }

    /**
     * 定义异常的描述信息.
     * 
     * @param message 定义异常的描述信息
     */
    public ParmErrorException(final String message)
    {
        super(message);
    }
}
