/*
 * Represents a line the app makes itself, carrying only a name, an avatar URL and a side. It is
 * stamped with its creation time so it sorts among group messages. Binding fills only the name,
 * the avatar and the sending indicator.
 */
package com.tencent.qcloud.timchat.message;

import com.jalrorix.commonlib.R;
import com.jalrorix.tools.GlideUtil;
import com.tencent.qcloud.timchat.adapters.chatviewholder.BaseMessageViewHolder;

/**
 * A local-only chat line the app adds itself (private messages, system lines); it is never sent
 * through the IM. The two strings are the name and avatar URL shown with the line.
 */
public class WxMessage extends Msg {

    /** The user's own private message, right side. */
    public static final int TYPE_SELF_PRIVATE = 1025;
    /** Another user's private message, left side. */
    public static final int TYPE_OTHER_PRIVATE = 1026;
    /** A system line, left side. */
    public static final int TYPE_SYSTEM = 1028;

    protected String name;
    protected String avatar;
    /** Whether the line involves the user (drawn on the right). */
    protected boolean isSelf;

    /**
     * @param name   name shown over the line
     * @param avatar avatar URL shown beside it
     * @param isSelfInvolving whether the line is about the user
     */
    public WxMessage(String name, String avatar, boolean isSelfInvolving) {
        this.name = name;
        this.avatar = avatar;
        this.isSelf = isSelfInvolving;
        // Local clock at construction; TimHelper's post-login sort places local lines among the
        // history by this value.
        this.time = System.currentTimeMillis();
    }

    @Override
    public int getMessageType() {
        // Only the two private types are returned here, so the side depends on isSelf alone.
        return isSelf ? TYPE_SELF_PRIVATE : TYPE_OTHER_PRIVATE;
    }

    @Override
    public void showMessage(BaseMessageViewHolder viewHolder) {
        if (viewHolder.senderName != null) {
            viewHolder.senderName.setText(name);
        }
        if (viewHolder.avatar != null) {
            GlideUtil.loadCircleImage(viewHolder.itemView.getContext(), viewHolder.avatar, avatar,
                    R.drawable.im_default_avatar, R.drawable.im_default_avatar);
        }
        if (viewHolder.sending != null) {
            // Always hidden, because a recycled row may have shown a sending spinner for an
            // earlier item.
            viewHolder.sending.setVisibility(android.view.View.GONE);
        }
    }
}
