/*
 * A base fragment that drives a live room's chat input box and its flower-giving panel. sendText
 * routes typed text three ways. A private-message span sends only the text after it to one user. @
 * spans split the text into AtInfo pieces that go out as a JSON custom message. Anything else is
 * sent as plain text through the activity. A flower click is limited to one per second; it reports
 * one flower, flies an icon along a curve from the chosen row to the container, then scatters
 * petals. View references come through setters and must be set before initChatInput or
 * showFlowerlayout use them.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.google.gson.Gson;
import com.jalrorix.commonlib.view.SpEditText;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.ForceFullScreenEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.TriggerPrivateMessageEvent;
import com.jalrorix.wangxiao.event.UserSelectedEvent;
import com.jalrorix.wangxiao.util.AnimatorPath.AnimatorPath;
import com.jalrorix.wangxiao.util.AnimatorPath.PathEvaluator;
import com.jalrorix.wangxiao.util.AnimatorPath.PathPoint;
import com.jalrorix.wangxiao.view.WxChatInput;
import com.tencent.qcloud.timchat.model.AtInfo;
import com.tencent.qcloud.timchat.model.TimCustomInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as a TextWatcher on the edit text, so every edit reaches pushEditText with the
 * current screen mode; the empty hooks below are meant to be overridden.
 */
public abstract class InputFragment extends BaseFragment implements WxInputListener, TextWatcher {

    private static final String TAG = "InputFragment";
    /**
     * Not assigned in this class; it must be non-null before initChatInput and nearly every other
     * method here runs.
     */
    protected WxChatInput chatInput;

    /**
     * Icon moved by setFab during the send animation; it is shown when a flight starts and hidden
     * when it ends.
     */
    private View mIvSendFlower;
    private View sendToTeacher;//给老师发花
    private ImageView sendToTeacherImg;//老师的头像
    private TextView sendToTeacherText;//老师名字
    private View sendToAssistant;//给助教发花
    private ImageView sendToAssistantImg;//助教老师的头像
    private TextView sendToAssistantText;//助教老师名字
    private View sendToAI;//给ai老师发花
    private ImageView sendToAIImg;
    private TextView sendToAIText;//ai老师名字
    private TextView flowerNum;//花朵剩余数量
    private View flowerLayout;//发花
    /**
     * Origin for the flight path coordinates and the parent view that hosts the petal confetti.
     */
    private ViewGroup mImContainer;//弹窗父布局

    /**
     * Nothing happens when the activity is not available; otherwise the user selector opens and
     * the input leaves its current state.
     */
    public void showAtDialog() {
        if (getWxActivity() != null) {
            getWxActivity().showUserSelector();
            chatInput.leavingCurrentState();
        }
    }

    /**
     * Needs chatInput and all three send-target views set first, since each is dereferenced
     * without a null check.
     */
    public void initChatInput() {
        //设置输入框最大输入长度
        Room room = activity.getRoomData();
        if (null != room) {
            Room.User user = room.getUser(activity.welcome.id);
            // Instructors may type 800 characters and everyone else 150; with no room data the
            // limit is left as it was.
            chatInput.setLimit((null != user && user.isInstructor()) ? 800 : 150);
        }
        if (activity.im_banned) {
            // The hint tells a student in answer mode why the input is muted, as opposed to a
            // room-wide ban.
            chatInput.setHint(activity.answer_model ? "答题模式已禁言" : "全员禁言中~");
            chatInput.setEmojEditTextState();
        } else {
            chatInput.setHint("发个弹幕呗~");
        }
        chatInput.setInputListener(this);
        chatInput.setFlowerInputListener(new WxChatInput.FlowerInputListener() {
            @Override
            public void onFlowerStatus(boolean show) {
                // showFlowerlayout can still refuse and fold the input instead, so show=true does
                // not guarantee the panel appears.
                if(show){
                    showFlowerlayout();
                    return;
                }
                //隐藏花朵布局
                flowerLayout.setVisibility(View.GONE);
            }
        });

        //发给老师的鲜花事件
        sendToTeacher.setOnClickListener(new SendFlowerListener("teacher"));
        //发给助教老师的鲜花事件
        sendToAssistant.setOnClickListener(new SendFlowerListener("instructor"));
        //发给人工智慧老师的事件
        sendToAI.setOnClickListener(new SendFlowerListener("AI_instructor"));
        // From here on every change to the text ends in afterTextChanged.
        chatInput.getEditText().addTextChangedListener(this);
    }
    public void setImContainer(ViewGroup imContainer) {
        mImContainer = imContainer;
    }

