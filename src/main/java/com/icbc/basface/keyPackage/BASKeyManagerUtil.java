/*
 * Hands out one of three fixed key pairs, chosen by a numeric index. Each pair is a key ID and a
 * JSON key description. The JSON names the SM2 algorithm at 256 bits and carries info, salt,
 * iterate, key, publicKey and signature fields as strings.
 */
package com.icbc.basface.keyPackage;

public class BASKeyManagerUtil {

    /**
     * Returns a new two-element array with the key ID in [0] and the JSON key in [1]. Index 0
     * picks the production pair, 1 the test pair and 2 the model-test pair. Any other index leaves
     * both entries null, so a caller reading [1] gets null rather than an exception.
     */
    public String[] getEncKey(int index) {
        String[] keys = new String[2];
        switch (index) {
            case 0:
                keys[0] = ICBC_BAS_KEY_PRODUCTION_KEYID;
                keys[1] = ICBC_BAS_KEY_PRODUCTION_PUBKEY;
                break;
            case 1:
                keys[0] = ICBC_BAS_KEY_TEXT_KEYID;
                keys[1] = ICBC_BAS_KEY_TEXT_PUBKEY;
                break;
            case 2:
                keys[0] = ICBC_BAS_KEY_MODEL_TEXT_KEYID;
                keys[1] = ICBC_BAS_KEY_MODEL_TEXT_PUBKEY;
                break;
        }
        return keys;
    }

    //模型测试密钥
    private static final String ICBC_BAS_KEY_MODEL_TEXT_KEYID = "K2021051800000001120pub";
    /**
     * These strings are never parsed here and are returned exactly as written, so any edit changes
     * the key text that callers receive.
     */
    private static final String ICBC_BAS_KEY_MODEL_TEXT_PUBKEY = "{\"version\":\"V1\",\"alg\":\"SM2\",\"length\":\"256\",\"usage\":\"public\",\"info\":\"SUNCQ19CQVNfMTVfMDAwMDBfU00yXzI1NjtLMjAyMTA1MTgwMDAwMDAwMTEyMDsgOzIwMjEtMDUtMjA7MjAyNi0wNS0yMA==\",\"salt\":\"VWrxgjmGEnM4EDHla+bYTXld285h2Acb1RR1PUEuLi4=\",\"iterate\":\"212\",\"key\":\"BIm7rFAndJKBxtcXZ1D53E2eWibNEsaYsYOeIflrq0SnIU2pXT2ElqpH/Z9mGucqAzFTspkJNU1y1KXbbfTTvfQ=\",\"publicKey\":\"BCIHycjO/j7hHM5/em4wkJqC6rZWVxknaSptqtIfSF6Ncjzd8oPoa+DxTFk98R8mA1w4In0KiO3lLTV3EO1v7uM=\",\"signature\":\"MEQCIDJsXqqqIBW1dzAJTiF/vu+gcvFohvEgombODp5gPWv7AiBN9v7iSWIlW1GIdUHuHy4pJKBFGThqm/pU3GldkhCuMQ==\"}";

    //投产密钥
    private static final String ICBC_BAS_KEY_PRODUCTION_KEYID = "K2021051800000001120pub";
    /**
     * Returned for index 0.
     */
    private static final String ICBC_BAS_KEY_PRODUCTION_PUBKEY = "{\"version\":\"V1\",\"alg\":\"SM2\",\"length\":\"256\",\"usage\":\"public\",\"info\":\"SUNCQ19CQVNfMTVfMDAwMDBfU00yXzI1NjtLMjAyMTA1MTgwMDAwMDAwMTEyMDsgOzIwMjEtMDUtMTg7MjAyNi0wNS0xOA==\",\"salt\":\"1pYJUCciEJhThFCihHFZUDq7+JmizHIxpMsOCDoftL0=\",\"iterate\":\"222\",\"key\":\"BDz5AI1QlTVfPnder0clSAhHMvBoesfAMMCw1QAoTLezBFtx3EJ/0U9j3u/ZjnTtt0viZf7r/DF+ckaMSRSljm4=\",\"publicKey\":\"BChn+b8nEs/P3l52dzTWFC2a2JHtukpMobyu+usj6Jy0XLfCO9mi2gAl/ixqMERjV9ydHfKqAOeiBAxi3uoF4+Q=\",\"signature\":\"MEUCIQDuBvsuhdD13XklfTQLkl5WcvDu+hHciUv5W0FDqon7PQIgag/mrFl2lg4lFjHz1JyvTAoJXIuWG7wlOe2g+OHKMhE=\"}";

    //测试密钥
    private static final String ICBC_BAS_KEY_TEXT_KEYID = "K2020081000000000506pub";
    /**
     * Returned for index 1. Its key ID differs from the IDs of the other two pairs.
     */
    private static final String ICBC_BAS_KEY_TEXT_PUBKEY = "{\"version\":\"V1\",\"alg\":\"SM2\",\"length\":\"256\",\"usage\":\"public\",\"info\":\"SUNCQ19IU01URVNUXzAxNl8wMDAwMF9TTTJfMjU2O0syMDIwMDgxMDAwMDAwMDAwNTA2O0YtSFNNOzIwMjAtMDgtMjc7MjAyNS0wOC0yNw==\",\"salt\":\"OKtCESInHV6kFxxgSpKvJPFcBgcw6ZG0k4ZpQnD1mIQ=\",\"iterate\":\"153\",\"key\":\"BMy8zfAlk96iMV5aeTY0k0utkCQ2sg3Uk4udhFBWoUcsDThg82smShW/mYJbdt1qDbb6Hgz17c+OvYqGKXzqM4o=\",\"publicKey\":\"BCIHycjO/j7hHM5/em4wkJqC6rZWVxknaSptqtIfSF6Ncjzd8oPoa+DxTFk98R8mA1w4In0KiO3lLTV3EO1v7uM=\",\"signature\":\"MEYCIQC5fdW77qCe2+cydmd6IMx7L1fOw3E0uyMr2mXGb4mezAIhAIl8zdrM42Wn6o62VVzQCbwbVwPueg9GxW+hsThu9iu1\"}";
}
