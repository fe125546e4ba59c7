/*
 * Never intercepts or consumes touches, so swipes cannot change pages and touches reach child
 * views; pages move only when code sets the current item.
 */
package com.icbc.bas.face.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * @description: 检测步骤的翻页控件，页面由检测流程切换</br>
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
