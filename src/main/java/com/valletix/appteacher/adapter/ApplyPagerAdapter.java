/*
 * Builds a pager where each page is a new CRecyclerView listing the entries of one ApplicationList
 * through an anonymous HeaderFooterAdapter. A row tap hands its entry to the registered
 * OnItemClickListener. instantiateItem adds the page to the container and returns the page view
 * itself as the key, so isViewFromObject compares by identity and destroyItem removes that same
 * view. Only the first two pages have titles.
 */
package com.valletix.appteacher.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.model.ApplicationList;
import com.valletix.appteacher.widgets.CRecyclerView;
import com.valletix.appteacher.widgets.CommonViewHolder;
import com.valletix.appteacher.widgets.HeaderFooterAdapter;

import java.util.ArrayList;
import java.util.List;

public class ApplyPagerAdapter extends PagerAdapter {

    private OnItemClickListener listener;

    /**
     * setItems copies entries into this list, so later changes to the caller's list are not seen
     * here.
     */
    private List<ApplicationList> items = new ArrayList<>();

    /**
     * This does not notify the pager, so callers must call notifyDataSetChanged afterwards. A null
     * argument makes addAll throw.
     */
    public void setItems(List<ApplicationList> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        CRecyclerView cRecyclerView = new CRecyclerView(container.getContext());
        cRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The entry list may be null, and the content count below treats that as zero rows.
        final List<ApplicationList.ApplicationItem> applications = items.get(position).list;
        HeaderFooterAdapter headerFooterAdapter = new HeaderFooterAdapter(container.getContext(), R.layout.rv_item_apply) {
            @Override
            protected void onBindContent(CommonViewHolder holder, int position) {
                final ApplicationList.ApplicationItem item = applications.get(position);
                ((TextView) holder.findView(R.id.tv_milesson_name)).setText(item.milesson_name);
                ((TextView) holder.findView(R.id.tv_class_start)).setText(item.class_start);
                // The rate view shows the rate when one exists and is cleared otherwise, so a
                // recycled row never keeps the previous item's rate.
                if (!TextUtils.isEmpty(item.class_rate)) {
                    ((TextView) holder.findView(R.id.tv_class_rate)).setText("(" + item.class_rate + ")");
                } else {
                    ((TextView) holder.findView(R.id.tv_class_rate)).setText("");
                }
                ((TextView) holder.findView(R.id.tv_student_number)).setText(item.student_number);
                ((TextView) holder.findView(R.id.tv_course_name)).setText(item.course_name);
                // The listener is set on every bind so it captures the entry now shown, not the
                // one the recycled view showed before.
                holder.getItemView().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(item);
                        }
                    }
                });
            }
        };
        cRecyclerView.setAdapter(headerFooterAdapter);
        // The adapter is told how many content rows exist, with null counted as 0.
        headerFooterAdapter.setContentCount(applications == null ? 0 : applications.size());
        container.addView(cRecyclerView);
        return cRecyclerView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view returned by instantiateItem, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(ApplicationList.ApplicationItem item);
    }


    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Page 0 and page 1 get fixed titles, and any other position gets an empty title.
        switch (position) {
            case 0:
                return "待申请";
            case 1:
                return "申请中";
        }
        return "";
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
