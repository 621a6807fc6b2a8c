/*
 * Shows a fixed list of message rows from the item_msg_list layout. Binding sets nothing, so each
 * row shows whatever the layout itself contains. A tap on a row calls the listener's
 * onItemLongClick with an empty string and the row position. When no listener is set, the tap does
 * nothing.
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
import com.valletix.appteacher.listener.OnItemLongClickListener;

public class MessageAdapter extends RecyclerView.Adapter {
    private Context context;
    private OnItemLongClickListener<String> listener;

    public void setOnItemClickListener(OnItemLongClickListener<String> listener) {
        this.listener = listener;
    }

    public MessageAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated into the parent without attaching, as RecyclerView requires.
        View view = LayoutInflater.from(context).inflate(R.layout.item_msg_list, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    //固定显示两条消息
    @Override
    public int getItemCount() {
        return 2;
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView title;
        private TextView subTitle;
        private TextView msgTime;

        public MessageViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.ic_msg);
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(R.id.sub_title);
            msgTime = view.findViewById(R.id.msg_time);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the row view is registered with this listener, so the itemView check matches
            // each click it receives.
            if (view == null) return;
            if (view == itemView) {
                if (listener != null)
                    listener.onItemLongClick("", getAdapterPosition());
            }

        }
    }
}
