/*
 * A vertical RecyclerView that uses its scroll position to enable pull-to-refresh and to request
 * more items. On each scroll, while load-more is enabled and not blocked, reaching the last
 * adapter position sets a loading flag and calls the OnMoreListener on the main thread after a 10
 * ms timer; with no listener, load-more is switched off instead. When scrolling settles, the
 * refresh layout is enabled only while the first item is fully visible. A HeaderFooterAdapter
 * passed to setAdapter gets a reference back to this view, so it can read getMoreAble and call
 * updateRefreshEnabled.
 */
package com.valletix.appteacher.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class CRecyclerView extends RecyclerView {
    private static final String TAG = "com.valletix.appteacher.widgets.CRecyclerView";
    private Context context;
    private LinearLayoutManager layoutManager;

    /**
     * 监听滑动位置 控制刷新控件的可用
     */

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Master switch for refresh; updateRefreshEnabled changes the refresh layout only while this
     * is true.
     */
    private boolean refreshAble;

    /**
     *  监听滑动位置 控制加载更多
     */
    private OnMoreListener onMoreListener;
    /**
     * The adapter reads this through getMoreAble to decide whether to add the load-more row to its
     * item count.
     */
    private boolean moreAble;
    /**
     * When true, onScrolled skips the end-of-list check entirely.
     */
    private boolean noMore;
    private HeaderFooterAdapter adapter;
    /**
     * Set when a load-more request is posted, so repeated scroll events at the end of the list do
     * not post it again.
     */
    private boolean loadingMore;

    public CRecyclerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // A fixed size tells RecyclerView that adapter changes do not alter this view's own size,
        // so content updates skip a full relayout.
        setHasFixedSize(true);
        //recycler_view初始化
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        setItemAnimator(new DefaultItemAnimator());
        setVerticalScrollBarEnabled(true);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * 设置SwipeRefreshLayout可用
     */
    public void setRefreshAble(boolean refreshAble) {
        this.refreshAble = refreshAble;
        // The flag is applied at once only if a refresh layout is already held; otherwise it is
        // only stored.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(refreshAble);
        }
    }

    /**
     * 设置加载更多可用
     */
    public void setMoreAble(boolean moreAble) {
        this.moreAble = moreAble;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Only a HeaderFooterAdapter is stored and linked back to this view. The stored field, not
        // the argument, is what is handed to super.
        if (adapter instanceof HeaderFooterAdapter) {
            this.adapter = (HeaderFooterAdapter) adapter;
            this.adapter.setRecyclerView(this);
        }
        super.setAdapter(this.adapter);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        //只有在RecyclerView滑动空闲的时候对控件进行刷新
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            updateRefreshEnabled();
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (!moreAble) {
            return;
        }
        if (noMore) {
            return;
        }
        if(loadingMore){
            return;
        }
        // Positions come from the linear layout manager. With 20 items, the request fires when
        // position 19 is the last visible one.
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        //当前滑动到了最后一个，可加载更多
        if (lastVisibleItem == (totalItemCount - 1)) {
            // Without a listener, load-more is turned off. The check stops running, and the
            // adapter drops its load-more row the next time it counts items.
            if (onMoreListener != null) {
                // Set before the timer is posted, so scroll events that arrive before the callback
                // runs return early.
                loadingMore = true;
                //加载更多操作
                Observable.timer(10, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                // Runs on the main thread through observeOn, after the current
                                // scroll callback has returned.
                                onMoreListener.onLoadMore();
                            }
                        });
            } else {
                moreAble = false;
            }
        }
    }

    /**
     * 更新刷新控件的可用性
     */
    public void updateRefreshEnabled() {
        if (swipeRefreshLayout == null) {
            return;
        }
        if (refreshAble) {
            // Enabled only while item 0 is fully visible, that is, at the top of the list. An
            // empty list yields NO_POSITION (-1), which disables refresh.
            swipeRefreshLayout.setEnabled(layoutManager.
                    findFirstCompletelyVisibleItemPosition() == 0);
        }
    }

    public void setOnMoreListener(OnMoreListener onMoreListener) {
        this.onMoreListener = onMoreListener;
    }


    public boolean getMoreAble() {
        return moreAble;
    }

    public interface OnMoreListener{
        void onLoadMore();
    }
}
