/*
 * Turns the RecyclerView's scroll callbacks into two events for subclasses: a direction report and
 * an end-of-list report. onScrolled handles both on every scroll step and keeps the last reported
 * direction and the last-item visibility between calls. onScrollStateChanged clears the direction
 * when scrolling stops, so the next gesture reports its direction again.
 */
package com.jalrorix.commonlib.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of a RecyclerView with a LinearLayoutManager: onLastItemVisible when the last
 * item comes into view (once each time it does), onScrollDirection once per drag and whenever the
 * direction turns (down = the content moves up, towards later items).
 */
public abstract class RecyclerviewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Whether the last item was visible at the previous onScrolled. onLastItemVisible fires only
     * on a change from false to true, so a list resting at its end does not repeat it.
     */
    private boolean lastVisible;
    /** 0 = nothing reported in this gesture, 1 = down, -1 = up. */
    private int direction;

    public abstract void onLastItemVisible();

    public abstract void onScrollDirection(boolean down);

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            direction = 0;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy != 0) {
            int now = dy > 0 ? 1 : -1;
            if (now != direction) {
                direction = now;
                onScrollDirection(dy > 0);
            }
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (!(manager instanceof LinearLayoutManager) || adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        boolean visible = count > 0
                && ((LinearLayoutManager) manager).findLastVisibleItemPosition() == count - 1;
        if (visible && !lastVisible) {
            onLastItemVisible();
        }
        lastVisible = visible;
    }
}
