/*
 * Both touch entry points apply the same two checks. When locked, the pager neither intercepts nor
 * consumes the event, so the touch goes to the child. Otherwise ViewPager handles it, and an
 * IllegalArgumentException it throws is swallowed and reported as not handled.
 */
package com.jalrorix.commonlib.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that can be locked against swiping (pages then change only through
 * setCurrentItem) and that ignores the IllegalArgumentException ("pointerIndex out of range")
 * ViewPager can throw for multi-touch gestures of zoomable children.
 */
public class HackyViewPager extends ViewPager {

    /**
     * Starts false. setLocked may be called at any time and applies from the next touch event.
     */
    private boolean locked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
