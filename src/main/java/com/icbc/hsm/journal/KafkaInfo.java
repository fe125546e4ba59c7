/*
 * Holds one process-wide broker address string; the setter ignores null, and creating any instance
 * resets the address to null.
 */
package com.icbc.hsm.journal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaInfo {
    private static String kfkIpPort;
    private Logger logger = LoggerFactory.getLogger(KafkaInfo.class);

    public KafkaInfo()
    {
        KafkaInfo.kfkIpPort = null;
    }

    public static String getkfkIpPort() {
        return kfkIpPort;
    }

    public static void setkfkIpPort(String kafkaInfo) {
        if(kafkaInfo != null){
            kfkIpPort = kafkaInfo;
        }
    }
}
