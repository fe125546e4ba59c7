/*
 * Ties a caller's MyResultInterf to an activity's lifecycle. It adds a headless
 * SupportManagerFragment to the activity and registers itself as the listener of that fragment's
 * lifecycle. After bind, resume, pause and destroy reach myResultInterf, while start and stop are
 * only logged.
 */
package com.icbc.basface.mylifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.icbc.basface.logger.Logger;

public class RequestManager implements LifeCycleListener {
    private static final String TAG = "RequestManager";
    MyResultInterf myResultInterf;

    /**
     * myResultInterf is called without a null check, so it must be non-null before any resume,
     * pause or destroy event arrives.
     */
    public RequestManager(MyResultInterf myResultInterf) {
        this.myResultInterf = myResultInterf;
    }

    //开始监听
    public void bind(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("You cannot start a load on a null Context");
        } else if (!(context instanceof Application)) {
            //在fragment + activity中
            if (context instanceof FragmentActivity) {
                // FragmentActivity is tested before ContextWrapper because it is itself a
                // ContextWrapper. In the reverse order it would be unwrapped and never bound.
                bind((FragmentActivity) context);

            } else if (context instanceof ContextWrapper) {
                //从ContextWrapper中取出baseContext继续绑定
                ContextWrapper contextWrapper = (ContextWrapper) context;
                // Recurses on the base context. An Application, or a context of neither kind, ends
                // the walk with nothing bound.
                bind(contextWrapper.getBaseContext());
            }
        }
    }

    private void bind(FragmentActivity context) {
        android.support.v4.app.FragmentActivity fragmentActivity = (android.support.v4.app.FragmentActivity) context;
        android.support.v4.app.FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        supportFragmentGet(fragmentManager, isActivityVisible(fragmentActivity));
    }

    //4 commit 手动添加连接activity和fragment
    private void supportFragmentGet(FragmentManager frManager, boolean visible) {
        // A new fragment is added on every call. Nothing looks up an existing "managerLife"
        // fragment, so binding twice adds two fragments.
        SupportManagerFragment fragment = new SupportManagerFragment();

        //管理到fragment类上
        FragmentTransaction transaction = frManager.beginTransaction();
        transaction.add(fragment, "managerLife");
        // Allows the commit after the activity state is saved instead of throwing. The commit runs
        // later, so the listener registered just below is in place before the fragment's own
        // callbacks.
        transaction.commitAllowingStateLoss();
        //手动分发！！！
        fragment.getLifeCycle().addListener(this);
        // onStart is sent by hand because the activity may already be started. It is skipped when
        // the activity is finishing.
        if (visible) {
            fragment.getLifeCycle().onStart();
        }
    }

    //3 当前的Activity是否未在结束中
    private boolean isActivityVisible(Activity activity) {
        return !activity.isFinishing();
    }

    @Override
    public void onResume() {
        Logger.LOGE(TAG, "onResume()");
        myResultInterf.onResume();
    }

    @Override
    public void onPause() {
        Logger.LOGE(TAG, "onRequestManageronPause()");
        myResultInterf.onPause();
    }

    @Override
    public void onStart() {
        Logger.LOGE(TAG, "onRequestManagerStart");
    }

    @Override
    public void onStop() {
        Logger.LOGE(TAG, "onRequestManageronStop");
    }

    @Override
    public void onDestroy() {
        myResultInterf.onDestroy();
        Logger.LOGE(TAG, "onRequestManageronDestroy");
    }
}
