/*
 * Lists the menu entries of one account section inside that section's nested RecyclerView, showing
 * each entry's name, text and icon. The entry's action JSON decides both the look and the tap
 * result. A null or JSON-null action hides the arrow and does nothing on tap. An empty object "{}"
 * greys the title and, on tap, shows a no-permission toast. Any other action is passed as a string
 * to the fragment's handleJsonMessage.
 */
package com.valletix.appteacher.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.fragment.AccountFragment;
import com.valletix.appteacher.model.AccountMenu;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.TextViewUtil;
import com.jalrorix.util.Utils;

import java.util.List;

public class AccountChildAdapter extends RecyclerView.Adapter {

    private List<AccountMenu.AccountMenuItem> items;
    private Context context;

    private AccountFragment fragment;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindChildHolder((ChildViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createChildHolder(parent, viewType);
    }

    public AccountChildAdapter(AccountFragment fragment, List<AccountMenu.AccountMenuItem> items) {
        this.fragment = fragment;
        // The context comes from the fragment's activity, so the fragment must be attached when
        // this adapter is built.
        this.context = fragment.getActivity();
        this.items = items;
    }

    @NonNull
    public ChildViewHolder createChildHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_account_child_layout, parent, false);
        return new ChildViewHolder(root);
    }

    public void bindChildHolder(@NonNull ChildViewHolder holder, int position) {
        holder.bindData();
    }

    private AccountMenu.AccountMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // A section with a null item list shows zero rows.
        return items == null ? 0 : items.size();
    }


    /**
     * The holder is its own row click listener, registered once in the constructor.
     */
    class ChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView seeMore;
        private ImageView icon;
        private TextView title;
        private TextView subtitle;
        private View divider;

        public ChildViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            seeMore = itemView.findViewById(R.id.see_more);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            divider = itemView.findViewById(R.id.diliver);
            itemView.setOnClickListener(this);
        }

        private void bindData() {
            AccountMenu.AccountMenuItem data = getItem(getAdapterPosition());
            title.setText(TextViewUtil.strFormat(data.name));
            subtitle.setText(TextViewUtil.strFormat(data.text));
            GlideUtil.loadImage(context, data.icon, icon);
            // A null or JSON-null action is treated as no action, while "{}" is compared against
            // the element's string form.
            if (data.action == null || data.action.isJsonNull()) {
                seeMore.setVisibility(View.GONE);
            } else if ("{}".equals(data.action.toString())) {
                seeMore.setVisibility(View.VISIBLE);
                title.setTextColor(0x99999999);
            } else {
                seeMore.setVisibility(View.VISIBLE);
                // The title colour is reset here because holders are recycled, and a row that
                // earlier showed a "{}" entry would otherwise stay greyed.
                title.setTextColor(0xff333333);
            }
            // The divider is hidden under the last entry of this section only.
            if (getAdapterPosition() == items.size() - 1)
                divider.setVisibility(View.GONE);
            else
                divider.setVisibility(View.VISIBLE);

        }

        @Override
        public void onClick(View v) {
            // Only taps on the whole row are handled, since the row view is the only view given
            // this listener.
            if (v == itemView) {
                AccountMenu.AccountMenuItem data = getItem(getAdapterPosition());
                // On tap, the same three action cases as bindData are repeated, so the look stays
                // in step with what the tap does.
                if (data.action == null || data.action.isJsonNull()) {
                    seeMore.setVisibility(View.GONE);
                } else if ("{}".equals(data.action.toString())) {
                    seeMore.setVisibility(View.VISIBLE);
                    title.setTextColor(0x99999999);
                    Utils.toast(context, "对不起，您没有权限");
                } else {
                    fragment.handleJsonMessage(data.action.toString());
                }
            }
        }
    }
}
