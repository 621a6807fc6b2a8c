/*
 * Holds the views a chat row may contain, looked up by id once when the holder is built, while the
 * subclass adds the text body. Each field is null when the inflated layout lacks that id, so every
 * binder must check before use.
 */
package com.tencent.qcloud.timchat.adapters.chatviewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.commonlib.R;

/**
 * A chat row. avatar, senderName and sending are null in rows that have none (notice rows have
 * neither avatar nor name; only the user's own rows show the sending spinner).
 */
public class BaseMessageViewHolder extends RecyclerView.ViewHolder {

    public final ImageView avatar;
    public final TextView senderName;
    public final View sending;

    public BaseMessageViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.im_avatar);
        senderName = (TextView) itemView.findViewById(R.id.im_sender);
        sending = itemView.findViewById(R.id.im_sending);
    }

    /** A row with a text body. */
    public static class TextMessageViewHolder extends BaseMessageViewHolder {

        public final TextView messageText;

        public TextMessageViewHolder(View itemView) {
            super(itemView);
            // Same rule as the base fields: null when the row's layout has no im_text view.
            messageText = (TextView) itemView.findViewById(R.id.im_text);
        }
    }
}
