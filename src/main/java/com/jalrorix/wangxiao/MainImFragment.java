/*
 * Provides the chat input for the MODE_LANDSCRAPE screen mode. The keyboard's send or done action
 * sends the text, and the input is single-line with the send button shown in the emoji panel.
 * @-mention, the @ dialog and input reset act only while the activity is in that mode. Text typed
 * here is posted on the EventBus as a SyncChatEvent, and text coming from other screen modes is
 * copied in, keeping the inputs of the different modes in step.
 */
package com.jalrorix.wangxiao;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.SyncChatEvent;
import com.jalrorix.wangxiao.view.WxChatInput;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainImFragment extends BaseImFragment {
    private static final String TAG = "MainImFragment";

    public static MainImFragment newInstance() {
        return new MainImFragment();
    }

    @Override
    public void setInputStyle() {
        chatInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action, so the editor's default handling is skipped;
                // any other action falls through to it.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendText();
                    return true;
                }
                return false;
            }
        });
        chatInput.showSendInEmoji();
        chatInput.getEditText().setSingleLine(true);
    }

    @Override
    protected void pushEditText(int screenMode) {
        // Only screen mode 1 is broadcast, and syncText ignores mode 1. This keeps a fragment from
        // applying its own echo, which would reset the cursor in a loop.
        if(screenMode == WangXiaoActivity.MODE_LANDSCRAPE){
            EventBus.getDefault().post(new SyncChatEvent(WangXiaoActivity.MODE_LANDSCRAPE, chatInput.getText()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncText(SyncChatEvent event){
        if(event.sourceScreenMode != WangXiaoActivity.MODE_LANDSCRAPE){
            chatInput.setText(event.charSequence);
            // The cursor moves to the end of the copied text, so event.charSequence must be
            // non-null.
            chatInput.getEditText().setSelection(event.charSequence.length());
        }
    }

    @Override
    public void onAtMention(Room.User user) {
        if (activity.getScreenMode() != WangXiaoActivity.MODE_LANDSCRAPE) return;
        insertAtMention(user);
    }

    @Override
    public void atMotion() {
        if (activity.getScreenMode() != WangXiaoActivity.MODE_LANDSCRAPE) return;
        showAtDialog();
    }

    @Override
    public boolean resetInput() {
        // Returns true only when an open input panel was actually closed, letting the caller treat
        // the event as handled.
        if (activity.getScreenMode() == WangXiaoActivity.MODE_LANDSCRAPE
                && chatInput.getInputMode() != WxChatInput.InputMode.NONE) {
            chatInput.reset();
            return true;
        }
        return false;
    }
}
