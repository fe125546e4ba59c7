package com.icbc.hsmv.crypto.verifyService.offset;

/**
 * smOffset与IBM3624偏移量构造
 */
public class OffsetFactory {

    /**
     * 构造IBM3624偏移量对象
     *
     * @param ibmOffset 3624偏移量值
     * @param kjh       卡号
     * @param pvkindex  pvk索引
     * @param cardzone  卡区号
     * @return 对象
     */
    public static Offset getInstance(String ibmOffset, String kjh, String pvkindex, String cardzone) {
        // Arguments are passed through as given. Nothing is validated until a method on the result
        // runs.
        return new IBM3624offset(ibmOffset, kjh, pvkindex, cardzone);
    }

    /**
     * kjh becomes valdata. The smOffset length is checked only when the offset is used.
     */
    public static Offset getInstance(String smOffset, String kjh) {
        return new ICBCsmoffset(smOffset, kjh);
    }
}
