package cn.cloudwalk.callback;

/**
 * Stand-in (cn.cloudwalk SDK, not served by any registry): the liveness events of the detector.
 * detectLivess reports a passed action (600..605), onActionNotStandard a failed one, detectInfo a
 * prompt code for the alignment stage, detectReady a face ready for the actions, detectFinished
 * the last action passed.
 */
public interface LivessCallBack {
    void detectLivess(int line, byte[] data);

    void onActionNotStandard(int line);

    void detectInfo(int line);

    void detectReady();

    void detectFinished();
}
