package cn.cloudwalk.utils;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK stand-in is plain Java, so every
 * CPU can run it.
 */
public class DeviceUtils {
    public static boolean isCPULibSupport() {
        return true;
    }
}
