package com.jalrorix.wangxiao.event;

public class SyncChatEvent {
    public int tag;
    public CharSequence charSequence;

    /**
     * Pairs a tag with chat text; the text reference is kept, not copied.
     */
    public SyncChatEvent(int tag, CharSequence charSequence) {
        this.tag = tag;
        this.charSequence = charSequence;
    }
}
