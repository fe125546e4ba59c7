/*
 * Receives the five lifecycle events that ActivityFragmentLifeCycle forwards.
 */
package com.icbc.basface.mylifecycle;

public interface LifeCycleListener {

    void onStart();
    void onStop();
    void onDestroy();
    void onResume();
    void onPause();

}
