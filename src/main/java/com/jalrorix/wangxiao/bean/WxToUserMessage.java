/*
 * Private chat message whose text gets a fixed prefix and is drawn in red. Its message type
 * depends on the isSelf flag inherited from WxMessage. The text is applied whenever a text holder
 * is bound.
 */
package com.jalrorix.wangxiao.bean;

import android.graphics.Color;

import com.tencent.qcloud.timchat.adapters.chatviewholder.BaseMessageViewHolder;
import com.tencent.qcloud.timchat.message.WxMessage;

/**
 * 自定义的消息Bean
 */
public class WxToUserMessage extends WxMessage {

    public String text;

    /**
     * @param id              消息ID
     * @param nickname
     * @param text            文本
     * @param isSelfInvolving 是否与我相关
     */
    public WxToUserMessage(String id, String nickname, String text, boolean isSelfInvolving) {
        super(id, nickname, isSelfInvolving);
        // Stores the prefixed form, so text "hi" becomes "(私信):hi".
        this.text = "(私信):" + text;
    }

    public WxToUserMessage(String id, String nickname, String toNickname, String text, boolean isSelfInvolving) {
        super(id, nickname, isSelfInvolving);
        // Puts the recipient's nickname between the prefix and the colon, so toNickname "B" and
        // text "hi" give "(私信)B:hi".
        this.text = "(私信)" + toNickname + ":" + text;
    }

    public int getMessageType() {
        // Returns one of two type codes, chosen by isSelf.
        if (isSelf)
            return 1025;
        else
            return 1026;
    }

    @Override
    public void showMessage(BaseMessageViewHolder viewHolder) {
        super.showMessage(viewHolder);
        if (viewHolder instanceof BaseMessageViewHolder.TextMessageViewHolder) {
            BaseMessageViewHolder.TextMessageViewHolder holder = (BaseMessageViewHolder.TextMessageViewHolder) viewHolder;
            holder.messageText.setText(text);
            // The red color is set again on every bind, as well as the text.
            holder.messageText.setTextColor(Color.RED);
        }
    }
}
