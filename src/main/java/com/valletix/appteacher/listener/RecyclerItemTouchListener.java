/*
 * Turns touches on a RecyclerView into single-tap and long-press callbacks for the item under the
 * finger. Events go to a GestureDetectorCompat from both the intercept and touch callbacks. Its
 * inner GestureListener finds the child view at the event coordinates and hands that child's
 * ViewHolder to the abstract onSingleTap or onItemLongPress.
 */
package com.valletix.appteacher.listener;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 实现recycleView 元素的点击响应事件
 */
public abstract class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private RecyclerView recyclerView;
    private GestureDetectorCompat gestureDetector;

    public RecyclerItemTouchListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The detector takes the RecyclerView's context, and its inner listener reads the
        // recyclerView field, so that field is assigned first.
        this.gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureListener());
    }

    public abstract void onSingleTap(RecyclerView.ViewHolder holder);

    public abstract void onItemLongPress(RecyclerView.ViewHolder holder);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);  //在 boolean onInterceptTouchEvent() 方法中调用 gestureDetector 的 boolean onTouchEvent() 方法
        // Returning false lets child views keep handling the touch while the detector still sees
        // every intercepted event.
        return false;  // 返回 false，保证执行子 View 的 Touch 事件
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());  // 根据手势的坐标定位，找到对应的子 View 和 holder
            // Touches on empty space, between or past the items, find no child and trigger no
            // callback.
            if (child != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);  // 调用接口方法 onSingleTap()
                onSingleTap(holder);
            }
            // Returns true whether or not a child was hit.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                onItemLongPress(holder);
            }
        }
    }
}
