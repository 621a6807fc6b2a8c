package com.jalrorix.wangxiao.event;

public class SyncChatEvent {
    public int sourceScreenMode;
    public CharSequence charSequence;

    /**
     * Pairs the sender's screen mode with chat text; the text reference is kept, not copied.
     */
    public SyncChatEvent(int sourceScreenMode, CharSequence charSequence) {
        this.sourceScreenMode = sourceScreenMode;
        this.charSequence = charSequence;
    }
}
