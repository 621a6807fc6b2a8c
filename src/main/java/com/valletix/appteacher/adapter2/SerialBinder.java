/*
 * Renders a SerialItem as a nested list of course levels inside one row of the outer list. Each
 * bind builds a new HeaderFooterAdapter over the item's levels, then sets padding and the content
 * count on the holder's CRecyclerView. Tapping a bought level opens its web action or, without
 * one, ApplyListActivity with the level's application URLs. Unbought levels get a gray background,
 * and no listener is set for them.
 */
package com.valletix.appteacher.adapter2;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.activity.ApplyListActivity;
import com.valletix.appteacher.adapter.entity.SerialItem;
import com.valletix.appteacher.model.SerialPage;
import com.valletix.appteacher.router.WebNavigator;
import com.valletix.appteacher.widgets.CRecyclerView;
import com.valletix.appteacher.widgets.CommonViewHolder;
import com.valletix.appteacher.widgets.HeaderFooterAdapter;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.util.Utils;

public class SerialBinder extends BaseItemBinder {

    public SerialBinder(AbsFunctionActivity activity) {
        super(activity);
    }

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object item) {
        bindSerial((SerialViewHolder) holder, (SerialItem) item);
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createSerialHolder(inflater, parent);
    }

    @NonNull
    protected SerialViewHolder createSerialHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_serial, parent, false);
        return new SerialViewHolder(itemView);
    }

    /**
     * A new adapter is created on every bind, so the nested list never carries adapter state from
     * the item this holder showed before. The content count is set after the adapter is attached.
     * A null levels list gives a count of zero.
     */
    protected void bindSerial(@NonNull SerialViewHolder holder, @NonNull final SerialItem item) {
        HeaderFooterAdapter levelAdapter = new HeaderFooterAdapter(getActivity(), R.layout.rv_item_course_list) {
            @Override
            protected void onBindContent(final CommonViewHolder holder, int position) {
                // The content position is used directly as an index into item.levels.
                final SerialPage.SerialLevel level = item.levels.get(position);
                TextView tvMark = holder.findView(R.id.tv_level_mark);
                tvMark.setText(level.level_mark);
                TextView tvName = holder.findView(R.id.tv_level_name);
                tvName.setText(level.level_name);
                TextView tvDesc = holder.findView(R.id.tv_level_desc);
                tvDesc.setText(level.level_desc);
                TextView tvCount = holder.findView(R.id.tv_lesson_count);
                tvCount.setText(level.lesson_count);
                ImageView ivBg = holder.findView(R.id.iv_mark_bg);
                // Backgrounds alternate by position: even rows (0, 2, ...) are purple and odd rows
                // are orange. Just below, an unbought level overrides this with gray.
                ivBg.setImageResource(position % 2 == 0 ? R.mipmap.bg_purple : R.mipmap.bg_orange);
                // is_buy is compared with the string "0". A null or any other value counts as
                // bought and makes the row clickable.
                if (TextUtils.equals("0", level.is_buy)) { //是否购买过，0 为未购买
                    ivBg.setImageResource(R.mipmap.bg_gray);
                } else {
                    holder.getItemView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A level with an action opens its url as a web page. Without an
                            // action, the tap falls back to the application list screen.
                            if (level.action != null) {
                                WebNavigator.openWebPage(holder.getItemView().getContext(), level.action.url);
                            } else {
                                // The extras carry the pending and in-progress application URLs,
                                // plus the level name as the screen title.
                                Intent intent = new Intent(SerialBinder.this.getActivity(), ApplyListActivity.class);
                                intent.putExtra("url0", level.pending_application_url);
                                intent.putExtra("url1", level.doing_application_url);
                                intent.putExtra("title", level.level_name);
                                SerialBinder.this.getActivity().startActivity(intent);
                            }
                        }
                    });
                }
            }
        };
        holder.recyclerView.setAdapter(levelAdapter);
        // Side padding is the shared margin dimension minus 4dp, and bottom padding is 12dp, both
        // in pixels. For example, at 2x density with a 16dp margin, the sides get 32 - 8 = 24 px
        // and the bottom gets 24 px.
        int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.margin) - Utils.dp2px(getActivity(), 4.0F);
        int margin_2 = Utils.dp2px(getActivity(), 12.0F);
        holder.recyclerView.setPadding(margin, 0, margin, margin_2);
        levelAdapter.setContentCount(item.levels != null ? item.levels.size() : 0);
    }

    static class SerialViewHolder extends RecyclerView.ViewHolder {
        CRecyclerView recyclerView;

        public SerialViewHolder(View itemView) {
            super(itemView);
            // The whole inflated item view is cast to CRecyclerView, so item_serial must have one
            // as its root.
            recyclerView = (CRecyclerView) itemView;
            recyclerView.setFocusableInTouchMode(false);
            recyclerView.setHasFixedSize(true);
            // Nested scrolling is off so the inner list moves with the outer list instead of
            // scrolling on its own. Fixed size tells the RecyclerView that adapter changes do not
            // alter its own size.
            recyclerView.setNestedScrollingEnabled(false);
        }
    }
}
