package com.valletix.appteacher.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping is off unless enabled.
 */
public class NoSlidingViewPager extends ViewPager {
    private  boolean scrollable = false;
    public NoSlidingViewPager(Context context){
        super(context);

    }

    public NoSlidingViewPager(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false for both touch hooks stops paging by finger while pages can still be
        // changed in code; once scrollable, the pager handles touches as usual.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
           return scrollable && super.onTouchEvent(ev);
    }
}
