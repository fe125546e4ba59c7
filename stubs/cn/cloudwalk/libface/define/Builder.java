package cn.cloudwalk.libface.define;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the shared holder of the faces of the
 * last check (JPEG) and their face boxes, filled by the screen from CloudwalkSDK. antiHackMethod 2
 * is the server-side check, the only one the SDK stand-in offers.
 */
public class Builder {
    public static byte[] clipedBestFaceData;
    public static byte[] bestFaceData;
    public static byte[] nextFaceData;
    public static byte[] firstFaceData;
    public static byte[] secondFaceData;
    public static String bestInfo;
    public static String nextInfo;
    public static String firstInfo;
    public static String secondInfo;
    public static int antiHackMethod = 2;
}
