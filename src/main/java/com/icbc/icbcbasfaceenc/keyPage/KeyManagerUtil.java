/*
 * Holds three fixed key pairs and hands one out by environment index. Each pair is a key
 * identifier and a public-key envelope in JSON text. The envelopes share one layout: version, alg
 * SM2, length 256, usage, info, salt, iterate, key, publicKey and signature fields. Nothing here
 * touches preferences, so the caller decides where the returned pair is stored.
 */
package com.icbc.icbcbasfaceenc.keyPage;

public class KeyManagerUtil {
    //keyID：key的唯一标识
    private static final String ICBC_BAS_KEY_TEXT_KEYID = "K2020081000000000506pub";

    //pubKey：SM2公钥信封
    private static final String ICBC_BAS_KEY_TEXT_PUBKEY = "{\"version\":\"V1\",\"alg\":\"SM2\"," +
            "\"length\":\"256\",\"usage\":\"public\",\"info\":\"SUNCQ19IU01URVNUXzAxNl8wMDAwMF9TTTJfMjU2O0syMDIwMDgxMDAw" +
            "MDAwMDAwNTA2O0YtSFNNOzIwMjAtMDgtMjc7MjAyNS0wOC0yNw==\",\"salt\":\"OKtCESInHV6kFxxgSpKvJPFcBgcw6ZG0k4ZpQnD" +
            "1mIQ=\",\"iterate\":\"153\",\"key\":\"BMy8zfAlk96iMV5aeTY0k0utkCQ2sg3Uk4udhFBWoUcsDThg82smShW/mYJbdt1qDbb6H" +
            "gz17c+OvYqGKXzqM4o=\",\"publicKey\":\"BCIHycjO/j7hHM5/em4wkJqC6rZWVxknaSptqtIfSF6Ncjzd8oPoa+DxTFk98R8mA1w4" +
            "In0KiO3lLTV3EO1v7uM=\",\"signature\":\"MEYCIQC5fdW77qCe2+cydmd6IMx7L1fOw3E0uyMr2mXGb4mezAIhAIl8zdrM42Wn6o" +
            "62VVzQCbwbVwPueg9GxW+hsThu9iu1\"}";

    //集成环境
    private static final String ICBC_BAS_KEY_MODEL_TEXT_KEYID = "K2021051800000001120pub";

    /**
     * The integration and production entries carry the same keyID text, so the identifier alone
     * does not tell them apart; only their envelopes differ.
     */
    private static final String ICBC_BAS_KEY_MODEL_TEXT_PUBKEY = "{\"version\":\"V1\",\"alg\":\"SM2\",\"length\":\"256\"," +
            "\"usage\":\"public\",\"info\":\"SUNCQ19CQVNfMTVfMDAwMDBfU00yXzI1NjtLMjAyMTA1MTgwMDAwMDAwMTEyMDsgOzIwMjE" +
            "tMDUtMjA7MjAyNi0wNS0yMA==\",\"salt\":\"VWrxgjmGEnM4EDHla+bYTXld285h2Acb1RR1PUEuLi4=\",\"iterate\":\"212\"," +
            "\"key\":\"BIm7rFAndJKBxtcXZ1D53E2eWibNEsaYsYOeIflrq0SnIU2pXT2ElqpH/Z9mGucqAzFTspkJNU1y1KXbbfTTvfQ=\"," +
            "\"publicKey\":\"BCIHycjO/j7hHM5/em4wkJqC6rZWVxknaSptqtIfSF6Ncjzd8oPoa+DxTFk98R8mA1w4In0KiO3lLTV3EO1v7uM=\"," +
            "\"signature\":\"MEQCIDJsXqqqIBW1dzAJTiF/vu+gcvFohvEgombODp5gPWv7AiBN9v7iSWIlW1GIdUHuHy4pJKBFGThqm/pU3GldkhCuMQ==\"}";


    //生产环境
    private static final String ICBC_BAS_KEY_PRODUCTION_KEYID = "K2021051800000001120pub";

    private static final String ICBC_BAS_KEY_PRODUCTION_PUBKEY = "{\"version\":\"V1\",\"alg\":\"SM2\",\"length\":\"256\",\"usage\":" +
            "\"public\",\"info\":\"SUNCQ19CQVNfMTVfMDAwMDBfU00yXzI1NjtLMjAyMTA1MTgwMDAwMDAwMTEyMDsgOzIwMjEtMDUtMTg7Mj" +
            "AyNi0wNS0xOA==\",\"salt\":\"1pYJUCciEJhThFCihHFZUDq7+JmizHIxpMsOCDoftL0=\",\"iterate\":\"222\"," +
            "\"key\":\"BDz5AI1QlTVfPnder0clSAhHMvBoesfAMMCw1QAoTLezBFtx3EJ/0U9j3u/ZjnTtt0viZf7r/DF+ckaMSRSljm4=\"," +
            "\"publicKey\":\"BChn+b8nEs/P3l52dzTWFC2a2JHtukpMobyu+usj6Jy0XLfCO9mi2gAl/ixqMERjV9ydHfKqAOeiBAxi3uoF4+Q=\",\"signature\":" +
            "\"MEUCIQDuBvsuhdD13XklfTQLkl5WcvDu+hHciUv5W0FDqon7PQIgag/mrFl2lg4lFjHz1JyvTAoJXIuWG7wlOe2g+OHKMhE=\"}";

    private int env;

    /**
     * 按环境索引返回keyID和公钥：0生产，1测试，2集成，其他返回空值
     */
    public String[] getEncKey(int keyIndex){

        // A fresh array is built on every call, so callers may change it freely. An index outside
        // 0 to 2 matches no case and throws nothing, leaving both slots unset.
        String[] map = new String[2];
        switch (keyIndex){
            case 2:
                map[0] = ICBC_BAS_KEY_MODEL_TEXT_KEYID;
                map[1] = ICBC_BAS_KEY_MODEL_TEXT_PUBKEY;
                break;
            case 1:
                map[0] = ICBC_BAS_KEY_TEXT_KEYID;
                map[1] = ICBC_BAS_KEY_TEXT_PUBKEY;
                break;
            case 0:
                map[0] = ICBC_BAS_KEY_PRODUCTION_KEYID;
                map[1] = ICBC_BAS_KEY_PRODUCTION_PUBKEY;
                break;
        }
        return map;
    }
}
