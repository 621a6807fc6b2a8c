/*
 * Maps the shared list of Msg items onto RecyclerView rows: each item's getMessageType() becomes
 * the view type, onCreateViewHolder turns that type into one of three layouts, and
 * onBindViewHolder hands the row back to the item's own showMessage. Listeners are attached once
 * per holder and look up the current adapter position when tapped, so they stay correct as rows
 * are recycled or the list shifts.
 */
package com.tencent.qcloud.timchat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrorix.commonlib.R;
import com.tencent.qcloud.timchat.adapters.chatviewholder.BaseMessageViewHolder;
import com.tencent.qcloud.timchat.message.Msg;
import com.tencent.qcloud.timchat.message.WxMessage;

import java.util.List;

/**
 * The chat list. The view type is each item's getMessageType(): the user's own messages use the
 * right-hand row, notices the centred row, everything else the left-hand row. Avatar taps and
 * long presses on a body go to the ChatContextInterface with the adapter position.
 */
public class WxChatAdapter extends RecyclerView.Adapter<BaseMessageViewHolder> {

    private final ChatContextInterface chatContext;
    /**
     * Held by reference, not copied, so edits made to this list elsewhere appear once the adapter
     * is notified.
     */
    private List<Msg> messageList;

    public WxChatAdapter(ChatContextInterface chatContext, List<Msg> messageList) {
        this.chatContext = chatContext;
        this.messageList = messageList;
    }

    /** Shows list from now on (call notifyDataSetChanged afterwards). */
    public void setMessageList(List<Msg> list) {
        this.messageList = list;
    }

    public List<Msg> getMessageList() {
        return messageList;
    }

    @Override
    public int getItemViewType(int position) {
        return messageList.get(position).getMessageType();
    }

    @Override
    public BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // Only these two types get the right-hand layout; TYPE_TEXT, TYPE_OTHER_PRIVATE and any
        // other value fall through to the left-hand layout.
        if (viewType == Msg.TYPE_SELF_TEXT || viewType == WxMessage.TYPE_SELF_PRIVATE) {
            layout = R.layout.im_item_message_right;
        } else if (viewType == Msg.TYPE_TIP) {
            layout = R.layout.im_item_message_tip;
        } else {
            layout = R.layout.im_item_message_left;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Every layout gets a TextMessageViewHolder, so messageText is null for a layout with no
        // im_text view; the null checks below cover that case.
        final BaseMessageViewHolder.TextMessageViewHolder holder = new BaseMessageViewHolder.TextMessageViewHolder(view);
        if (holder.avatar != null) {
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time rather than captured at bind, because a recycled holder may
                    // now show another item; NO_POSITION means the row is being removed or the
                    // data changed before a layout pass.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        chatContext.onAvatarClick(position, v);
                    }
                }
            });
        }
        if (holder.messageText != null) {
            holder.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        // Returning false leaves the long press unconsumed when the row has no
                        // position.
                        return false;
                    }
                    chatContext.onMessageLayoutLongClick(position, v);
                    return true;
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseMessageViewHolder holder, int position) {
        messageList.get(position).showMessage(holder);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so getItemViewType and onBindViewHolder are never called
        // with it.
        return messageList == null ? 0 : messageList.size();
    }
}
