/*
 * Models one group message as a fixed sender, side, kind and text, plus delivery state (msgId,
 * time, sending) and display info that are filled in later. The static factories fix the kind:
 * plain text, an @-message with structured pieces, or a notice. TimHelper creates these and
 * updates them through setSending, onSent, setUserInfo and hasDelete; the adapter then calls
 * showMessage to render them into a row.
 */
package com.tencent.qcloud.timchat.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.view.emojicon.TimSmileUtils;
import com.jalrorix.tools.GlideUtil;
import com.tencent.qcloud.timchat.adapters.chatviewholder.BaseMessageViewHolder;
import com.tencent.qcloud.timchat.model.AtInfo;
import com.tencent.qcloud.timchat.model.TimCustomInfo;

import java.util.List;

/**
 * A message of the IM group: plain text, an @-message (custom type 4) or a notice line (the text
 * of a recall, custom type 5). The sender is kept as its IM identifier ("nmb_" + user id);
 * getSender() gives the bare user id the room data is keyed by.
 */
public class NTimMessage extends Msg {

    public static final String ID_PREFIX = "nmb_";

    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_DELETED = 0xFF999999;
    private static final int COLOR_AT = 0xFF00B9FF;

    /** The message was recalled; its content is no longer shown. */
    public boolean hasDelete;

    private final String identifier;
    private final boolean self;
    private final boolean tip;
    private final String text;
    private final TimCustomInfo customInfo;
    /**
     * Stays at its initial value until onSent stores the service's id; recalls find their target
     * row by this id.
     */
    private String msgId = "";
    private boolean sending;
    private String senderName;
    private String senderAvatar;

    private NTimMessage(String identifier, boolean self, long time, boolean tip, String text, TimCustomInfo customInfo) {
        this.identifier = identifier;
        this.self = self;
        this.time = time;
        this.tip = tip;
        this.text = text;
        this.customInfo = customInfo;
    }

    /** A text message. */
    public static NTimMessage text(String identifier, boolean self, long time, String text) {
        return new NTimMessage(identifier, self, time, false, text, null);
    }

    /** An @-message; its text is made from at_content. */
    public static NTimMessage at(String identifier, boolean self, long time, TimCustomInfo info) {
        // info must not be null; the text rebuilt from its pieces is used by getSummary only when
        // remind_message is empty.
        return new NTimMessage(identifier, self, time, false, atText(info.at_content), info);
    }

    /** A centred notice line sent by identifier. */
    public static NTimMessage tip(String identifier, boolean self, long time, String text) {
        return new NTimMessage(identifier, self, time, true, text, null);
    }

    /** "text@nick text…" as the @-message reads. */
    public static String atText(List<AtInfo> list) {
        // Example: pieces [text "hi ", mention nick "N", text "ok"] give "hi @N ok". A mention
        // adds '@', the nick and a space, a text piece is copied as is, and a text piece with null
        // content is skipped.
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (AtInfo info : list) {
                if (info.type == AtInfo.TYPE_AT) {
                    sb.append('@').append(info.nickName).append(' ');
                } else if (info.content != null) {
                    sb.append(info.content);
                }
            }
        }
        return sb.toString();
    }

    /** The bare user id of the sender (the identifier without "nmb_"). */
    public String getSender() {
        // Example: "nmb_42" gives "42"; an identifier without the prefix, or null, is returned
        // unchanged.
        return identifier != null && identifier.startsWith(ID_PREFIX) ? identifier.substring(ID_PREFIX.length()) : identifier;
    }

    /** The sender's IM identifier. */
    public String getIdentifier() {
        return identifier;
    }

    /** The group-unique id the IM gave the message ("" while it is still being sent). */
    public String getMsgId() {
        return msgId;
    }

    /** The message's text, as a report of it quotes it. */
    public String getSummary() {
        // A non-empty remind_message wins; otherwise the stored text is returned, which for an
        // @-message is the atText rebuild.
        if (customInfo != null && !TextUtils.isEmpty(customInfo.remind_message)) {
            return customInfo.remind_message;
        }
        return text;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isTip() {
        return tip;
    }

    /** The custom body of an @-message; null for text and notices. */
    public TimCustomInfo getCustomInfo() {
        return customInfo;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    /** Called when the IM accepted the message. */
    public void onSent(String msgId, long time) {
        // Replaces the local send time with the service's, so a later sort by time puts the row
        // where the service placed it.
        this.msgId = msgId;
        this.time = time;
        this.sending = false;
    }

    public void setUserInfo(String name, String avatar) {
        this.senderName = name;
        this.senderAvatar = avatar;
    }

    @Override
    public int getMessageType() {
        // Notices are checked before self, so the user's own recall notice still gets the centred
        // row rather than the right-hand one.
        if (tip) {
            return TYPE_TIP;
        }
        return self ? TYPE_SELF_TEXT : TYPE_TEXT;
    }

    @Override
    public void showMessage(BaseMessageViewHolder viewHolder) {
        Context context = viewHolder.itemView.getContext();
        if (viewHolder.senderName != null) {
            // Falls back to the bare user id until setUserInfo supplies a name.
            viewHolder.senderName.setText(senderName != null ? senderName : getSender());
        }
        if (viewHolder.avatar != null) {
            GlideUtil.loadCircleImage(context, viewHolder.avatar, senderAvatar,
                    R.drawable.im_default_avatar, R.drawable.im_default_avatar);
        }
        if (viewHolder.sending != null) {
            // Set in both directions because holders are recycled: a row that last showed a
            // sending message must be reset.
            viewHolder.sending.setVisibility(sending ? View.VISIBLE : View.GONE);
        }
        // Rows without a text body stop here, after the shared parts are bound.
        if (!(viewHolder instanceof BaseMessageViewHolder.TextMessageViewHolder)) {
            return;
        }
        BaseMessageViewHolder.TextMessageViewHolder holder = (BaseMessageViewHolder.TextMessageViewHolder) viewHolder;
        if (hasDelete) {
            // The colour is set on every bind, in both branches, because a recycled row keeps the
            // colour of the item it showed last.
            holder.messageText.setTextColor(COLOR_DELETED);
            // A recalled message of any kind shows a fixed string resource in place of its
            // content.
            holder.messageText.setText(context.getString(R.string.im_message_deleted));
            return;
        }
        holder.messageText.setTextColor(tip ? COLOR_DELETED : COLOR_TEXT);
        holder.messageText.setText(content(context));
    }

    private CharSequence content(Context context) {
        // Plain text and notices get emoji replacement on the raw text; a null text shows as
        // empty.
        if (customInfo == null || customInfo.at_content == null) {
            return TimSmileUtils.getPngSmiledText(context, text == null ? "" : text);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (AtInfo info : customInfo.at_content) {
            if (info.type == AtInfo.TYPE_AT) {
                int start = sb.length();
                sb.append('@').append(info.nickName == null ? "" : info.nickName);
                // Each mention is coloured from its '@' to the end of the nick, and
                // EXCLUSIVE_EXCLUSIVE keeps the colour off text appended after it. Unlike atText,
                // no space follows the nick, and a null nick shows as a bare '@'.
                sb.setSpan(new ForegroundColorSpan(COLOR_AT), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (info.content != null) {
                sb.append(info.content);
            }
        }
        // Smileys are added to the finished builder in place, after all mention spans were set.
        TimSmileUtils.addSmiles(context, sb);
        return sb;
    }
}
