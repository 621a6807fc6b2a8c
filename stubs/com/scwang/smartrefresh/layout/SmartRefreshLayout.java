// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), which
// no registry serves. Built on the support library's SwipeRefreshLayout: it wraps one child,
// the pull gesture shows the spinner and starts a refresh.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Unlike the library's SmartRefreshLayout, which extends ViewGroup and shows a header view while
 * refreshing, this stub is a support SwipeRefreshLayout with its round spinner, so it lays out as
 * that widget does and wraps a single child.
 */
public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {

    // Inside this class the simple name OnRefreshListener is SwipeRefreshLayout's nested type,
    // so the SmartRefreshLayout listener is written out in full.
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pull gesture ends in the support layout's own callback; it is passed on here.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notifyRefresh();
            }
        });
    }

    @Override
    public RefreshLayout setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    /** Turns the pull gesture (and autoRefresh) on or off. */
    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        setEnabled(enabled);
        return this;
    }

    /** Ends a running refresh and hides the spinner. */
    @Override
    public RefreshLayout finishRefresh() {
        setRefreshing(false);
        return this;
    }

    /**
     * Starts a refresh as if the user had pulled: shows the spinner and calls the listener.
     * Returns false (and does nothing) when refresh is disabled or one is already running.
     */
    @Override
    public boolean autoRefresh() {
        if (!isEnabled() || isRefreshing()) {
            return false;
        }
        setRefreshing(true);
        notifyRefresh();
        return true;
    }

    private void notifyRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }
}
