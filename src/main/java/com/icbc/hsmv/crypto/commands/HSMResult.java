/*
 * Holds the outcome of an HSM operation as a return code, a reason code and an error message,
 * which callers read through the getters. The SetReturnCode methods mark a failure: each forces
 * return code 0008, stores the given reason code, builds the message from the HSMConstants error
 * table plus the data involved, and logs it at error level. isReturnCodeNormal records success
 * instead, as 0000/0000 with a fixed message. All three fields start null, so the getters return
 * null until one of these setters has run.
 */
package com.icbc.hsmv.crypto.commands;

import com.icbc.hsm.utils.HSMConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有hsm操作 返回结果基类.
 */
public class HSMResult
{
    /** 日志工具. */
    private Logger logger = LoggerFactory.getLogger(HSMResult.class);

    /** 返回码. */
    protected String returncode = null;

    /** 原因码. */
    protected String resoncode = null;

    /** 错误信息. */
    protected String errmessage = null;

    /**
     * The table lookup reads this.resoncode, so the reason code must be stored before the message
     * is built.
     */
    public void SetReturnCodeAbnormal(final String resonCode, final String sentData)
    {

        // 1.返回码
        this.setreturncode("0008");
        // 2.原因码
        this.setresoncode(resonCode);

        // 3.设置并打印错误信息
        this.setmessage(HSMConstants.errCodeTable.get(this.resoncode) + " the sended parameter is "
            + sentData);
        this.logger.error(resonCode + " " + this.geterrmessage());
    }
    
    /**
     * 专用于 返回码是0008的情况. 并且返回值有数据
     *  
     * @param sendData 发送数据
     * @param receiveData 返回数据
     */
    public void SetReturnCodeAbnormal(final String resonCode, final String sendData, final String receiveData)
    {

        // 1.返回码
        this.setreturncode("0008");
        // 2.原因码
        this.setresoncode(resonCode);

        // 3.设置并打印错误信息
        this.setmessage(HSMConstants.errCodeTable.get(this.resoncode)
            + "\nsendData: " + sendData 
            + "\nreceiveData: " + receiveData);
        // The log line puts the reason code ahead of the message, which here spans three lines:
        // the table text, then the sent data, then the received data.
        this.logger.error(resonCode + " " + this.geterrmessage());
    }

    /**
     * Marks failure exactly like the two-argument SetReturnCodeAbnormal and differs only in the
     * text placed before the sent data.
     */
    public void SetReturnCodeToBeanNullError(final String resonCode, final String sendData)
    {
        // 1.返回码
        this.setreturncode("0008");
        // 2.原因码
        this.setresoncode(resonCode);

        // 3.设置并打印错误信息
        this.setmessage(HSMConstants.errCodeTable.get(this.resoncode) + " the sended data is: " + sendData);
        this.logger.error(resonCode + " " + this.geterrmessage());

    }

    /**
     * 设置原因码.
     * 
     * @param resoncode 原因码
     */
    public void setresoncode(final String resoncode)
    {
        this.resoncode = resoncode;
    }

    /**
     * 返回原因码.
     * 
     * @return String 原因码
     */
    public String getResonCode()
    {
        return this.resoncode;
    }

    /**
     * 返回返回码.
     * 
     * @return String 返回码
     */
    public String getReturnCode()
    {
        return this.returncode;
    }

    /**
     * 返回错 误信息.
     * 
     * @return String 错误信息
     */
    public String geterrmessage()
    {
        return this.errmessage;
    }

    /**
     * 检查命令返回码是不是正常。 正常的命令返回码为0000。
     * 
     * @param rc 要检查的命令返回码
     * @return 如果rc的值是0000，为正常。否则不正常。
     */
    public boolean isReturnCodeNormal(final String rc)
    {
        // This instance version accepts only 0000, unlike the static check in AbstractHsmCmd. Null
        // or any other code returns false and leaves every field unchanged.
        if (rc == null)
        {
            return false;
        }
        // '0000',0,校验正常
        if ("0000".equalsIgnoreCase(rc))
        {
            this.setreturncode("0000");
            this.setresoncode("0000");
            this.setmessage("返回结果正常");
            return true;
        }
        return false;
    }

    /**
     * 在执行完加密机操作后，设置错误信息.
     * 
     * @param message 错误说明
     */
    public void setmessage(final String message)
    {

        this.errmessage = message;
    }

    /**
     * 在执行完加密机操作后，设置错误信息并输出错误日志.
     * 
     * @param message 错误说明
     */
    public void setmessage(final String message, final String sendData)
    {

        // Unlike the one-argument setmessage, this appends the sent data and logs the result at
        // error level. It does not change the return or reason code.
        this.errmessage = message + " sended parameter is " + sendData;
        this.logger.error(this.geterrmessage());
    }

    /**
     * 在执行完加密机操作后，设置返回值 . 0000表示执行成功，非0000表示执行失败
     * 
     * @param returncode 返回码
     */
    public void setreturncode(final String returncode)
    {
        this.returncode = returncode;
    }

}
