/*
 * Base of everything the chat list shows: each item reports its row type and binds itself into
 * that row, so the adapter never inspects concrete classes. The shared time field lets the
 * different item kinds be sorted together.
 */
package com.tencent.qcloud.timchat.message;

import com.tencent.qcloud.timchat.adapters.chatviewholder.BaseMessageViewHolder;

/**
 * An item of the chat list: a message from the IM group (NTimMessage) or a local-only line
 * (WxMessage). getMessageType() picks the row layout in WxChatAdapter.
 */
public abstract class Msg {

    /** Another member's message, drawn on the left. */
    public static final int TYPE_TEXT = 1;
    /** The user's own message, drawn on the right. */
    public static final int TYPE_SELF_TEXT = 2;
    /** A centred notice without avatar, e.g. "助教 X 撤除了一条消息". */
    public static final int TYPE_TIP = 3;

    /** When the item was made (epoch ms); the list is kept in this order after a history load. */
    protected long time;

    public long getTime() {
        return time;
    }

    /**
     * The adapter draws TYPE_SELF_TEXT and TYPE_SELF_PRIVATE on the right, TYPE_TIP centred, and
     * every other value on the left.
     */
    public abstract int getMessageType();

    /** Binds the item into the row the adapter made for its type. */
    public abstract void showMessage(BaseMessageViewHolder viewHolder);
}
