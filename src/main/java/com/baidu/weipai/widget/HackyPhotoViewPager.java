package com.baidu.weipai.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for PhotoView pages: a pinch that lifts one finger can make the pager ask for a
 * pointer index that no longer exists, which throws; such an event is simply not intercepted.
 */
public class HackyPhotoViewPager extends ViewPager {

    public HackyPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
