/*
 * Forwards lifecycle calls to at most one listener. The package-private dispatch methods are
 * called from within the package, for example RequestManager calling onStart.
 */
package com.icbc.basface.mylifecycle;

public class ActivityFragmentLifeCycle {

    private LifeCycleListener lifecycleListener;

    /**
     * Replaces any earlier listener rather than adding to a list.
     */
    public void addListener(LifeCycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    void onPause() {
        // Calls that arrive before a listener is set are dropped.
        if (lifecycleListener != null)
            lifecycleListener.onPause();
    }

    void onStart() {
        if (lifecycleListener != null)
            lifecycleListener.onStart();
    }

    void onStop() {
        if (lifecycleListener != null)
            lifecycleListener.onStop();
    }

    void onDestroy() {
        if (lifecycleListener != null)
            lifecycleListener.onDestroy();
    }

    void onResume() {
        if (lifecycleListener != null)
            lifecycleListener.onResume();
    }
}
