/*
 * A headless support fragment that relays the host's lifecycle callbacks to one
 * ActivityFragmentLifeCycle. Code that holds that object can follow the host Activity without
 * subclassing it.
 */
package com.icbc.basface.mylifecycle;

import android.support.v4.app.Fragment;

/**
 * 无界面的fragment, 把宿主Activity的生命周期转给ActivityFragmentLifeCycle
 */
public class SupportManagerFragment extends Fragment {

    /**
     * One instance is created with the fragment, and getLifeCycle always returns that same object.
     */
    private final ActivityFragmentLifeCycle lifeCycle = new ActivityFragmentLifeCycle();

    public ActivityFragmentLifeCycle getLifeCycle() {
        return lifeCycle;
    }

    @Override
    public void onStart() {
        // The super call comes first, as the platform requires for these callbacks. The relay runs
        // after the fragment's own state has changed.
        super.onStart();
        lifeCycle.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifeCycle.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifeCycle.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        lifeCycle.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lifeCycle.onDestroy();
    }
}
