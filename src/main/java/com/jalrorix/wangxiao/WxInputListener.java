/*
 * Callbacks from the chat input view for sending text, switching input mode, allowing the keyboard
 * and mentioning another user.
 */
package com.jalrorix.wangxiao;

import com.jalrorix.wangxiao.view.WxChatInput;

public interface WxInputListener {
    // 输入框消息
    void sendText();

    // 切换输入模式
    void  onModeChange(WxChatInput.InputMode mode);

    // 是否可以弹出键盘
    boolean canShowInputMethod();

    // @别人的消息
    void atMotion();
}
