/*
 * System chat message that shows a stored piece of text in a text message row.
 */
package com.jalrorix.wangxiao.bean;

import com.tencent.qcloud.timchat.adapters.chatviewholder.BaseMessageViewHolder;
import com.tencent.qcloud.timchat.message.WxMessage;

/**
 * 自定义的系统消息的Bean
 */
public class WxSystemMessage extends WxMessage {

    private CharSequence charSequence;

    /**
     * Passes false as the self-involving flag taken by the WxMessage constructor.
     */
    public WxSystemMessage(String identifier, String name, CharSequence charSequence) {
        super(identifier, name, false);
        this.charSequence = charSequence;
    }

    @Override
    public void showMessage(BaseMessageViewHolder viewHolder) {
        super.showMessage(viewHolder);
        // After the parent binds the row, the text is replaced only for a text holder. Any other
        // holder keeps what the parent drew.
        if (viewHolder instanceof BaseMessageViewHolder.TextMessageViewHolder) {
            ((BaseMessageViewHolder.TextMessageViewHolder) viewHolder).messageText.setText(charSequence);
        }
    }

    public int getMessageType() {
        return 1028;
    }
}