    /**
     * 花朵布局（剩余数量，发送对象选择View）
     */
    public void setFlowerLayout(View flowerLayout) {
        this.flowerLayout = flowerLayout;
    }

    public void setIvSendFlower(View flyView) {
        this.mIvSendFlower = flyView;
    }

    /**
     * 给老师发花事件
     */
    public void setSendToTeacher(View view, TextView host, ImageView img) {
        this.sendToTeacher = view;
        sendToTeacherText = host;
        sendToTeacherImg = img;
    }

    /**
     * 给助教老师发花事件
     */
    public void setSendToAssistant(View view, TextView host, ImageView img) {
        this.sendToAssistant = view;
        sendToAssistantText = host;
        sendToAssistantImg = img;
    }

    /**
     * 给人工智能老师发花
     */
    public void setSendToAI(View view, TextView host, ImageView img) {
        this.sendToAI = view;
        sendToAIText = host;
        sendToAIImg = img;
    }

    /**
     * 设置发花布局的剩余花朵数量
     */
    public void setFlowerNum(TextView flowerNum) {
        this.flowerNum = flowerNum;
    }

    /**
     * 送花朵动画效果
     */
    private void sendFlower(View view) {
        // Any exception while building or starting the flight is printed and swallowed, so a
        // failure only loses the animation.
        try {

            mIvSendFlower.setVisibility(View.VISIBLE);
            AnimatorPath path = new AnimatorPath();
            int[] viewLoc = new int[2];
            view.getLocationOnScreen(viewLoc);
            int[] panfential = new int[2];
            mImContainer.getLocationOnScreen(panfential);
            // The start is the centre of the tapped row relative to the container. Example: row at
            // screen (100,900), size 80x80, container at (0,200), so the start is (140,740).
            path.moveTo(viewLoc[0] + view.getWidth() / 2 - panfential[0], viewLoc[1] + view.getHeight() / 2 - panfential[1]);
            // The control point sits at the container's horizontal centre at the start's height,
            // and the end is (width/2, height/3). A 1080x1920 container gives control (540,740)
            // and end (540,640).
            path.secondBesselCurveTo(mImContainer.getWidth() / 2, viewLoc[1] + view.getHeight() / 2 - panfential[1], mImContainer.getWidth() / 2, mImContainer.getHeight() / 3);
            // The property name "Fab" is resolved by reflection to setFab; PathEvaluator produces
            // the intermediate points over 500 ms.
            ObjectAnimator sendAnimation = ObjectAnimator.ofObject(this, "Fab", new PathEvaluator(), path.getPoints().toArray());
            sendAnimation.setInterpolator(new DecelerateInterpolator());
            sendAnimation.setDuration(500);
            sendAnimation.start();
            sendAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The petal burst starts at the same point the path ends, so the petals appear
                    // where the icon stops.
                    mIvSendFlower.setVisibility(View.GONE);
                    petalScatter(mImContainer.getWidth() / 2, mImContainer.getHeight() / 3);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 加Keep避免Proguard
     */
    @Keep
    public void setFab(PathPoint newFab) {
        // The path points are applied as translations, so the icon's untranslated position is the
        // path's origin.
        mIvSendFlower.setTranslationX(newFab.mX);
        mIvSendFlower.setTranslationY(newFab.mY);
    }

    /**
     * 花朵动画
     */
    private void petalScatter(int x, int y) {
        // Both petal bitmaps are decoded again on every send; the generator picks one of them with
        // equal odds for each confetto.
        Bitmap[] bitmaps = new Bitmap[]{
                BitmapFactory.decodeResource(getResources(), R.drawable.wx_ic_petal_1),
                BitmapFactory.decodeResource(getResources(), R.drawable.wx_ic_petal_2)
        };
        // Velocities are centred on zero with a deviation of this library default, so petals
        // spread in every direction.
        int maxSpeed = getResources().getDimensionPixelOffset(com.github.jinatonic.confetti.R.dimen.default_velocity_fast);
        ConfettiSource bounds = new ConfettiSource(x, y);
        ConfettoGenerator generator = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                int colorIndex = random.nextInt(2);
                return new BitmapConfetto(bitmaps[colorIndex]);
            }
        };
        // Each petal lives 2000 ms. Ten appear at once, then 80 per second for 1000 ms, roughly 90
        // petals per burst.
        ConfettiManager manager = new ConfettiManager(activity, generator, bounds, mImContainer).setTTL(2000L);
        manager.setVelocityX(0.0F, maxSpeed).setVelocityY(0.0F, maxSpeed).enableFadeOut(com.github.jinatonic.confetti.Utils.getDefaultAlphaInterpolator())
                .setInitialRotation(180, 180).setRotationalAcceleration(360.0F, 180.0F).setTargetRotationalVelocity(360.0F)
                .setNumInitialCount(10).setEmissionDuration(1000L).setEmissionRate(80.0F).animate();
    }

