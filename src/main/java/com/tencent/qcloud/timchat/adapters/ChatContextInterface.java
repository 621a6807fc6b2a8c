package com.tencent.qcloud.timchat.adapters;

import android.view.View;

import com.tencent.qcloud.timchat.message.NTimMessage;

/**
 * What the chat list asks of the screen that shows it. Positions are adapter positions in the
 * list handed to WxChatAdapter.
 */
public interface ChatContextInterface {

    /** The avatar of the row at position was tapped. */
    void onAvatarClick(int position, View view);

    /** The check box of the row at position was toggled (delete mode). */
    void changeCheckStatus(int position, View v);

    /** Ask the screen to shake the new row into view at once. */
    void shakeImmediately();

    /** The body of the row at position was long-pressed. */
    void onMessageLayoutLongClick(int position, View v);

    /** The failed row at position should be sent again. */
    void resendMessage(int position, View view);

    /** In delete mode the row at position was checked or unchecked. */
    void checkStatusChangeInDelMode(int position, boolean checked, View v);

    /** Whether the list is in delete mode (rows show check boxes). */
    boolean getIsDeleteMode();

    /** An image message was tapped. */
    void navToImageview(NTimMessage msg);
}
