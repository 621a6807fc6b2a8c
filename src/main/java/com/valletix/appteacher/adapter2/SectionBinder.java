/*
 * Renders a SectionItem as a header row that holds only a title. Creating a holder inflates
 * item_section and caches the title view; binding casts the generic item and sets the text.
 */
package com.valletix.appteacher.adapter2;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.adapter.entity.SectionItem;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;

public class SectionBinder extends BaseItemBinder {

    public SectionBinder(AbsFunctionActivity activity) {
        super(activity);
    }

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object item) {
        // Because the item is cast from the raw type, any item that is not a SectionItem fails
        // here with ClassCastException.
        bindSection((SectionViewHolder) holder, (SectionItem) item);
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createSectionHolder(inflater, parent);
    }

    @NonNull
    protected SectionViewHolder createSectionHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.item_section, parent, false);
        return new SectionViewHolder(itemView);
    }

    /**
     * A null or empty title leaves the text from the recycled holder's earlier bind, or the
     * layout's default text.
     */
    protected void bindSection(@NonNull SectionViewHolder holder, @NonNull SectionItem item) {
        if (!TextUtils.isEmpty(item.title)) {
            holder.titleText.setText(item.title);
        }
    }

    /**
     * titleText is private but still reachable from the enclosing binder, since Java lets an outer
     * class read a nested class's private members.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_title);
        }
    }
}
