/*
 * Chat input bar with a text field, a send button, an emoticon toggle and a flower button, driven
 * by a four-state InputMode. Every mode switch goes through updateView, which notifies the
 * WxInputListener, runs leavingCurrentState for the old mode to hide the keyboard or the emoticon
 * or flower panel, and then enters the new one. The emoticon panel is supplied from outside
 * through setEmojiconMenu and wired up the first time it opens. Text edits are capped at maxNum
 * characters and toggle the send button's selected state, while sending itself is left to the
 * listener.
 */
package com.jalrorix.wangxiao.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;
import com.jalrorix.commonlib.view.SpEditText;
import com.jalrorix.commonlib.view.emojicon.TimEmojiconMenu;
import com.jalrorix.commonlib.view.emojicon.TimEmojiconMenuBase;
import com.jalrorix.commonlib.view.emojicon.TimSmileUtils;
import com.jalrorix.commonlib.view.emojicon.domain.TimEmojicon;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.WxInputListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WxChatInput extends RelativeLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = "WxChatInput";
    /**
     * Current mode, NONE until the first switch; updateView compares against it to skip repeated
     * switches.
     */
    private InputMode inputMode = InputMode.NONE;
    /**
     * Used without a null check on focus change and on send, so it must be set before the field
     * can gain focus or send.
     */
    private WxInputListener chatListener;

    private ImageView btnSend;
    private Button banView;
    private SpEditText editText;
    private TimEmojiconMenu emojiconMenu;
    private View btnEmotion;
    private View btnFlower;

    /**
     * False until prepareEmoticon has attached listeners to the current emojiconMenu; reset when a
     * new menu is set.
     */
    private boolean isEmoticonReady;
    /**
     * True when the field holds text; together with showSendBtn it decides the send button's
     * selected state.
     */
    private boolean isSendVisible;

    /**
     * 输入框光标位置
     */
    private int editTextIndex;
    private Context context;
    /**
     * 是否展示发送按钮
     */
    private boolean showSendBtn = true;
    /**
     * 输入限制个数
     */
    private int maxNum = 150;

    private FlowerInputListener flowerInputListener;

    public enum InputMode {
        TEXT, // 文字
        EMOTICON, // 表情
        FLOWER,//小红花
        NONE
    }

    public WxChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflation must come before initView, which looks up the child views by id.
        LayoutInflater.from(context).inflate(R.layout.wx_chat_input, this);
        initView();
    }

    /**
     * 设置表情图标显示
     */
    public void setEmotionVisibility(int visibility) {
        btnEmotion.setVisibility(visibility);
    }

    /**
     * 设置小红花显示
     */
    public void setFlowerVisibility(int visibility) {
        btnFlower.setVisibility(visibility);
    }

    /**
     * 设置输入 字数限制
     */
    public void setLimit(int maxNum) {
        this.maxNum = maxNum;
    }

    private void initView() {
        banView = findViewById(R.id.ban_view);
        btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        btnEmotion = findViewById(R.id.btnEmoticon);
        btnEmotion.setOnClickListener(this);

        // Runs before the text field is read, so isSendVisible is still false and the button
        // starts unselected.
        setSendBtn();

        btnFlower = findViewById(R.id.btn_flower);
        // Flower taps go through RxBinding with throttleFirst, so only the first tap in each
        // one-second window toggles flower mode.
        RxView.clicks(btnFlower)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object view) throws Exception {
                        onFlowerClick();
                    }
                });

        editText = findViewById(R.id.input);
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus switches to TEXT only if the listener allows the keyboard.
                // Otherwise, and on losing focus, the keyboard is hidden and focus dropped.
                if (chatListener.canShowInputMethod() && hasFocus) {
                    Log.i(TAG, "onFocusChange:0 ");
                    WxChatInput.this.updateView(WxChatInput.InputMode.TEXT);
                } else {
                    Log.i(TAG, "onFocusChange: 2");
                    ((InputMethodManager) WxChatInput.this.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(
                                    WxChatInput.this.editText.getWindowToken(), 0);
                    if (WxChatInput.this.editText.hasFocus()) {
                        WxChatInput.this.editText.clearFocus();
                    }
                }
            }
        });

        // Mention events from SpEditText are forwarded to the listener, if one is set.
        editText.setmOnMentionInputListener(new SpEditText.OnMentionInputListener() {
            @Override
            public void onAtMotion() {
                if (chatListener != null) {
                    chatListener.atMotion();
                }
            }
        });
        isSendVisible = editText.getText().length() != 0;
        setFocusableInTouchMode(true);
    }

    /**
     * Locks input: shows the ban overlay and disables the emoticon button and text field, leaving
     * the send and flower buttons as they are.
     */
    public void setEmojEditTextState() {
        banView.setVisibility(View.VISIBLE);
        btnEmotion.setEnabled(false);
        editText.setEnabled(false);
        banView.setEnabled(false);
    }

    /**
     * update ui
     */
    private void updateView(WxChatInput.InputMode inputMode) {
        // Re-entering the current mode does nothing and does not notify the listener.
        if (inputMode == this.inputMode) {
            return;
        }

        // The listener hears the new mode before the old one is left.
        if (chatListener != null) {
            chatListener.onModeChange(inputMode);
        }

        // The old mode must be left before the new one is stored, because leavingCurrentState
        // switches on this.inputMode.
        leavingCurrentState();
        this.inputMode = inputMode;
        switch (inputMode) {
            case TEXT:
                Log.i(TAG, "updateView: ");
                // The focus listener then calls updateView with TEXT, which returns at once since
                // the mode is already TEXT.
                editText.requestFocus();
                break;
            case EMOTICON:
                // Without a menu set, EMOTICON mode is still entered but nothing is shown.
                if (emojiconMenu != null) {
                    if (!isEmoticonReady) {
                        prepareEmoticon();
                    }
                    emojiconMenu.setVisibility(View.VISIBLE);
                }
                break;
            case FLOWER:
                if (flowerInputListener != null) {
                    flowerInputListener.onFlowerStatus(true);
                }
                break;
            case NONE:
                break;
            default:
                break;
        }
    }

    /**
     * leaving current state
     */
    public void leavingCurrentState() {
        switch (inputMode) {
            case TEXT:
                // Requires the context to be an Activity. With no focused view it returns here and
                // leaves the keyboard and focus untouched, though updateView still moves on to the
                // new mode.
                View v = ((Activity) getContext()).getCurrentFocus();
                if (v == null)
                    return;
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (editText.hasFocus()) {
                    editText.clearFocus();
                }
                break;
            case EMOTICON:
                if (emojiconMenu != null) {
                    emojiconMenu.setVisibility(View.GONE);
                }
                break;
            case FLOWER:
                if (flowerInputListener != null) {
                    flowerInputListener.onFlowerStatus(false);
                }
                break;
            case NONE:
                // nothing
                break;
            default:
                break;
        }
    }


    public void setInputListener(WxInputListener l) {
        this.chatListener = l;
    }

    public void showSendInEmoji() {
        if (emojiconMenu != null) {
            emojiconMenu.setSendBtnListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSendClick();
                }
            });
            emojiconMenu.setTabBarVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString();
        // Over-long text is cut to maxNum chars. setText fires this method again with the shorter
        // text, which passes the check, so it stops after one round. E.g. pasting up to 160 chars
        // with maxNum 150 keeps the first 150 and puts the cursor at the end.
        if (s.length() > maxNum) {
            str = str.substring(0, maxNum);
            editText.setText(str);
            editText.setSelection(str.length());
        }
        // The button is selected only while there is text; if showSendBtn is false it stays
        // unselected.
        isSendVisible = !TextUtils.isEmpty(s);
        setSendBtn();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void setSendBtn() {
        if (isSendVisible && showSendBtn) {
            btnSend.setSelected(true);
        } else {
            btnSend.setSelected(false);
        }
    }

    /**
     * Only stored; the button state follows on the next text edit.
     */
    public void setShowSendBtn(boolean showSendBtn) {
        this.showSendBtn = showSendBtn;
    }

    private void prepareEmoticon() {
        // Registered once per menu, guarded by isEmoticonReady.
        emojiconMenu.setEmojiconMenuListener(new TimEmojiconMenuBase.EaseEmojiconMenuListener() {

            @Override
            public void onExpressionClicked(TimEmojicon emojicon) {
                // Big expressions are ignored; the others insert their image text at the cursor's
                // selection start.
                if (emojicon.getType() != TimEmojicon.Type.BIG_EXPRESSION) {
                    if (emojicon.getEmojiText() != null) {

                        editTextIndex = editText.getSelectionStart();
                        editText.getText().insert(editTextIndex, TimSmileUtils.getPngSmiledText(context, emojicon.getEmojiText()));
                    }
                }
            }

            @Override
            public void onDeleteImageClicked() {
                if (!TextUtils.isEmpty(editText.getText())) {

                    // Deletion is a synthetic backspace key event, so it goes through the field's
                    // own key handling instead of editing the text directly; nothing happens on
                    // empty text.
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    editText.dispatchKeyEvent(event);
                }
            }
        });
        isEmoticonReady = true;
    }

    /**
     * reset状态
     */
    public void reset() {
        // Leaves the current mode, hiding the keyboard or panels, and notifies the listener unless
        // the mode is already NONE.
        this.updateView(WxChatInput.InputMode.NONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_send) {
            onSendClick();
        }
        if (id == R.id.btnEmoticon) {
            onEmojiClick();
        }
    }

    /**
     * Sending is handed entirely to the listener, which must be set.
     */
    public void onSendClick() {
        chatListener.sendText();
    }

    public void onEmojiClick() {
        // Toggles from EMOTICON back to TEXT, and from any other mode to EMOTICON.
        updateView(inputMode == WxChatInput.InputMode.EMOTICON ? WxChatInput.InputMode.TEXT : WxChatInput.InputMode.EMOTICON);
    }

    public void onFlowerClick() {
        // Toggles from FLOWER back to TEXT, and from any other mode to FLOWER.
        updateView(inputMode == WxChatInput.InputMode.FLOWER ? WxChatInput.InputMode.TEXT : WxChatInput.InputMode.FLOWER);
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    public List<SpEditText.Range> getCustomSpanRanges() {
        return editText.getCustomSpanRanges();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void insertAtContent(String userName, String cmtId, boolean isUserNmaeValid) {
        editText.insertSpecialStr(userName, cmtId, isUserNmaeValid);
    }

    public void insertPrivateMessage(long buddyId, String name) {
        editText.insertPrivateMessage(buddyId, name);
    }
    public void setInputMode(WxChatInput.InputMode inputMode){
        updateView(inputMode);
    }
    public WxChatInput.InputMode getInputMode(){
        return inputMode;
    }

    /**
     * Unlike setEmojEditTextState, this leaves the ban overlay and the flower button unchanged.
     */
    public void setInputEnable(boolean enable) {
        editText.setEnabled(enable);
        btnEmotion.setEnabled(enable);
        btnSend.setEnabled(enable);
    }

    public void setFlowerInputListener(FlowerInputListener flowerInputListener) {
        this.flowerInputListener = flowerInputListener;
    }

    public void setEmojiconMenu(TimEmojiconMenu emojiconMenu) {
        // A new menu needs its listeners attached again the next time it opens.
        this.isEmoticonReady = false;
        this.emojiconMenu = emojiconMenu;
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setHint(int resId) {
        editText.setHint(resId);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action on non-empty text sends and is consumed; on empty text it returns
        // false so the default action runs.
        if (v.getText().toString().length() > 0) {
            onSendClick();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called with true when flower mode is entered and false when it is left.
     */
    public interface FlowerInputListener {
        void onFlowerStatus(boolean visible);
    }
}
