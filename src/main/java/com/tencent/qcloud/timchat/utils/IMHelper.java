/*
 * Keeps one process-wide id of the conversation in front, which the screen sets and clears;
 * TimHelper asks it before showing danmu. The field is volatile so readers on any thread see the
 * latest value.
 */
package com.tencent.qcloud.timchat.utils;

import android.text.TextUtils;

/**
 * Which IM conversation the user has in front: the live class sets its group id while its screen
 * is resumed and "" when it pauses. TimHelper shows danmu only for the conversation in front.
 */
public class IMHelper {

    private static final IMHelper INSTANCE = new IMHelper();

    private volatile String conversationId = "";

    private IMHelper() {
    }

    public static IMHelper getInstance() {
        return INSTANCE;
    }

    public void setConversationId(String conversationId) {
        // Null is stored as empty, so isInFront can compare without a null check.
        this.conversationId = conversationId == null ? "" : conversationId;
    }

    /** Whether conversationId is the one in front (never for an empty id). */
    public boolean isInFront(String conversationId) {
        return !TextUtils.isEmpty(conversationId) && conversationId.equals(this.conversationId);
    }
}
