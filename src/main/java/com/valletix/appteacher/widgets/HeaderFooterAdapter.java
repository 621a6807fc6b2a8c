/*
 * A RecyclerView adapter base that places header holders, content rows, footer holders and an
 * optional load-more row in one position space. getItemViewType encodes the region in the type:
 * headers get Integer.MIN_VALUE plus their index, content gets 0, and footers and the load-more
 * row count up from 1. createItemHolder decodes the same numbers back into a holder. Subclasses
 * bind content with positions already shifted past the headers, and call setContentCount to size
 * the content region. The item count reads the load-more flag of the owning CRecyclerView, which
 * CRecyclerView.setAdapter links through setRecyclerView.
 */
package com.valletix.appteacher.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valletix.appteacher.R;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter extends RecyclerView.Adapter {
    /**
     * Prebuilt holders returned as they are for header and footer types; their list order matches
     * their order on screen.
     */
    private ArrayList<CommonViewHolder> headers;
    private ArrayList<CommonViewHolder> footers;
    private int layoutRes = -1;
    private LayoutInflater inflater;
    /**
     * 中间体的数量：除去header和footer
     */
    protected int contentCount;
    /**
     * Number of rows added after the content and footers while the list allows load-more.
     */
    protected int loadMoreCount =1;

    private CRecyclerView recyclerView;

    public HeaderFooterAdapter(Context context, int layoutRes) {
        headers = new ArrayList<>();
        footers = new ArrayList<>();
        this.layoutRes = layoutRes;
        inflater = LayoutInflater.from(context);
    }

    protected abstract void onBindContent(CommonViewHolder holder, int position);

    /**
     * Does nothing by default; subclasses override it to apply partial updates without a full
     * rebind.
     */
    protected void onBindPayloads(CommonViewHolder holder, int position, @NonNull List<Object> payloads) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CommonViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                 @NonNull List payloads) {
        bindHolderWithPayloads((CommonViewHolder) holder, position, payloads);
    }

    public CommonViewHolder createItemHolder(ViewGroup parent, int viewType) {
        //当前传过来的 viewType 是被计算做小于 0的时候，就是表示需要获取 header
        if (viewType < 0) {
            // Reverses the header encoding: a type of MIN_VALUE + 2, minus MIN_VALUE, gives header
            // index 2.
            return headers.get(viewType - Integer.MIN_VALUE);
        }
        if (viewType > 0) {
            // Types 1 to footers.size() map to footer holders. Any larger type is the load-more
            // row, inflated fresh each time.
            if(viewType <= footers.size()) {
                return footers.get(viewType - 1);
            } else {
                CommonViewHolder loadMoreHolder = new CommonViewHolder(inflater.inflate(R.layout.rv_item_footer, parent, false));
                return loadMoreHolder;
            }
        }
        //内容
        return new CommonViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    public void bindHolder(CommonViewHolder holder, int position) {
        //当前位置在内容区间时绑定内容
        if (getItemViewType(position) == 0) {
            try {
                // Content positions are shifted past the headers: with 2 headers, adapter position
                // 5 binds content index 3. Exceptions from the subclass are printed rather than
                // thrown.
                onBindContent(holder, position - headers.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void bindHolderWithPayloads(@NonNull CommonViewHolder holder, int position,@NonNull List<Object> payloads) {
        //当前位置在内容区间时绑定内容
        if (getItemViewType(position) == 0) {
            try {
                // An empty payload list means a full rebind, which is what RecyclerView passes for
                // changes made without a payload.
                if (payloads.size() == 0) {
                    onBindContent(holder, position - headers.size());
                } else {
                    onBindPayloads(holder, position - headers.size(), payloads);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 headers and 5 content rows: positions 0-1 give MIN_VALUE and MIN_VALUE+1,
        // positions 2-6 give 0, position 7 gives 1 and position 8 gives 2.
        int headerCount = headers.size();
        int viewType;
        if (position < headerCount) {
            viewType = Integer.MIN_VALUE + position;
        } else if (headerCount <= position && position < headerCount + contentCount) {
            // 中间 内容
            viewType = 0;
        } else {
            //footer 及加载更多项，从 1 开始编号
            viewType = position + 1 - headerCount - contentCount;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        int count = headers.size();
        if (footers.size() > 0) {
            // Reads the linked view, so setRecyclerView must have run first. The load-more row is
            // counted only while the view's moreAble is true.
            if(recyclerView.getMoreAble()){
                count += contentCount + footers.size() +loadMoreCount;
            }else {
                count += contentCount + footers.size();
            }
        } else {
            if(recyclerView.getMoreAble()){
                count +=contentCount+ loadMoreCount;
            }else {
                count += contentCount;
            }
        }
        return count;
    }

    public void setContentCount(int count) {
        this.contentCount = count;
        // Every count change triggers a full data-set notification. If a view is linked, its
        // refresh state is then recomputed from the first visible position.
        notifyDataSetChanged();
        if (recyclerView != null) {
            recyclerView.updateRefreshEnabled();
        }
    }

    protected void setRecyclerView(CRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
