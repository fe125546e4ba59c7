package cn.cloudwalk.libproject;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the SDK's settings that the OCR screen
 * reads; only the liveness level.
 */
public class Bulider {

    public static int liveLevel = 1;
}