    /**
     * 隐藏发花布局并且重置输入框
     */
    public void hideFlowerAndResetChatInput() {
        // Runs after every flower click, including one with an unknown tag.
        flowerLayout.setVisibility(View.GONE);
        chatInput.reset();
    }

    /**
     * 显示输入框
     */
    public void showChatInput() {
        chatInput.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏输入框
     */
    public void hideChatInput() {
        chatInput.setVisibility(View.GONE);
    }
    /**
     * Resets the input but leaves the flower panel's visibility alone; showFlowerlayout uses it
     * when it refuses.
     */
    public void foldChatInput() {
        chatInput.reset();
    }

    @Override
    public void atMotion() {

    }

    /**
     * Checks in order: a private span first, then @ spans, then plain text. Only the first private
     * span counts.
     */
    @Override
    public void sendText() {
        Editable message = chatInput.getText();
        // Only a zero-length message is rejected here; whitespace-only text is caught later, and
        // only on the plain-text path.
        if (TextUtils.isEmpty(message)) {
            Utils.toast(getActivity(), "请不要发送空白内容");
            return;
        }
        SpEditText.PrivateSpan[] privateSpans = message.getSpans(0, message.length(),
                SpEditText.PrivateSpan.class);
        if (null != privateSpans && privateSpans.length > 0) {
            // Everything up to the end of the private span is dropped. If the span covers the
            // first 6 of "xxxxxx hi", " hi" is sent.
            int startIndex = message.getSpanEnd(privateSpans[0]);
            String real = message.toString().substring(startIndex, message.length());
            Logger.i(TAG, "sendText: " + real);
            sendPrivateMessage(privateSpans[0].getId(), real);
            chatInput.setText("");
            return;
        }
        SpEditText.AtSpan[] spans = message.getSpans(0, message.toString().length(),
                SpEditText.AtSpan.class);
        if (null != spans && spans.length > 0) {
            //带@xxx的信息单独发送
            SpEditText.sortSpans(message, spans, 0, spans.length - 1);
            sendAtText(message, spans);
        } else {
            sendText(message.toString());
        }
    }

    @Override
    public boolean canShowInputMethod() {
        return true;
    }

    /**
     * Assumes the host activity is a WangXiaoActivity; the cast fails otherwise.
     */
    public void sendPrivateMessage(long id, String content) {
        WangXiaoActivity activity = (WangXiaoActivity) getActivity();
        activity.messageToUser(id, content);
    }

    public void sendAtText(Editable message, SpEditText.AtSpan[] spans) {
        List<AtInfo> list = new ArrayList<>();
        String datas = message.toString();
        int startIndex = 0;
        for (int i = 0; i < spans.length; i++) {
            SpEditText.AtSpan span = spans[i];
            int start = message.getSpanStart(span);
            int end = message.getSpanEnd(span);
            // A span no longer attached to the text reports -1; it is skipped and startIndex does
            // not move.
            if (start != -1 && end != -1) {
                if (start > startIndex) {
                    //非@的但在at的前面部分，分裂出一条消息
                    list.add(new AtInfo(datas.substring(startIndex, start)));
                }
                list.add(new AtInfo(span.getId(), span.getInsertContent()));
            } else {
                continue;
            }
            startIndex = end;
        }
        if (datas.length() > startIndex) {
            //剩余的文字，分裂出一条消息
            list.add(new AtInfo(datas.substring(startIndex, datas.length())));
        }
        TimCustomInfo custom = new TimCustomInfo();
        // Type 4 marks an @ message; remind_message carries the whole unsplit text next to the
        // pieces.
        custom.customeType = 4;
        custom.at_content = list;
        custom.remind_message = datas;
        String json = new Gson().toJson(custom);
        // The input is cleared before the JSON is handed to the activity.
        chatInput.setText("");
        activity.sendCustomText(json);
    }

    public void sendText(String content) {
        // Only spaces and line breaks are removed for the blank check; the content is sent
        // unchanged.
        String temp = content.replace(" ", "");
        temp = temp.replace("\n", "");
        if (temp.length() == 0) {
            activity.toast("请不要发送空白消息");
            return;
        }
        chatInput.setText("");
        activity.sendText(content);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Delivered on the main thread. The selector is hidden even when the event has no user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAtMotion(UserSelectedEvent event) {
        //选择@对象后隐藏列表
        WangXiaoActivity activity = (WangXiaoActivity) getActivity();
        activity.hideUserSelector();
        Room.User user = event.user;
        if (null != user) {
            onAtMention(user);
        }
    }


    /**
     * Empty by default; a subclass can call insertAtMention from here.
     */
    public void onAtMention(Room.User user) {

    }

    public void insertAtMention(Room.User user) {
        // The id is passed with an "nmb_" prefix; afterwards the control bar hook runs and the
        // input returns to text mode.
        chatInput.insertAtContent("nmb_" + user.id, user.name, true);
        //插入@按钮后，回到基本输入状态
        showControlBar();
        chatInput.setInputMode(WxChatInput.InputMode.TEXT);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrivateMessage(TriggerPrivateMessageEvent event) {
        Room.User user = event.user;
        if (null != user) {
            chatInput.insertPrivateMessage(user.id, user.name);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        Logger.i(TAG, "afterTextChanged: " + activity.getScreenMode());
        pushEditText(activity.getScreenMode());
    }

    protected void pushEditText(int screenMode) {

    }

    @Override
    public void onModeChange(WxChatInput.InputMode mode) {

    }

    public void setInputHint(String hint) {
        chatInput.setHint(hint);
    }

    public void setInputEnable(boolean enable) {
        chatInput.setInputEnable(enable);
    }

    public void setInputStyle() {

    }

    /**
     * Returns false by default; both event handlers below ignore the result.
     */
    public boolean resetInput() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event) {
        resetInput();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForceFullScreen(ForceFullScreenEvent event) {
        // A forced fullscreen resets the input only when the activity is already in fullscreen
        // mode.
        if (activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN) {
            resetInput();
        }
    }

    public void showControlBar() {

    }

    public void hideControlBar() {

    }

    /**
     * The tag picks both the recipient id and the row the flower icon flies from.
     */
    public class SendFlowerListener implements View.OnClickListener {
        String tag;

        public SendFlowerListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            long now = System.currentTimeMillis();
            // The timestamp is shared by all three listeners, so any two clicks less than 1000 ms
            // apart are refused. A click at t+600 is refused and leaves the timestamp unchanged,
            // while one at t+1100 passes. The first click always passes because the field starts
            // at 0.
            if (now - lastSendFlowerTime < 1000) {
                activity.toast("送花太快了，请考虑清楚哦");
                return;
            }
            lastSendFlowerTime = now;
            WangXiaoActivity activity = (WangXiaoActivity) getActivity();
            Room room = activity.getRoomData();
            switch (tag) {
                case "teacher":
                    //给老师发花
                    activity.flowerToUser(1, room.lesson.teacher_id);
                    sendFlower(sendToTeacher);
                    break;
                case "instructor":
                    //给助教老师发花
                    activity.flowerToUser(1, room.lesson.instructor_id);
                    sendFlower(sendToAssistant);
                    break;
                case "AI_instructor":
                    //给人工智能老师发花
                    activity.flowerToUser(1, room.lesson.AI_instructor_id);
                    sendFlower(sendToAI);
                    break;
                // An unknown tag sends nothing, but the panel is still hidden below.
                default:
                    break;
            }
            hideFlowerAndResetChatInput();
        }
    }
    /**
     * Holds the time of the last accepted flower click in milliseconds; a rejected click does not
     * update it.
     */
    private long lastSendFlowerTime;

    /**
     * 显示发花布局
     */
    public void showFlowerlayout() {
        //设置花朵数量，及各角色对应名字
        Room room = activity.getRoomData();
        if (room == null) {
            foldChatInput();
            return;
        }
        Room.User user = room.getUser(activity.welcome.id);
        if (user == null) {
            foldChatInput();
            return;
        }
        if (!user.isStudent()) {
            activity.toast("助教不能送花");
            foldChatInput();
            return;
        }
        if (user.flower_count < 1) {
            activity.toast("您没有鲜花可以赠送了");
            foldChatInput();
            return;
        }
        String flower = String.valueOf(user.flower_count);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Only the digits are coloured: with 12 flowers the span covers the last 2 characters of
        // "剩余花朵数量:12".
        spannableStringBuilder.append("剩余花朵数量:").append(flower).setSpan(
                new ForegroundColorSpan(0xff00b9ff), spannableStringBuilder.length() - flower.length(),
                spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        flowerNum.setText(spannableStringBuilder);
        sendToTeacherText.setText(getSpanString(room.lesson.teacher_name));
        // The assistant row is hidden when there is no instructor name; the teacher and AI rows
        // are always filled in and shown.
        if (TextUtils.isEmpty(room.lesson.instructor_name)) {
            sendToAssistant.setVisibility(View.GONE);
        } else {
            sendToAssistant.setVisibility(View.VISIBLE);
            sendToAssistantText.setText(getSpanString(room.lesson.instructor_name));
            GlideUtil.loadCircleImage(activity, sendToAssistantImg, room.lesson.instructor_head_img, R.drawable.wx_default_icon, R.drawable.wx_default_icon);
        }

        sendToAIText.setText(getSpanString(room.lesson.AI_instructor_name));
        GlideUtil.loadCircleImage(activity, sendToTeacherImg, room.lesson.teacher_head_img, R.drawable.wx_default_icon, R.drawable.wx_default_icon);
        GlideUtil.loadCircleImage(activity, sendToAIImg, room.lesson.AI_instructor_head_img, R.drawable.wx_default_icon, R.drawable.wx_default_icon);
        flowerLayout.setVisibility(View.VISIBLE);

    }

    /**
     * A null name becomes empty. The span covers just the name between "赠送" and "鲜花", so "AB" is
     * coloured at 2..4; an empty name makes a zero-length span.
     */
    public static CharSequence getSpanString(String name) {
        if (name == null) {
            name = "";
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("赠送").append(name).
                setSpan(new ForegroundColorSpan(0xff00b9ff), spannableStringBuilder.length() - name.length(),
                        spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append("鲜花");
        return spannableStringBuilder;
    }
}
