/*
 * Keeps the chat input in step across screen modes through EventBus. In portrait mode it posts its
 * text as a SyncChatEvent, and it copies text from events that came from any other mode.
 * At-mention insertion, the at-mention picker and input reset act only while the activity is in
 * portrait mode.
 */
package com.jalrorix.wangxiao;

import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.SyncChatEvent;
import com.jalrorix.wangxiao.view.WxChatInput;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabImFragment extends BaseImFragment {

    private static final String TAG = "TabImFragment";

    public static TabImFragment newInstance() {
        TabImFragment fragment = new TabImFragment();
        return fragment;
    }

    /**
     * Only input in screen mode 0 is broadcast.
     */
    @Override
    protected void pushEditText(int screenMode) {
        if (screenMode == WangXiaoActivity.MODE_PORTRAIT) {
            EventBus.getDefault().post(new SyncChatEvent(WangXiaoActivity.MODE_PORTRAIT, chatInput.getText()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncText(SyncChatEvent event){
        // Its own portrait events are skipped so a post doesn't echo back; after copying, the
        // caret is placed at the end of the text.
        if (event.sourceScreenMode != WangXiaoActivity.MODE_PORTRAIT){
            chatInput.setText(event.charSequence);
            chatInput.getEditText().setSelection(event.charSequence.length());
        }
    }

    @Override
    public void onAtMention(Room.User user) {
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            insertAtMention(user);
        }
    }

    @Override
    public void atMotion() {
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            showAtDialog();
        }
    }

    /**
     * 重置输入框，已重置时返回 true
     */
    @Override
    public boolean resetInput() {
        // Each guard returns false and leaves the input unchanged: no activity, a mode other than
        // portrait, or an input already in NONE mode.
        if (activity == null) return false;
        if (activity.getScreenMode() != WangXiaoActivity.MODE_PORTRAIT) return false;
        if (chatInput.getInputMode() == WxChatInput.InputMode.NONE) return false;
        chatInput.reset();
        return true;
    }
}
