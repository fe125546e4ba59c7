/*
 * Records at class load whether the ICBC key parameter class can be loaded, and fills a 32-byte
 * random identifier once per class load.
 */
package com.icbc.hsm.software.config;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IcbcEnvironment {

    private static final String ICBC_CLASS_NAME = "com.icbc.hsm.software.parms.icbc.IcbcKeyParameter";

    private static byte[] uniqueId = new byte[32];

    /**
     * Set to true by the static check when loading succeeds. It stays false if loading throws.
     */
    public static AtomicBoolean AVAILABLE = new AtomicBoolean(false);

    static{
        enableIcbcIfPossible();//检测ICBC密钥类是否存在
        generateUniqueId();//生成随机唯一ID
    }
    
    private IcbcEnvironment(){}
    
    private static void enableIcbcIfPossible(){
        if (AVAILABLE.get()){
            return;
        }

        try {
            Class.forName(ICBC_CLASS_NAME);
            AVAILABLE.set(true);
        } catch (Exception ignore) {
        }
    }

    private static void generateUniqueId(){
        try{
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(uniqueId);
        }catch (Exception e){
        }
    }

    public static byte[] getUniqueId(){
        // Returns a copy, so callers cannot change the shared identifier.
        return Arrays.copyOfRange(uniqueId,0,uniqueId.length);
    }

    public static boolean isICBCEnvironment(){
        return AVAILABLE.get();
    }


}
