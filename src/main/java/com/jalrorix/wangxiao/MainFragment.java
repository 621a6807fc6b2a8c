/*
 * Drives the overlay on top of a live class: the full and simple toolbars and control bars, the
 * lock or screen-cut button, the bullet-comment toggle, the two-team standings, the grid of
 * students waiting to be grouped, and the stage tag with class time. EventBus events (room, stage,
 * grouping, join, leave, flower) lead into fillData or changeStage, which read
 * activity.getRoomData() and refresh each area through the update* methods. A handler message
 * hides the bars a few seconds after they are shown, and another clears the shared viewClick flag
 * that most buttons use to ignore repeat taps within a second. onViewCreated must run initIm and
 * findView before changeLayout and fillData, because those two methods read the views that the
 * first two look up. handleEvent sizes the head grids once, on the first room event that reports a
 * non-zero user count.
 */
package com.jalrorix.wangxiao;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletix.wangxiao_base.HeadGridView;
import com.valletix.wangxiao_base.ScoreView;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.commonlib.view.emojicon.TimEmojiconMenu;
import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.detect.DetectionActivity;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.NetWorkSpeedEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.SyncChatEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.HeadTarget;
import com.jalrorix.wangxiao.view.RankDrawable;
import com.jalrorix.wangxiao.view.WxChatInput;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends InputFragment, which supplies chatInput, handler and activity along with the IM hooks
 * this class overrides. Most views exist only for some configurations (landscape layout, IM,
 * school instructor, TV), so many fields stay null and the update methods check for null or for
 * the matching flag before using them.
 */
public class MainFragment extends InputFragment {

    private static final String TAG = "MainFragment";
    /**
     * Cover drawables for the first three slots of a team grid. A slot's index equals a ranked
     * user's rank_in_group, because getRankUsers places ranked users at that index.
     */
    private static final int[] RANKS = {R.drawable.wx_rank_first, R.drawable.wx_rank_second, R.drawable.wx_rank_third};
    /**
     * Message code that hides the control bar. delayHide posts it, and handleMessage either hides
     * the bar or re-arms the timer.
     */
    private static final int MSG_HIDE_CONTROL = 100;
    /**
     * Message code posted one second after a debounced click; handleMessage clears viewClick when
     * it arrives.
     */
    private static final int MSG_VIEW_CLICK = 123;
    private View tool_bar_full;
    private View tool_bar_simple;
    private ImageView ivMyHeader;
    private ImageView lockView;
    private View controlBarFull;
    private View controlBarSimple;
    private TextView titleFull;
    private TextView titleSimple;
    private TextView tagView;
    private TextView tagFull;
    private TextView tagSimple;
    private ImageView ivGroupHeader1;
    private ImageView ivGroupHeader2;
    private HeadGridView fullHeaderContainer1;
    private HeadGridView fullHeaderContainer2;

    private TextView infoView;
    private LinearLayout userGroupLayout;
    private View backView;
    private View backSimple;

    private TextView userJoinNumView;
    private HeadGridView bottomUngroupHead;
    private HeadGridView toolbarUngroupHead;
    private HeadTarget[] bottomUngroupHeadTargets;//未分组底部的图标集合
    private HeadTarget[] toolbarUngroupHeadTargets;//未分组工具栏的图标集合

    private ImageView headView;
    private TextView titleView;
    private ImageView zhujiaoHeadView;
    private TextView zhujiaoNameView;
    private TextView zhujiaoFlowerView;
    private ImageView aiZhujiaoHeadView;
    private TextView aiZhujiaoNameView;
    private TextView aiZhujiaoFlowerView;

    private TextView titleFull_land;
    private TextView subtitleFull_land;
    private TextView tvMyGroupName;
    private TextView tvMyGroupScore;
    private View backFull;
    private ImageView simpleScreenChangeImg, fullScreenChangeImg;
    private ImageView danmuBtnFull, danmuBtnSimple;

    private TextView toolbarGroupName1, toolbarGroupScore1, toolbarGroupName2, toolbarGroupScore2;
    private View ivLead1, ivLead2;
    /**
     * Last panel mode reported by chatInput through onModeChange. alwaysShowControlBar and
     * resetInput read it.
     */
    private WxChatInput.InputMode inputMode = WxChatInput.InputMode.NONE;

    /**
     * Current bullet-comment state, kept in step with the two button icons by danmuOn and
     * danmuOff.
     */
    private boolean isDanmuOn = true;
    /**
     * True when the user switched bullet comments on during a video or break stage.
     * changeDanmuByStage then leaves them on instead of forcing them off.
     */
    private boolean isDanmuOnVideo = false;

    private ViewGroup rootView;
    /**
     * While true, showControlBar in fullscreen does not reveal the bars and only shows the lock
     * button, so the user can unlock.
     */
    public boolean isLocked;
    /**
     * Whether the bars were last shown or hidden. It drives toggleControlBar and
     * canShowInputMethod.
     */
    private boolean isBarShow;
    private View topLayout;
    private View bottomLayout;

    private ConstraintLayout groupStartLayout;
    private ImageView groupPkHeader1;
    private ImageView groupPkHeader2;
    private TextView tvGroupName1;
    private TextView tvGroupName2;
    private TextView tvGroupSlogan1;
    private TextView tvGroupSlogan2;
    private HeadGridView headerViewContainer1;
    private HeadGridView headerViewContainer2;
    private HeadTarget[] bottomHeadTargets1;
    private HeadTarget[] bottomHeadTargets2;
    private ScoreView bottomScore1;
    private ScoreView bottomScore2;
    private ImageView ivPkSuccess1;
    private ImageView ivPkSuccess2;
    /**
     * Set once the head grids and target arrays have been sized in handleEvent, so later room
     * events do not resize them.
     */
    private boolean headerSet;
    private ImageView ivPkResult1;
    private ImageView ivPkResult2;
    private HeadTarget[] fullHeadTargets1;
    private HeadTarget[] fullHeadTargets2;
    private ImageView ivGroupVS;
    private ImageView emojiImg;
    /**
     * Created on the first tap of the more-actions button and reused afterwards. Its listeners are
     * attached only that first time.
     */
    private AlertDialog dialog;
    private ImageView ivGroupLeadLeft;
    private ImageView ivGroupLeadRight;

    /**
     * Latest speed label from onNetWorkSpeed. Only the school-instructor tag text in
     * updateTagViewText shows it.
     */
    private String currentNetSpeedText;
    private ImageView videoCutSimple;
    private ImageView videoCutFull;
    private View chatLayout;
    /**
     * Debounce flag shared by nearly every button. It is set on a click and cleared by
     * MSG_VIEW_CLICK one second later, so a second tap inside that second is ignored.
     */
    private boolean viewClick;
    private ImageView ivQrCodeBig;
    /**
     * Cleared by hideQrCode. After that, showControlBar no longer shows the large QR image.
     */
    private boolean isShowQrCode = true;
    private ImageView ivQrCode;
    private TextView tvQrCodeLabel;
    /**
     * Set from outside through setKeyDown. showControlBar consumes it, so the large QR code
     * appears at most once per key press.
     */
    private boolean isKeyDown;
    private Group groupQrCode;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * Arms the next showControlBar call to show the large QR code on TV devices. The flag is
     * cleared when the code is shown or the bar is hidden.
     */
    public void setKeyDown(boolean keyDown) {
        isKeyDown = keyDown;
    }

    /**
     * On a screen mode switch, the activity first re-evaluates bullet-comment visibility, then the
     * layout for the new mode is applied. The layout step also shows the control bar and restarts
     * its hide timer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onScreenModeChanged(ScreenChangedEvent event) {
        super.onScreenModeChanged(event);
        getWxActivity().changeDanmuVisible();
        changeLayout(WxUtils.isTablet(activity));
    }

    /**
     * Sticky, so a speed posted before this fragment registered is still delivered. An
     * unrecognised speed type keeps the previous label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNetWorkSpeed(NetWorkSpeedEvent event) {
        if (event != null) {
            switch (event.speedType) {
                case NetWorkSpeedEvent.SPEED_TYPE_POOR:
                    currentNetSpeedText = "当前网速：差";
                    break;
                case NetWorkSpeedEvent.SPEED_TYPE_ORDINARY:
                    currentNetSpeedText = "当前网速：一般";
                    break;
                case NetWorkSpeedEvent.SPEED_TYPE_GOOD:
                    currentNetSpeedText = "当前网速：非常好";
                    break;
            }
        }

    }

    /**
     * Called for each stage tick. Passing false lets updateTagViewText append elapsed and
     * remaining time after the stage name. The activity null check guards ticks that arrive while
     * the fragment is detached.
     */
    @Override
    public void onStageTimeTick(Schedule.Stage stage, int classTime) {
        if (activity == null) {
            return;
        }
        updateTagViewText(false);
    }

    /**
     * Because && binds tighter than ||, a disabled sensor alone keeps the bar up. Otherwise the
     * bar stays up only in fullscreen while the emoticon or flower panel is open or the soft
     * keyboard is showing.
     */
    private boolean alwaysShowControlBar() {
        if (activity.isDisableSensor() || activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN && (inputMode == WxChatInput.InputMode.EMOTICON
                || inputMode == WxChatInput.InputMode.FLOWER || WxUtils.isKeyboardShow(activity))) {
            return true;
        }
        return false;
    }

    /**
     * Removing the pending message first means each interaction restarts the countdown instead of
     * stacking hides. The delay is 5000 ms on TV devices and 3000 ms otherwise.
     */
    private void delayHide() {
        handler.removeMessages(MSG_HIDE_CONTROL);
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, activity.isOtt ? 5000 : 3000);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_HIDE_CONTROL) {
            // While a panel or the keyboard is up, the timer re-arms instead of hiding, so the bar
            // is checked again after another delay.
            if (alwaysShowControlBar()) {
                delayHide();
            } else {
                hideControlBar();
            }
            return true;
        } else if (msg.what == MSG_VIEW_CLICK) {
            viewClick = false;
            return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * Only the fullscreen instance publishes its draft. syncText on the receiving side ignores
     * events tagged with this mode.
     */
    @Override
    protected void pushEditText(int screenMode) {
        if (screenMode == WangXiaoActivity.MODE_FULLSCREEN) {
            EventBus.getDefault().post(new SyncChatEvent(WangXiaoActivity.MODE_FULLSCREEN, chatInput.getText()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncText(SyncChatEvent event) {
        // Events from mode 2 came from this fragment's own pushEditText. Skipping them avoids
        // overwriting the input with its own text.
        if (event.sourceScreenMode != WangXiaoActivity.MODE_FULLSCREEN) {
            // The cursor is placed after the copied text. For a 5-character draft, setSelection(5)
            // puts it at the end.
            chatInput.setText(event.charSequence);
            chatInput.getEditText().setSelection(event.charSequence.length());
        }
    }

    /**
     * Mentions are inserted only in fullscreen, where this fragment's chat input is the one on
     * screen. atMotion follows the same rule for the mention picker.
     */
    @Override
    public void onAtMention(Room.User user) {
        if (activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN) {
            insertAtMention(user);
        }
    }

    @Override
    public void atMotion() {
        if (activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN) {
            showAtDialog();
        }
    }

    /**
     * Any panel change restarts the hide timer, so opening the emoticon or flower panel does not
     * let the bar vanish mid-interaction.
     */
    @Override
    public void onModeChange(WxChatInput.InputMode mode) {
        inputMode = mode;
        delayHide();
    }

    /**
     * Returns true only when it actually collapsed an open panel in fullscreen. Callers can use
     * the false result to know nothing was consumed.
     */
    @Override
    public boolean resetInput() {
        if (activity != null && activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN && inputMode != WxChatInput.InputMode.NONE) {
            chatInput.reset();
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        // Entering the "抢红包准备" stage forces the screen out of the locked state, and lockUnlock
        // then shows the bar again.
        if (isLocked && activity.isCurrentStage("抢红包准备")) {
            lockUnlock();
        }
        changeDanmuByStage();
        changeStage();
    }

    /**
     * Grouping changes both the personal toolbar line (team name and rank) and the two-team
     * panels, so both are refreshed from the current room.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAssignGroup(AsignGroupEvent event) {
        Room room = activity.getRoomData();
        updateToolbarUserInfo(room);
        updateGroupedInfo(room);
    }

    /**
     * Only turns bullet comments off, never on. The "视频授课" and "课间休息" stages silence them unless
     * the user explicitly enabled them during such a stage.
     */
    public void changeDanmuByStage() {
        if ((activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息")) && !isDanmuOnVideo) {
            danmuOff();
        }
    }

    /**
     * Sizes every head grid the first time the room reports users. The count is clamped to 10..18
     * and forced to 18 for big classes. A count of 0 leaves headerSet false so the next event
     * tries again. fillData then runs on every event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(RoomEvent roomEvent) {
        if (!headerSet) {
            int count = activity.getRoomUserCount();
            if (count != 0) {
                if (count < 10) {
                    count = 10;
                }
                if (count > 18) {
                    count = 18;
                }

                if (activity.isBigClass) {
                    count = 18;
                }

                headerSet = true;

                if (bottomUngroupHead != null) {
                    bottomUngroupHead.setSize(count);
                }
                if (toolbarUngroupHead != null) {
                    toolbarUngroupHead.setSize(count);
                }
                // Target arrays match the grid sizes, so updateUnGroupHead and updateGroupHead can
                // index them by slot.
                bottomUngroupHeadTargets = new HeadTarget[count];
                toolbarUngroupHeadTargets = new HeadTarget[count];

                // Each team grid gets half the slots, rounded up. For example, 10 gives 5, 13
                // gives 7 and 18 gives 9.
                int groupCount = (count + 1) / 2;
                if (headerViewContainer1 != null) {
                    headerViewContainer1.setSize(groupCount);
                }
                if (headerViewContainer2 != null) {
                    headerViewContainer2.setSize(groupCount);
                }
                if (bottomScore1 != null) {
                    bottomScore1.setSize(groupCount);
                }
                if (bottomScore2 != null) {
                    bottomScore2.setSize(groupCount);
                }
                if (fullHeaderContainer1 != null) {
                    fullHeaderContainer1.setSize(groupCount);
                }
                if (fullHeaderContainer2 != null) {
                    fullHeaderContainer2.setSize(groupCount);
                }
                fullHeadTargets1 = new HeadTarget[groupCount];
                fullHeadTargets2 = new HeadTarget[groupCount];
                bottomHeadTargets1 = new HeadTarget[groupCount];
                bottomHeadTargets2 = new HeadTarget[groupCount];
            }

        }
        fillData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_main, container, false);
    }

    /**
     * rootView must be set before initIm, which hands it to setImContainer. findView must run
     * before changeLayout, fillData and the bullet-comment calls, because they all read the views
     * it looks up.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = (ViewGroup) view;
        initIm(view);
        findView(view);
        changeLayout(false);
        fillData();
        changeDanmuByStage();
        getWxActivity().changeDanmuVisible();
    }

    /**
     * Wires the chat input and the flower, recipient and role views into InputFragment through its
     * setters. This runs whether or not IM is enabled; only the chat input's visibility and its
     * emoticon menu depend on hasIM.
     */
    public void initIm(View view) {
        setImContainer(rootView);
        chatInput = view.findViewById(R.id.chatInput);
        if (getWxActivity().hasIM) {
            chatInput.setVisibility(View.VISIBLE);
            // The emoticon menu comes from a ViewStub, so it is inflated once, starts hidden and
            // is handed to chatInput, which shows it on demand.
            TimEmojiconMenu menu = (TimEmojiconMenu) ((ViewStub) view.findViewById(R.id.landEmoj)).inflate();
            menu.setVisibility(View.GONE);
            menu.setBackgroundColor(Color.WHITE);
            //表情按钮
            chatInput.setEmojiconMenu(menu);
        }
        View flowerLayout = view.findViewById(R.id.flowerLayout);
        View ivSendFlower = view.findViewById(R.id.iv_send_flower);
        setFlowerLayout(flowerLayout);
        setIvSendFlower(ivSendFlower);
        View sendToTeacher = view.findViewById(R.id.sendToTeacher);
        View sendToAssistant = view.findViewById(R.id.sendToAssistant);
        View sendToAI = view.findViewById(R.id.sendToAI);
        ImageView role1 = view.findViewById(R.id.role1);
        ImageView role2 = view.findViewById(R.id.role2);
        ImageView role3 = view.findViewById(R.id.role3);
        TextView roleTip1 = view.findViewById(R.id.roleTip1);
        TextView roleTip2 = view.findViewById(R.id.roleTip2);
        TextView roleTip3 = view.findViewById(R.id.roleTip3);
        setSendToTeacher(sendToTeacher, roleTip1, role1);
        setSendToAssistant(sendToAssistant, roleTip2, role2);
        setSendToAI(sendToAI, roleTip3, role3);
        TextView flowerNum = view.findViewById(R.id.flowerNum);
        setFlowerNum(flowerNum);
        // The input's own emotion and flower buttons are hidden. In fullscreen, the control bar's
        // flower and emoji actions set up in findView call chatInput.onFlowerClick and
        // onEmojiClick instead.
        chatInput.setEmotionVisibility(View.GONE);
        chatInput.setFlowerVisibility(View.GONE);
        initChatInput();
    }

    /**
     * Shows the button only when all of these hold: show is true, the stage is "视频授课", "课间休息" or
     * "布置作业", the mode is fullscreen, the device is not TV, and the lock or screen-cut feature is
     * on. Every other case hides it with GONE.
     */
    private void showLockView(boolean show) {
        if (show && (activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息") || activity.isCurrentStage("布置作业"))
                && activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN && !activity.isOtt) {
            if (activity.hasLockView || activity.hasScreenCut) {
                lockView.setVisibility(View.VISIBLE);
            }
        } else {
            lockView.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the lock and its icon. Locking also closes any open input panel before hiding the
     * bars; unlocking shows them and restarts the hide timer.
     */
    private void lockUnlock() {
        isLocked = !isLocked;
        lockView.setImageResource(isLocked ? R.drawable.wx_lock_screen : R.drawable.wx_unlock_screen);
        if (isLocked) {
            resetInput();
            hideControlBar();
        } else {
            showControlBar();
        }
    }

    /**
     * Looks up every view and attaches click handlers. Views from the two ViewStubs and the
     * feature-dependent buttons exist only under the flags checked here; every other field is
     * assigned on all paths.
     */
    private void findView(View view) {
        lockView = view.findViewById(R.id.lock_land);
        ivQrCodeBig = view.findViewById(R.id.iv_qr_code_big);
        ivQrCode = view.findViewById(R.id.iv_qr_code);
        tvQrCodeLabel = view.findViewById(R.id.tv_qr_code_label);
        groupQrCode = view.findViewById(R.id.group_qr_code);
        // The lock button takes priority. With only screen-cut enabled, the same view becomes a
        // screen-cut button. Neither feature (or a TV device) removes it.
        if (activity.hasLockView && !activity.isOtt) {
            lockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    viewClick = true;
                    // Debounce pattern used throughout: set viewClick, post MSG_VIEW_CLICK to
                    // clear it after 1000 ms, then act.
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                    lockUnlock();
                }
            });
        } else if (activity.hasScreenCut && !activity.isOtt) {
            lockView.setImageResource(R.drawable.wx_video_screencut);
            lockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onScreenCut();
                }
            });
        } else {
            lockView.setVisibility(View.GONE);
        }
        controlBarFull = view.findViewById(R.id.control_bar_full);
        controlBarSimple = view.findViewById(R.id.control_bar_simple);
        tool_bar_full = view.findViewById(R.id.tool_bar_full);
        tool_bar_simple = view.findViewById(R.id.tool_bar_simple);
        simpleScreenChangeImg = controlBarSimple.findViewById(R.id.video_fullscreen);
        fullScreenChangeImg = controlBarFull.findViewById(R.id.video_fullscreen);
        fullScreenChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFullScreen();
            }
        });
        simpleScreenChangeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFullScreen();
            }
        });
        danmuBtnFull = controlBarFull.findViewById(R.id.video_danmu);
        danmuBtnSimple = controlBarSimple.findViewById(R.id.video_danmu);
        fullHeaderContainer1 = controlBarFull.findViewById(R.id.full_header_container1);
        fullHeaderContainer2 = controlBarFull.findViewById(R.id.full_header_container2);

        ivGroupLeadLeft = controlBarFull.findViewById(R.id.ivGroupLeadLeft);
        ivGroupLeadRight = controlBarFull.findViewById(R.id.ivGroupLeadRight);
        toolbarUngroupHead = controlBarFull.findViewById(R.id.unGroupHeaderContainer);
        ivGroupVS = controlBarFull.findViewById(R.id.iv_group_vs);

        videoCutSimple = controlBarSimple.findViewById(R.id.video_cut);
        videoCutFull = controlBarFull.findViewById(R.id.video_cut);
        chatLayout = controlBarFull.findViewById(R.id.chatLayout);
        ViewStub topStub = view.findViewById(R.id.main_top_layout);
        ViewStub bottomStub = view.findViewById(R.id.main_bottom_layout);
        // The stub layouts must be replaced before inflate is called; after inflation the stub is
        // gone and a different layout can no longer be chosen.
        if (activity.isSchoolInstructor) {
            topStub.setLayoutResource(R.layout.layout_wx_main_land_header2);
            bottomStub.setLayoutResource(R.layout.layout_wx_main_land_bottom2);
        }
        // Without a landscape screen the stubs are never inflated, so topLayout, bottomLayout and
        // every view found inside them stay null. updateTopLayout, changeBottom and the landscape
        // branch of updateGroupedInfo check hasLandScreen first.
        if (activity.hasLandScreen()) {
            simpleScreenChangeImg.setImageResource(R.drawable.wx_video_land);
            fullScreenChangeImg.setImageResource(R.drawable.wx_video_land);
            topLayout = topStub.inflate();
            bottomLayout = bottomStub.inflate();

            headView = topLayout.findViewById(R.id.live_head);
            titleView = topLayout.findViewById(R.id.live_title);
            titleView.setSelected(true);
            tagView = topLayout.findViewById(R.id.live_tag);
            zhujiaoHeadView = topLayout.findViewById(R.id.live_zhujiao_head);
            zhujiaoNameView = topLayout.findViewById(R.id.live_zhujiao_title);
            // The school-instructor header has only a fullscreen action. In that case backView,
            // infoView and the assistant and AI assistant flower, head and name fields are never
            // assigned.
            if (activity.isSchoolInstructor) {
                View vLandFull = topLayout.findViewById(R.id.live_action_fullscreen);
                vLandFull.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeFullScreen();
                    }
                });
            } else {
                backView = topLayout.findViewById(R.id.live_back);
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backPressed();
                    }
                });
                infoView = topLayout.findViewById(R.id.live_info);
                View vPC = topLayout.findViewById(R.id.live_action_pc);
                vPC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPC();
                    }
                });
                View land_action_pc_text = topLayout.findViewById(R.id.live_action_pc_text);
                land_action_pc_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPC();
                    }
                });
                View vFeak = topLayout.findViewById(R.id.live_action_more);
                vFeak.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreAction();
                    }
                });
                View land_action_more_text = topLayout.findViewById(R.id.live_action_more_text);
                land_action_more_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreAction();
                    }
                });
                zhujiaoFlowerView = topLayout.findViewById(R.id.live_zhujiao_flower);
                aiZhujiaoHeadView = topLayout.findViewById(R.id.live_aizhujiao_head);
                aiZhujiaoNameView = topLayout.findViewById(R.id.live_aizhujiao_title);
                aiZhujiaoFlowerView = topLayout.findViewById(R.id.live_aizhujiao_flower);
            }
            userGroupLayout = bottomLayout.findViewById(R.id.wx_fenzu_right_layout);
            userJoinNumView = bottomLayout.findViewById(R.id.wx_fenzu_join_num);
            bottomUngroupHead = bottomLayout.findViewById(R.id.wx_fenzu_group_grid);

            groupStartLayout = bottomLayout.findViewById(R.id.wx_fenzu_right_pk_layout);
            groupPkHeader1 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_header1);
            ivPkResult1 = bottomLayout.findViewById(R.id.wx_fenzu_iv_pk_result1);
            tvGroupName1 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_name1);
            ivPkSuccess1 = bottomLayout.findViewById(R.id.wx_tab_pk_finish1);
            groupPkHeader2 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_header2);
            ivPkResult2 = bottomLayout.findViewById(R.id.wx_fenzu_iv_pk_result2);
            tvGroupName2 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_name2);
            ivPkSuccess2 = bottomLayout.findViewById(R.id.wx_tab_pk_finish2);
            headerViewContainer1 = bottomLayout.findViewById(R.id.group_header_container1);
            headerViewContainer2 = bottomLayout.findViewById(R.id.group_header_container2);
            // School-instructor bottoms carry per-user score labels instead of slogans. The fields
            // of the unused variant stay null, and updateGroupHead and updateBottomGroups skip
            // null ones.
            if (activity.isSchoolInstructor) {
                bottomScore1 = bottomLayout.findViewById(R.id.group_header_score1);
                bottomScore2 = bottomLayout.findViewById(R.id.group_header_score2);
            } else {
                tvGroupSlogan1 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_slogan1);
                tvGroupSlogan1.setSelected(true);
                tvGroupSlogan2 = bottomLayout.findViewById(R.id.wx_fenzu_bottom_group_slogan2);
                tvGroupSlogan2.setSelected(true);
            }
        }

        if (activity.hasIM) {
            View flowerAction = controlBarFull.findViewById(R.id.flower_action);
            flowerAction.setVisibility(View.VISIBLE);
            flowerAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                    chatInput.onFlowerClick();
                }
            });
            emojiImg = controlBarFull.findViewById(R.id.emoji_action);
            emojiImg.setVisibility(View.VISIBLE);
            // The emoji action starts disabled for a banned user. setInputEnable later toggles it
            // alongside the rest of the input.
            if (activity.im_banned) {
                emojiImg.setEnabled(false);
            } else {
                emojiImg.setEnabled(true);
            }
            emojiImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatInput.onEmojiClick();
                }
            });
            // Without IM, the simple control bar and the chat area are removed entirely.
            controlBarSimple.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.VISIBLE);
        } else {
            controlBarSimple.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
        }
        videoCutSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenCut();
            }
        });
        videoCutFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenCut();
            }
        });
        View videoPC = controlBarFull.findViewById(R.id.video_pc);
        videoPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPC();
            }
        });
        View videoPCSimple = controlBarSimple.findViewById(R.id.video_pc);
        videoPCSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPC();
            }
        });

        danmuBtnFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDanmuTriggleClick();
            }
        });
        danmuBtnSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDanmuTriggleClick();
            }
        });

        // These three controls are made visible only when fullscreen is not forced; otherwise they
        // keep the visibility the layout gives them.
        if (!activity.forceFullscreen) {
            danmuBtnFull.setVisibility(View.VISIBLE);
            fullScreenChangeImg.setVisibility(View.VISIBLE);
            videoPC.setVisibility(View.VISIBLE);
        }

        backFull = view.findViewById(R.id.wx_tool_back);
        titleFull_land = view.findViewById(R.id.wx_live_lesson_title);
        subtitleFull_land = view.findViewById(R.id.wx_live_lesson_subtitle);
        if (activity.isSchoolInstructor) {
            titleFull_land.setVisibility(View.VISIBLE);
            subtitleFull_land.setVisibility(View.VISIBLE);
        }
        ivGroupHeader1 = view.findViewById(R.id.wx_tool_group_header1);
        toolbarGroupName1 = view.findViewById(R.id.wx_tool_group_name1);
        ivLead1 = view.findViewById(R.id.wx_tool_group_lead1);
        toolbarGroupScore1 = view.findViewById(R.id.wx_tool_group_score1);
        ivGroupHeader2 = view.findViewById(R.id.wx_tool_group_header2);
        toolbarGroupName2 = view.findViewById(R.id.wx_tool_group_name2);
        ivLead2 = view.findViewById(R.id.wx_tool_group_lead2);
        toolbarGroupScore2 = view.findViewById(R.id.wx_tool_group_score2);
        ivMyHeader = view.findViewById(R.id.wx_tool_self_header);
        tvMyGroupName = view.findViewById(R.id.wx_tool_self_group);
        tvMyGroupScore = view.findViewById(R.id.wx_tool_self_score);
        tagFull = view.findViewById(R.id.wx_tool_live_tag);
        backFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });

        backSimple = tool_bar_simple.findViewById(R.id.wx_tool_back_simple);
        titleSimple = tool_bar_simple.findViewById(R.id.wx_live_lesson_title_simple);
        tagSimple = tool_bar_simple.findViewById(R.id.wx_tool_live_tag_simple);
        backSimple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
        // On TV the back button becomes INVISIBLE, so it keeps its space. Both lead badges are
        // widened to 55dp, and the small QR code appears when a scan URL exists and the user is
        // not a school instructor.
        if (activity.isOtt) {
            if (backFull != null) {
                backFull.setVisibility(View.INVISIBLE);
            }
            ViewGroup.LayoutParams layoutParams = ivGroupLeadLeft.getLayoutParams();
            layoutParams.width = Utils.dp2px(activity, 55);
            ivGroupLeadLeft.setLayoutParams(layoutParams);
            ViewGroup.LayoutParams rightLayoutParams = ivGroupLeadRight.getLayoutParams();
            rightLayoutParams.width = Utils.dp2px(activity, 55);
            ivGroupLeadRight.setLayoutParams(rightLayoutParams);
            if (!TextUtils.isEmpty(activity.scan_url) && !activity.isSchoolInstructor) {
                view.findViewById(R.id.tv_qr_code_label).setVisibility(View.VISIBLE);
                ivQrCode.setVisibility(View.VISIBLE);
                GlideUtil.loadImage(activity, activity.scan_url, ivQrCode);
            }
        }
    }

    /**
     * 切换横竖屏
     */
    private void changeFullScreen() {
        // Debounced because one tap toggling orientation twice would return to the original mode.
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        activity.changeFullscreen();
    }

    private void onScreenCut() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        // The activity check comes after the debounce flag is set, so a tap with no activity still
        // blocks further taps for a second.
        if (activity != null) {
            activity.onScreenCut();
        }
    }

    /**
     * Toggles bullet comments and restarts the hide timer. In video or break stages it first
     * records the state being switched to: turning them on sets isDanmuOnVideo to true, turning
     * them off sets it to false. A later stage change then keeps or silences them accordingly.
     */
    private void onDanmuTriggleClick() {
        if (activity == null) {
            return;
        }
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        delayHide();
        if (activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息")) {
            isDanmuOnVideo = !isDanmuOn;
        }
        if (isDanmuOn) {
            danmuOff();
        } else {
            danmuOn();
        }
    }

    /**
     * Updates the flag, the activity's bullet layer and both button icons together so the full and
     * simple bars always match.
     */
    private void danmuOn() {
        isDanmuOn = true;
        getWxActivity().setDanmuShow(true);
        danmuBtnSimple.setImageResource(R.drawable.wx_video_danmu_on);
        danmuBtnFull.setImageResource(R.drawable.wx_video_danmu_on);
    }

    private void danmuOff() {
        isDanmuOn = false;
        getWxActivity().setDanmuShow(false);
        danmuBtnSimple.setImageResource(R.drawable.wx_video_danmu_off);
        danmuBtnFull.setImageResource(R.drawable.wx_video_danmu_off);
    }

    /**
     * Reveals the bars that belong to the current screen mode and hides the other set, animating
     * unless the device is old, then restarts the hide timer. On TV, a pending key press also
     * shows the large QR code once.
     */
    @Override
    public void showControlBar() {
        isBarShow = true;
        TransitionSet set = new TransitionSet();
        if (isShowQrCode && isKeyDown && activity.isOtt && !TextUtils.isEmpty(activity.scan_url) && !activity.isSchoolInstructor) {
            isKeyDown = false;
            groupQrCode.setVisibility(View.VISIBLE);
            GlideUtil.loadImage(activity, activity.scan_url, ivQrCodeBig);
        }
        // Portrait shows the simple toolbar and control bar and sets the full ones INVISIBLE.
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(tool_bar_simple));
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            tool_bar_simple.setVisibility(View.VISIBLE);
            controlBarSimple.setVisibility(View.VISIBLE);

            tool_bar_full.setVisibility(View.INVISIBLE);
            controlBarFull.setVisibility(View.INVISIBLE);
        } else if (activity.getScreenMode() == WangXiaoActivity.MODE_LANDSCRAPE) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            if (!activity.isSchoolInstructor) {
                controlBarSimple.setVisibility(View.VISIBLE);
            }
            tool_bar_full.setVisibility(View.INVISIBLE);
            controlBarFull.setVisibility(View.INVISIBLE);

            tool_bar_simple.setVisibility(View.INVISIBLE);
        } else {
            View toolbar = tool_bar_full;
            if (!isLocked) {
                if (!activity.isOldDevice()) {
                    set.addTransition(new Slide(Gravity.TOP).addTarget(toolbar));
                    set.addTransition(new Slide(Gravity.BOTTOM).addTarget(controlBarFull));
                    TransitionManager.beginDelayedTransition(rootView, set);
                }
                toolbar.setVisibility(View.VISIBLE);
                controlBarFull.setVisibility(View.VISIBLE);
            }
            tool_bar_simple.setVisibility(View.INVISIBLE);
            controlBarSimple.setVisibility(View.INVISIBLE);
            showLockView(true);

        }
        // Every path ends by scheduling a hide, so the bars disappear unless alwaysShowControlBar
        // keeps re-arming the timer.
        delayHide();
    }

    /**
     * Hides every toolbar and control bar with GONE in all modes; the mode only picks which views
     * are animated. The TV QR overlay and the lock button are hidden too.
     */
    @Override
    public void hideControlBar() {
        isBarShow = false;
        TransitionSet set = new TransitionSet();
        if (activity.isOtt) {
            isKeyDown = false;
            groupQrCode.setVisibility(View.GONE);
        }
        if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(tool_bar_simple));
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            tool_bar_simple.setVisibility(View.GONE);
            controlBarSimple.setVisibility(View.GONE);
            tool_bar_full.setVisibility(View.GONE);
            controlBarFull.setVisibility(View.GONE);
        } else if (activity.getScreenMode() == WangXiaoActivity.MODE_LANDSCRAPE) {
            if (!activity.isOldDevice()) {
                set.addTransition(new Fade().addTarget(controlBarSimple));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            tool_bar_simple.setVisibility(View.GONE);
            controlBarSimple.setVisibility(View.GONE);

            tool_bar_full.setVisibility(View.GONE);
            controlBarFull.setVisibility(View.GONE);
        } else {
            // Only the slide target depends on the device type; both toolbars are set to GONE
            // below regardless.
            View toolbar = WxUtils.isTablet(activity) ? tool_bar_full : tool_bar_simple;
            if (!activity.isOldDevice()) {
                set.addTransition(new Slide(Gravity.TOP).addTarget(toolbar));
                set.addTransition(new Slide(Gravity.BOTTOM).addTarget(controlBarFull));
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            tool_bar_simple.setVisibility(View.GONE);
            controlBarSimple.setVisibility(View.GONE);

            tool_bar_full.setVisibility(View.GONE);
            controlBarFull.setVisibility(View.GONE);
        }
        showLockView(false);
    }

    /**
     * Hiding also collapses any open input panel first, so a panel is not left floating without
     * its bar.
     */
    public void toggleControlBar() {
        if (isBarShow) {
            resetInput();
            hideControlBar();
        } else {
            showControlBar();
        }
    }

    @Override
    public boolean canShowInputMethod() {
        // The input method may appear only while the bars are visible.
        return isBarShow;
    }

    /**
     * isVisible guards against running before the views are attached or while the fragment is
     * hidden. In that case nothing is refreshed until the next call.
     */
    private void fillData() {
        if (!isVisible()) {
            return;
        }
        Room room = activity.getRoomData();
        updateTopLayout(room);
        updateTitle(room);
        updateToolbarUserInfo(room);
        updateGroupedInfo(room);
        changeStage();
    }

    /**
     * Fills the landscape header: teacher head, title, assistant and AI assistant heads, names and
     * flower counts, then the info line. For school instructors it shows the class name and the
     * signed-in user's own head and name, then returns before the info line, which that layout
     * does not have.
     */
    private void updateTopLayout(Room room) {
        if (!activity.hasLandScreen()) {
            return;
        }
        int flowerCount = 0;
        if (room != null && room.lesson != null) {
            GlideUtil.loadCircleImage(activity, headView, room.lesson.teacher_head_img, R.drawable.wx_default_icon, 0);
            if (activity.isSchoolInstructor) {
                titleView.setText(room.cls.class_name);
                GlideUtil.loadCircleImage(activity, zhujiaoHeadView, activity.welcome.head_img, R.drawable.wx_default_icon, 0);
                zhujiaoNameView.setText(activity.welcome.name);
                return;
            } else {
                titleView.setText(WxUtils.format("%s（%s）", room.cls.class_name, room.lesson.lesson_name));
                Room.User zhujiao = room.getUser(room.lesson.instructor_id);
                // If the assistant is not among the room users, the head is hidden while the name
                // and flower text keep their earlier values.
                if (zhujiao != null) {
                    GlideUtil.loadCircleImage(activity, zhujiaoHeadView, room.lesson.instructor_head_img, R.drawable.wx_default_icon, 0);
                    zhujiaoNameView.setText(room.lesson.instructor_name);
                    zhujiaoFlowerView.setText(WxUtils.format("鲜花：%s朵", Utils.formatCount(activity, zhujiao.flower_count)));
                } else {
                    zhujiaoHeadView.setVisibility(View.INVISIBLE);
                }

                Room.User aizhujiao = room.getUser(room.lesson.AI_instructor_id);
                if (aizhujiao != null) {
                    GlideUtil.loadCircleImage(activity, aiZhujiaoHeadView, room.lesson.AI_instructor_head_img, R.drawable.wx_default_icon, 0);
                    aiZhujiaoNameView.setText(room.lesson.AI_instructor_name);
                    aiZhujiaoFlowerView.setText(WxUtils.format("鲜花：%s朵", Utils.formatCount(activity, aizhujiao.flower_count)));
                }
            }
        }
        // The info line is rebuilt even without lesson data, using "--" placeholders. The school
        // layout has no infoView.
        if (room != null && infoView != null) {
            // getStudents(true) supplies the attendance figure; a null list counts as 0. The
            // flower count is the teacher user's count and stays 0 when the teacher is not in the
            // room.
            List<Room.User> students = room.getStudents(true);
            if (room.lesson != null) {
                Room.User user = room.getUser(room.lesson.teacher_id);
                if (user != null) {
                    flowerCount = user.flower_count;
                }
                infoView.setText(WxUtils.format("授课老师：%s  鲜花：%s朵  上课人数：%d  课堂ID：%d",
                        room.lesson.teacher_name == null ? "--" : room.lesson.teacher_name,
                        Utils.formatCount(activity, flowerCount),
                        students != null ? students.size() : 0, room.lesson.id));
            } else {
                infoView.setText(WxUtils.format("授课老师：--  鲜花：--  上课人数：%d  课堂ID：--",
                        students == null ? 0 : students.size()));
            }
        }
    }

    /**
     * Each field is set only if both its source data and its view exist. The simple toolbar title
     * shows the lesson name, not the class name.
     */
    private void updateTitle(Room room) {
        if (room != null) {
            if (room.cls != null) {
                if (titleFull_land != null) {
                    titleFull_land.setText(room.cls.class_name);
                    titleFull_land.setSelected(true);
                }
            }
            if (room.lesson != null) {
                if (subtitleFull_land != null) {
                    subtitleFull_land.setText(room.lesson.lesson_name);
                    subtitleFull_land.setSelected(true);
                }
                if (titleSimple != null) {
                    titleSimple.setText(room.lesson.lesson_name);
                }
            }
        }
    }

    /**
     * Shows the user's own head, team and in-team rank in the toolbar. If the user's group id does
     * not resolve, the groups are scanned for one whose member list holds the user's id.
     */
    private void updateToolbarUserInfo(Room room) {
        if (tvMyGroupScore != null && room != null) {
            Room.User me = room.getUser(activity.welcome.id);
            if (me != null) {
                GlideUtil.loadCircleImage(activity, ivMyHeader, me.head_img, R.drawable.wx_default_icon, 0);

                if (!me.isInstructor() && room.groups != null) {
                    Room.Group myGroup = room.getGroup(me.group);
                    if (myGroup == null) {
                        for (Room.Group g : room.groups) {
                            if (g.user_id_list == null) {
                                continue;
                            }
                            if (g.user_id_list.contains(activity.welcome.id)) {
                                myGroup = g;
                                break;
                            }
                        }
                    }

                    if (activity.forceFullscreen) {
                        tvMyGroupName.setText(me.name);
                        // rank_in_group -1 means unranked and shows "--". Otherwise the rank is
                        // shown 1-based, so 0 appears as "1".
                        tvMyGroupScore.setText(WxUtils.format("所属战队：%s 组内排名：%s", myGroup == null ? "--" : myGroup.name, me.rank_in_group == -1 ? "--" : (me.rank_in_group + 1) + ""));
                    } else {
                        // The non-forced layout also shows current_score. With a score of 80 and
                        // rank_in_group 2, the text reads "答题得分：80分 组内排名：3".
                        if (me.rank_in_group == -1) {
                            tvMyGroupScore.setText("答题得分：-- 组内排名：--");
                        } else {
                            tvMyGroupScore.setText(WxUtils.format("答题得分：%d分 组内排名：%d", me.current_score, me.rank_in_group + 1));
                        }

                        tvMyGroupName.setText(WxUtils.format("所属战队：%s", myGroup == null ? "--" : myGroup.name));
                    }
                } else {
                    // Instructors, and rooms without groups, get placeholder text.
                    tvMyGroupScore.setText("答题得分：--  组内排名：--");
                    tvMyGroupName.setText("所属战队：--");
                }
            }
        }
    }

    /**
     * Does nothing before grouping, when "课前预习" or "课程准备中" is the stage, and unless there are
     * exactly two groups. The user's own team is placed on the left.
     */
    private void updateGroupedInfo(Room room) {
        if (activity == null || activity.isCurrentStage("课前预习") || activity.isCurrentStage("课程准备中")) {
            return;
        }
        if (room == null || room.groups == null || room.groups.size() != 2) {
            return;
        }
        Room.User me = room.getUser(activity.welcome.id);
        Room.Group group1 = room.groups.get(0);
        Room.Group group2 = room.groups.get(1);
        long score1 = 0, score2 = 0;
        Room.Group leftGroup = null;
        Room.Group rightGroup = null;
        // The user's team goes on the left. Unless the user belongs to the second group (or is
        // absent), group1 stays left. score1 always holds the left team's score.
        if (me == null || me.group != group2.id) {//我左边显示
            leftGroup = group1;
            rightGroup = group2;
            // A team with no members shows 0 whatever its stored score, so an empty team never
            // appears to lead.
            if (group1.user_id_list != null && group1.user_id_list.size() != 0) {
                score1 = group1.score;
            }
            if (group2.user_id_list != null && group2.user_id_list.size() != 0) {
                score2 = group2.score;
            }
        } else {
            leftGroup = group2;
            rightGroup = group1;
            if (group2.user_id_list != null && group2.user_id_list.size() != 0) {
                score1 = group2.score;
            }
            if (group1.user_id_list != null && group1.user_id_list.size() != 0) {
                score2 = group1.score;
            }
        }

        // Both arrays are built before any view update, so the bottom and toolbar panels show the
        // same ordering.
        final Room.User[] leftRankUsers = getRankUsers(leftGroup);
        final Room.User[] rightRankUsers = getRankUsers(rightGroup);

        if (activity.hasLandScreen()) {
            updateBottomGroups(score1, score2, leftRankUsers, rightRankUsers, leftGroup, rightGroup, activity.welcome.id);
        }
        updateToolbarGroups(score1, score2, leftRankUsers, rightRankUsers, leftGroup, rightGroup, activity.welcome.id);
    }

    /**
     * Fills the landscape bottom team panels. Tap callbacks capture the rank arrays, so they
     * resolve taps against this refresh's data until the next refresh replaces them.
     */
    private void updateBottomGroups(long score1, long score2, final Room.User[] leftRankUsers, final Room.User[] rightRankUsers, Room.Group group1, Room.Group group2, long myId) {
        headerViewContainer1.setClickCallback(new HeadGridView.OnTileClickListener() {
            @Override
            public void onClicked(int pos) {
                // Grids can have more slots than team members; taps on slots past the array end
                // are ignored.
                if (pos < leftRankUsers.length) {
                    clickGroupUser(leftRankUsers[pos]);
                }
            }
        });
        headerViewContainer2.setClickCallback(new HeadGridView.OnTileClickListener() {
            @Override
            public void onClicked(int pos) {
                if (pos < rightRankUsers.length) {
                    clickGroupUser(rightRankUsers[pos]);
                }
            }
        });
        updateGroupHead(headerViewContainer1, bottomScore1, bottomHeadTargets1, leftRankUsers, myId);
        updateGroupHead(headerViewContainer2, bottomScore2, bottomHeadTargets2, rightRankUsers, myId);
        GlideUtil.loadCircleImage(activity, groupPkHeader1, group1.img, R.drawable.wx_default_icon, 0);
        if (activity.isSchoolInstructor) {
            tvGroupName1.setText(group1.name);
        } else {
            // The left name reads "score name" and the right one "name score", mirroring each
            // other around the centre.
            tvGroupName1.setText(WxUtils.format("%d分 %s", score1, group1.name));
        }

        if (tvGroupSlogan1 != null) {
            tvGroupSlogan1.setText(group1.slogan);
        }
        GlideUtil.loadCircleImage(activity, groupPkHeader2, group2.img, R.drawable.wx_default_icon, 0);
        if (activity.isSchoolInstructor) {
            tvGroupName2.setText(group2.name);
        } else {
            tvGroupName2.setText(WxUtils.format("%s %d分", group2.name, score2));
        }
        if (tvGroupSlogan2 != null) {
            tvGroupSlogan2.setText(group2.slogan);
        }

        // During the closing stages (replay production, red-packet stages, data saving), the
        // in-progress result badges are cleared and winner badges are shown instead. A tie shows
        // neither.
        if (!activity.isCurrentStage("回放制作中") && !activity.isCurrentStage("抢红包准备") && !activity.isCurrentStage("抢红包中")
                && !activity.isCurrentStage("抢红包结果") && !activity.isCurrentStage("数据保存中")) {
            if (score1 > score2) {
                ivPkResult1.setVisibility(View.VISIBLE);
                ivPkResult2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivPkResult1.setVisibility(View.INVISIBLE);
                ivPkResult2.setVisibility(View.VISIBLE);
            } else {
                ivPkResult1.setVisibility(View.INVISIBLE);
                ivPkResult2.setVisibility(View.INVISIBLE);
            }
        } else {
            ivPkResult1.setVisibility(View.INVISIBLE);
            ivPkResult2.setVisibility(View.INVISIBLE);
            if (score1 > score2) {
                ivPkSuccess1.setVisibility(View.VISIBLE);
                ivPkSuccess2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivPkSuccess1.setVisibility(View.INVISIBLE);
                ivPkSuccess2.setVisibility(View.VISIBLE);
            } else {
                ivPkSuccess1.setVisibility(View.INVISIBLE);
                ivPkSuccess2.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fills the fullscreen toolbar team panels. The lead arrows beside the grids follow the score
     * in every stage, while ivLead1 and ivLead2 are hidden during the closing stages listed below.
     */
    private void updateToolbarGroups(long score1, long score2, Room.User[] leftRankUsers, Room.User[] rightRankUsers, Room.Group leftGroup, Room.Group rightGroup, long myId) {
        updateGroupHead(fullHeaderContainer1, null, fullHeadTargets1, leftRankUsers, myId);
        updateGroupHead(fullHeaderContainer2, null, fullHeadTargets2, rightRankUsers, myId);
        // A tie removes both arrows with GONE. A leader shows only its own arrow.
        if (score1 != score2) {
            if (score1 > score2) {
                ivGroupLeadLeft.setVisibility(View.VISIBLE);
                ivGroupLeadRight.setVisibility(View.GONE);
            } else {
                ivGroupLeadRight.setVisibility(View.VISIBLE);
                ivGroupLeadLeft.setVisibility(View.GONE);
            }
        } else {
            ivGroupLeadLeft.setVisibility(View.GONE);
            ivGroupLeadRight.setVisibility(View.GONE);
        }
        GlideUtil.loadCircleImage(activity, ivGroupHeader1, leftGroup.img, R.drawable.wx_default_icon, 0);
        toolbarGroupName1.setText(leftGroup.name);
        toolbarGroupScore1.setText(WxUtils.format("平均得分：%d分", score1));
        GlideUtil.loadCircleImage(activity, ivGroupHeader2, rightGroup.img, R.drawable.wx_default_icon, 0);
        toolbarGroupName2.setText(rightGroup.name);
        toolbarGroupScore2.setText(WxUtils.format("平均得分：%d分", score2));

        if (!activity.isCurrentStage("回放制作中") && !activity.isCurrentStage("抢红包准备") && !activity.isCurrentStage("抢红包中")
                && !activity.isCurrentStage("抢红包结果") && !activity.isCurrentStage("数据保存中")) {
            if (score1 > score2) {
                ivLead1.setVisibility(View.VISIBLE);
                ivLead2.setVisibility(View.INVISIBLE);
            } else if (score1 < score2) {
                ivLead1.setVisibility(View.INVISIBLE);
                ivLead2.setVisibility(View.VISIBLE);
            } else {
                ivLead1.setVisibility(View.INVISIBLE);
                ivLead2.setVisibility(View.INVISIBLE);
            }
        } else {
            ivLead1.setVisibility(View.INVISIBLE);
            ivLead2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills each grid slot from rankUsers. Slots past the array are cleared, along with their
     * score labels. Null entries, left by users missing from the room, are left untouched. A
     * HeadTarget is created once per slot and reused, so its living flag is the one from its first
     * user.
     */
    private void updateGroupHead(HeadGridView headGridView, ScoreView score, HeadTarget[] headTargets, Room.User[] rankUsers, long myId) {
        // The same default icon serves as both placeholder and error image for every head load.
        Drawable holder = activity.getResources().getDrawable(R.drawable.wx_default_icon);
        if (headTargets == null) {
            headTargets = new HeadTarget[headGridView.getSize()];
        }
        for (int pos = 0; pos < headGridView.getSize(); pos++) {
            if (pos >= rankUsers.length) {
                headGridView.setDrawableRes(pos, 0);
                headGridView.setCoverDrawableRes(pos, 0);
                headGridView.hideOverlay(pos);
                if (score != null) {
                    score.setLabel(pos, null, 0);
                }
                continue;
            }
            Room.User user = rankUsers[pos];
            if (user != null) {
                if (headTargets[pos] == null) {
                    headTargets[pos] = new HeadTarget(headGridView, pos, !user.living);
                }
                if (score != null) {
                    // The user's own score label is highlighted; every other label uses colour 0.
                    score.setLabel(pos, user.current_score + "分", user.id == myId ? 0xff00b9ff : 0);
                }
                GlideUtil.loadDrawable(activity, user.head_img, holder, holder, false, GlideUtil.MODE_CENTER_CROP, headTargets[pos]);

                // Ranked users in slots 0-2 get the matching entry from RANKS. Because slots
                // follow rank, slot 1 holds the user with rank_in_group 1.
                if (pos < RANKS.length && user.rank_in_group != -1) {
                    headGridView.setCoverDrawableRes(pos, RANKS[pos]);
                    headGridView.hideOverlay(pos);
                } else {
                    // Outside the top three, the user's own slot gets the "me" cover and overlay.
                    // In big classes other ranked users get a numbered badge showing rank_in_group
                    // + 1, so rank 5 shows "6". Everyone else gets a plain stroke.
                    if (user.id == myId) {
                        headGridView.setCoverDrawableRes(pos, R.drawable.wx_rank_me);
                        headGridView.showOverlay(pos);
                    } else {
                        if (user.rank_in_group != -1 && activity.isBigClass) {
                            Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_rank_else);
                            RankDrawable drawable = new RankDrawable(getResources(), bgBitmap);
                            String text = String.valueOf(user.rank_in_group + 1);
                            drawable.setRank(text);
                            headGridView.setCover(pos, drawable);
                        } else {
                            headGridView.setCoverDrawableRes(pos, R.drawable.wx_fenzu_header_stroke);
                        }
                        headGridView.hideOverlay(pos);
                    }
                }
            }
        }
    }

    /**
     * Shows at most the last 18 users. With 25 users, subList covers indices 7..24. A grid smaller
     * than the list shows only its first getSize entries of that tail.
     */
    private void updateUnGroupHead(HeadGridView headGridView, HeadTarget[] headTargets, List<Room.User> userList, long myId) {
        List<Room.User> subList = userList;
        if (userList.size() > 18) {
            subList = userList.subList(userList.size() - 18, userList.size());
        }
        Drawable holder = activity.getResources().getDrawable(R.drawable.wx_default_icon);
        if (headTargets == null) {
            headTargets = new HeadTarget[headGridView.getSize()];
        }
        for (int pos = 0; pos < headGridView.getSize(); pos++) {
            // Slots without a user are cleared so heads from an earlier, longer list do not
            // linger.
            if (pos >= subList.size()) {
                headGridView.setDrawableRes(pos, 0);
                headGridView.setCoverDrawableRes(pos, 0);
                headGridView.hideOverlay(pos);
                continue;
            }
            Room.User user = subList.get(pos);
            if (headTargets[pos] == null) {
                headTargets[pos] = new HeadTarget(headGridView, pos);
            }
            GlideUtil.loadDrawable(activity, user.head_img, holder, holder, false, GlideUtil.MODE_CENTER_CROP, headTargets[pos]);
            if (user.id == myId) {
                headGridView.setCoverDrawableRes(pos, R.drawable.wx_rank_me);
                headGridView.showOverlay(pos);
            } else {
                headGridView.setCoverDrawableRes(pos, R.drawable.wx_fenzu_header_stroke);
                headGridView.hideOverlay(pos);
            }
        }
    }

    /**
     * 底部状态:课前预习和课程准备中状态
     */
    private void updateUnGroupedInfo(Room room) {
        if (room == null || room.users == null) {
            return;
        }
        int count = 0;
        final List<Room.User> userList = new ArrayList<>();
        for (Room.User u : room.users) {
            if (u.isStudent()) {
                if (u.living) {
                    userList.add(u);
                }
                count++;
            }
        }
        Logger.d("未分组用户：" + userList);
        // The toolbar grid is always refreshed; the bottom grid and join text exist only with the
        // landscape layout.
        updateUnGroupHead(toolbarUngroupHead, toolbarUngroupHeadTargets, userList, activity.welcome.id);
        if (activity.hasLandScreen()) {
            bottomUngroupHead.setClickCallback(new HeadGridView.OnTileClickListener() {
                @Override
                public void onClicked(int pos) {
                    // Slot positions map back through the same tail offset updateUnGroupHead uses.
                    // With 20 present students the offset is 2, so tapping slot 0 opens
                    // userList[2].
                    int index = pos + Math.max(0, userList.size() - 18);
                    if (index < userList.size()) {
                        clickGroupUser(userList.get(index));
                    }
                }
            });
            updateUnGroupHead(bottomUngroupHead, bottomUngroupHeadTargets, userList, activity.welcome.id);
            if (activity.isSchoolInstructor) {
                SimplifySpanBuild spanBuild = new SimplifySpanBuild(activity, userJoinNumView);
                // School instructors see only the joined count, highlighted. Others see
                // "joined/total", with the total taken from count.
                spanBuild.appendNormalText("分组尚未开始，请耐心等待！    ").appendSpecialUnit(new SpecialTextUnit(String.valueOf(userList.size())).setSpecialTextColor(0xff00b9ff)).appendNormalText("人已进入教室");
                userJoinNumView.setText(spanBuild.build());
            } else {
                SimplifySpanBuild spanBuild = new SimplifySpanBuild(activity, userJoinNumView);
                spanBuild.appendNormalText(String.valueOf(userList.size())).appendSpecialUnit(new SpecialTextUnit("/" + count + "人已进入教室").setSpecialTextColor(0xff999999));
                userJoinNumView.setText(spanBuild.build());
            }
        }
    }

    /**
     * The sound plays on every tap; the detail view opens only once room data is present.
     */
    private void clickGroupUser(Room.User user) {
        activity.playSound("07-点击按钮.mp3");
        if (activity.getRoomData() != null) {
            getWxActivity().showUserDetail(user);
        }
    }

    /**
     * Returns one entry per member id. Ranked users sit at their rank_in_group index, and ranks at
     * or past the member count are dropped. A group with no id list yields an empty array.
     */
    private Room.User[] getRankUsers(Room.Group g) {
        if (g.user_id_list != null) {
            Logger.d(TAG, "GroupName = " + g.name + ", user_id_list = " + g.user_id_list);
        } else {
            return new Room.User[0];
        }
        List<Room.User> otherUsers = new ArrayList<>();
        Room.User[] users = new Room.User[g.user_id_list.size()];
        for (int i = 0; i < g.user_id_list.size(); i++) {
            long id = g.user_id_list.get(i);
            // Ids not found in the room leave their slot null unless an unranked user later fills
            // it.
            Room.User u = activity.getRoomData().getUser(id);
            if (u != null) {
                if (u.rank_in_group == -1) {
                    otherUsers.add(u);
                } else if (u.rank_in_group < g.user_id_list.size()) {
                    users[u.rank_in_group] = u;
                }
            }
        }
        // Unranked members fill the free slots, right after the ranked ones when ranks have no gaps.
        int slot = 0;
        // Example: ids [a,b,c,d] with a rank 1, c rank 0, and b, d unranked. First users =
        // [c,a,null,null]; then b fills slot 2 and d fills slot 3.
        for (int j = 0; j < otherUsers.size(); j++) {
            while (slot < users.length && users[slot] != null) {
                slot++;
            }
            if (slot >= users.length) {
                break;
            }
            users[slot++] = otherUsers.get(j);
        }

        Logger.d(TAG, "getRankUsers= " + Arrays.toString(users));
        return users;
    }

    /**
     * Refreshes the tag colour and name, then switches the toolbar and bottom between team and
     * waiting-list views. Like fillData, it does nothing while the fragment is not visible.
     */
    private void changeStage() {
        if (!isVisible()) {
            return;
        }
        updateTagViewColor();
        updateTagViewText(true);
        // Every stage except "课前预习" and "课程准备中" shows the two-team view; those two show the
        // waiting-list grids.
        if (!activity.isCurrentStage("课前预习") && !activity.isCurrentStage("课程准备中")) {//已经分组
            if (activity.isCurrentStage("学员翻牌中") || activity.isCurrentStage("学员翻牌结果") || activity.isCurrentStage("分组结果公示")) {
                changeBottom(true);

                changeToolbar(true);
                updateGroupedInfo(activity.getRoomData());
            } else {
                changeBottom(true);

                changeToolbar(true);
                updateGroupedInfo(activity.getRoomData());
            }
        } else {
            //未分组
            changeBottom(false);
            changeToolbar(false);
            updateUnGroupedInfo(activity.getRoomData());
        }
    }

    /**
     * tvMyGroupScore stands in for the whole toolbar team view set. When it is missing, nothing
     * here is touched.
     */
    private void changeToolbar(boolean isGrouped) {
        if (tvMyGroupScore == null) {
            return;
        }
        // Grouped: both team grids, the VS mark and the personal and team labels are shown, and
        // the waiting-list grid is removed.
        if (isGrouped) {
            ivGroupVS.setVisibility(View.VISIBLE);
            fullHeaderContainer1.setVisibility(View.VISIBLE);
            fullHeaderContainer2.setVisibility(View.VISIBLE);
            toolbarUngroupHead.setVisibility(View.GONE);
            tvMyGroupScore.setVisibility(View.VISIBLE);
            tvMyGroupName.setVisibility(View.VISIBLE);
            ivMyHeader.setVisibility(View.VISIBLE);
            ivGroupHeader1.setVisibility(View.VISIBLE);
            toolbarGroupName1.setVisibility(View.VISIBLE);
            toolbarGroupScore1.setVisibility(View.VISIBLE);
            ivGroupHeader2.setVisibility(View.VISIBLE);
            toolbarGroupName2.setVisibility(View.VISIBLE);
            toolbarGroupScore2.setVisibility(View.VISIBLE);
        } else {
            // Ungrouped: the labels become INVISIBLE, keeping their space, while the team grids,
            // VS mark and lead arrows are removed with GONE.
            ivGroupVS.setVisibility(View.GONE);
            ivGroupLeadLeft.setVisibility(View.GONE);
            ivGroupLeadRight.setVisibility(View.GONE);
            fullHeaderContainer1.setVisibility(View.GONE);
            fullHeaderContainer2.setVisibility(View.GONE);
            toolbarUngroupHead.setVisibility(View.VISIBLE);
            tvMyGroupScore.setVisibility(View.INVISIBLE);
            tvMyGroupName.setVisibility(View.INVISIBLE);
            ivMyHeader.setVisibility(View.INVISIBLE);
            ivGroupHeader1.setVisibility(View.INVISIBLE);
            toolbarGroupName1.setVisibility(View.INVISIBLE);
            toolbarGroupScore1.setVisibility(View.INVISIBLE);
            ivGroupHeader2.setVisibility(View.INVISIBLE);
            toolbarGroupName2.setVisibility(View.INVISIBLE);
            toolbarGroupScore2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the landscape bottom has these two panels, so without it nothing changes.
     */
    private void changeBottom(boolean isGrouped) {
        if (!activity.hasLandScreen()) {
            return;
        }
        if (isGrouped) {
            userGroupLayout.setVisibility(View.GONE);
            groupStartLayout.setVisibility(View.VISIBLE);
        } else {
            userGroupLayout.setVisibility(View.VISIBLE);
            groupStartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one tint per stage family and applies it to each tag that exists. Stages not matched
     * by any branch share the final default tint.
     */
    private void updateTagViewColor() {
        ColorStateList stateList = null;
        if (activity.isCurrentStage("课前预习") || activity.isCurrentStage("课程准备中")) {
            stateList = ColorStateList.valueOf(0xff00b9ff);
        } else if (activity.isCurrentStage("视频授课") || activity.isCurrentStage("抢红包中")) {
            stateList = ColorStateList.valueOf(0xfffe555c);
        } else if (activity.isCurrentStage("布置作业") || activity.isCurrentStage("暂停")) {
            stateList = ColorStateList.valueOf(0xff00d1a4);
        } else if (activity.isCurrentStage("回放制作中")) {
            stateList = ColorStateList.valueOf(0xffcccccc);
        } else {
            stateList = ColorStateList.valueOf(0xfffeaf5f);
        }
        if (tagView != null) {
            ViewCompat.setBackgroundTintList(tagView, stateList);
        }
        if (tagFull != null) {
            ViewCompat.setBackgroundTintList(tagFull, stateList);
        }
        if (tagSimple != null) {
            ViewCompat.setBackgroundTintList(tagSimple, stateList);
        }
    }

    /**
     * Writes the stage name into each visible tag. It returns when no tag is shown, when there is
     * no video, when changed is true, or on TV for non-school users. Otherwise, during "视频授课" with
     * a non-zero class time, it appends the elapsed time and the estimated time left.
     */
    private void updateTagViewText(boolean changed) {
        Schedule.Stage stage = activity.getCurrentStage();
        if (stage != null) {
            boolean needTagTextView = tagView != null && tagView.isShown();
            boolean needTagTextFull = tagFull != null && tagFull.isShown();
            boolean needTagTextSimple = tagSimple != null && tagSimple.isShown();
            // Tags that are not shown are skipped, so hidden tags keep stale text until they are
            // visible on a later tick.
            if (!needTagTextView && !needTagTextFull && !needTagTextSimple) {
                return;
            }
            if (needTagTextView) {
                tagView.setText(stage.display_name);
            }

            if (needTagTextFull) {
                tagFull.setText(stage.display_name);
            }

            if (needTagTextSimple) {
                tagSimple.setText(stage.display_name);
            }

            if (!activity.hasVideo) {
                return;
            }

            if (changed || (activity.isOtt && !activity.isSchoolInstructor)) {
                return;
            }
            String classTimeText = null;
            String leftTimeText = null;
            long classTime = getWxActivity().getClassTime();
            if (classTime != 0 && activity.isCurrentStage("视频授课")) {
                // getClassTime is in milliseconds and is converted to whole seconds for
                // makeTimeString.
                classTimeText = WxUtils.makeTimeString((int) (classTime / 1000));
                long leftTime = getWxActivity().getLeftTime() / 1000;
                // Under a minute the time left is shown in seconds. Above that it is whole
                // minutes, rounded down, so 150 seconds shows "2分".
                if (leftTime < 60) {
                    leftTimeText = WxUtils.format("预计剩余：%d秒", leftTime);
                } else {
                    leftTimeText = WxUtils.format("预计剩余：%d分", leftTime / 60);
                }
            }

            if (needTagTextView) {
                if (classTimeText != null) {
                    // The elapsed time is appended directly after the stage name set above, with
                    // no separator.
                    tagView.append(classTimeText);
                }
                if (leftTimeText != null) {
                    // The school header puts the time left in full-width parentheses followed by
                    // the network speed label. The other header uses a space and no speed.
                    if (activity.isSchoolInstructor) {
                        tagView.append("（");
                        tagView.append(leftTimeText);
                        tagView.append("）");

                        if (!TextUtils.isEmpty(currentNetSpeedText)) {
                            tagView.append(currentNetSpeedText);
                        }
                    } else {
                        tagView.append(" ");
                        tagView.append(leftTimeText);
                    }
                }
            }
            // Full and simple tags put the time left on a second line.
            if (needTagTextFull) {
                if (classTimeText != null) {
                    tagFull.append(classTimeText);
                }
                if (leftTimeText != null) {
                    tagFull.append("\n" + leftTimeText);
                }
            }
            if (needTagTextSimple) {
                if (classTimeText != null) {
                    tagSimple.append(classTimeText);
                }
                if (leftTimeText != null) {
                    tagSimple.append("\n" + leftTimeText);
                }
            }
        }
    }

    /**
     * Dispatches on the activity's current mode. Any mode other than portrait or fullscreen gets
     * the landscape layout.
     */
    private void changeLayout(boolean isTablet) {
        if (activity != null) {
            if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {//竖屏
                showPortLayout();
            } else if (activity.getScreenMode() == WangXiaoActivity.MODE_FULLSCREEN) {//全屏
                showFullLayout();
            } else {//横屏
                showLandLayout();
            }
        }
    }

    /**
     * Hides the simple title, the bullet button and the landscape header and bottom. It then
     * anchors the simple control bar to the portrait control area before showing the bars.
     */
    private void showPortLayout() {
        titleSimple.setVisibility(View.INVISIBLE);
        danmuBtnSimple.setVisibility(View.INVISIBLE);
        if (activity.hasLandScreen()) {
            topLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) controlBarSimple.getLayoutParams();
        layoutParams.bottomToBottom = R.id.control_layout_port;
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        controlBarSimple.setLayoutParams(layoutParams);

        showControlBar();
        // Runs after showControlBar so the lock button ends up hidden in this mode.
        showLockView(false);
    }

    /**
     * Fullscreen keeps the simple title and bullet button visible but hides the landscape panels.
     * showControlBar then shows the full bars, which bring their own lock button.
     */
    private void showFullLayout() {
        titleSimple.setVisibility(View.VISIBLE);
        danmuBtnSimple.setVisibility(View.VISIBLE);
        if (activity.hasLandScreen()) {
            topLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
        }
        showControlBar();
    }

    /**
     * Re-anchors the simple control bar to the landscape control area on all three sides, then
     * shows the landscape panels when they exist.
     */
    private void showLandLayout() {
        titleSimple.setVisibility(View.VISIBLE);
        danmuBtnSimple.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) controlBarSimple.getLayoutParams();
        layoutParams.bottomToBottom = R.id.control_layout_land;
        layoutParams.leftToLeft = R.id.control_layout_land;
        layoutParams.rightToRight = R.id.control_layout_land;
        controlBarSimple.setLayoutParams(layoutParams);
        if (activity.hasLandScreen()) {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
        showControlBar();
        showLockView(false);
    }

    /**
     * Debounced so a double tap does not deliver two back presses to the activity.
     */
    private void backPressed() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        activity.onBackPressed();
    }

    /**
     * Opens a dialog with instructions for signing in from a desktop browser. Its action button
     * closes the dialog and starts the scanner, and a non-empty scan result goes to requestPC; an
     * empty result is dropped.
     */
    private void goToPC() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        JalrorixNiceDialog.init().setLayoutId(R.layout.layout_wx_scan_dialog).setConvertListener(new ViewConvertListener() {
            @Override
            protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                TextView contentTv = holder.getView(R.id.content);
                contentTv.setText(new Spanny("打开")
                        .append("谷歌chrome浏览器", new ForegroundColorSpan(0xff00b9ff))
                        .append("输入以下网址扫码登录\n")
                        .append("https://i.classroom.example", new ForegroundColorSpan(0xfffe555c)));
                View btn1 = holder.getView(R.id.btn1);
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismissAllowingStateLoss avoids a crash if the state has already been
                        // saved when the button is tapped.
                        dialog.dismissAllowingStateLoss();
                        activity.onStartScanner(new AbsFunctionActivity.ScannerCallback() {
                            @Override
                            public void onScannerResult(String result, String ex) {
                                if (!TextUtils.isEmpty(result)) {
                                    getWxActivity().requestPC(result);
                                }
                            }
                        });
                    }
                });
                View close = holder.getView(R.id.dialog_close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
            }
        }).setOutCancel(true).setWidth(300).setAnimStyle(R.style.DialogEnterExitAnimation).show(activity.getSupportFragmentManager());
    }

    /**
     * The dialog and its listeners are built only on the first call; later calls just show it
     * again. Each inner action checks viewClick, so any tap within a second of opening the dialog
     * is ignored, since this method has just set the flag.
     */
    private void showMoreAction() {
        if (viewClick) {
            return;
        }
        viewClick = true;
        handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
        if (dialog == null) {
            FrameLayout view = (FrameLayout) (activity.getWindow().getDecorView());
            View alertView = getLayoutInflater().inflate(R.layout.wx_more_action_alert, view, false);

            dialog = new AlertDialog.Builder(activity, R.style.common_corner_dialog).create();
            dialog.setView(alertView);
            dialog.setCancelable(true);
            dialog.show();
            alertView.findViewById(R.id.wx_alert_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            View detect = alertView.findViewById(R.id.wx_alert_detect);
            detect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    if (activity == null) {
                        return;
                    }
                    // The camera is stopped before starting DetectionActivity; the dialog is then
                    // dismissed and the debounce re-armed.
                    getWxActivity().stopCamera();
                    Intent intent = new Intent(activity, DetectionActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                }
            });
            alertView.findViewById(R.id.wx_alert_kefu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    activity.connectKeFu();
                    dialog.dismiss();
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                }
            });
            alertView.findViewById(R.id.wx_alert_change).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewClick) {
                        return;
                    }
                    getWxActivity().changeLine();
                    dialog.dismiss();
                    viewClick = true;
                    handler.sendEmptyMessageDelayed(MSG_VIEW_CLICK, 1000);
                }
            });
        } else {
            dialog.show();
        }
    }

    /**
     * A join can change the header attendance, the waiting list and the team panels, so all three
     * are refreshed from the same room snapshot.
     */
    @Override
    public void onUserJoin(NewEnterEvent event) {
        Room room = activity.getRoomData();
        updateTopLayout(room);
        updateUnGroupedInfo(room);
        updateGroupedInfo(room);
    }

    /**
     * Mirrors onUserJoin for a departure, refreshing the same three areas.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        Room room = activity.getRoomData();
        updateTopLayout(room);
        updateUnGroupedInfo(room);
        updateGroupedInfo(room);
    }

    /**
     * Flower counts are shown only in the landscape header, so only that area is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveFlower(ReceiveFlowerEvent event) {
        //刷新鲜花值
        updateTopLayout(activity.getRoomData());
    }

    /**
     * Keeps the control bar's emoji action in step with the input. The null check covers the case
     * without IM, where the action is never looked up.
     */
    @Override
    public void setInputEnable(boolean enable) {
        super.setInputEnable(enable);
        if (emojiImg != null) {
            emojiImg.setEnabled(enable);
        }
    }

    /**
     * Hides the small QR code and, by clearing isShowQrCode, stops showControlBar from showing the
     * large one for the rest of this fragment's life.
     */
    public void hideQrCode() {
        isShowQrCode = false;
        tvQrCodeLabel.setVisibility(View.GONE);
        ivQrCode.setVisibility(View.GONE);
    }

    /**
     * These accessors return individual controls from the full and simple bars. Each returns null
     * if called before findView has run.
     */
    public View getFullVideoCutView() {
        return videoCutFull;
    }

    public View getFullBulletView() {
        return danmuBtnFull;
    }

    public ImageView getPortScreenChangeImg() {
        return simpleScreenChangeImg;
    }

    public View getSimpleBackButton(){
        return backSimple;
    }

    public View getFullBackButton() {
        return backFull;
    }

    public View getChatInput() {
        return chatInput;
    }

    /**
     * Returns the same view as getPortScreenChangeImg: the simple bar's screen-change button.
     */
    public View getLandFullScreenView() {
        return simpleScreenChangeImg;
    }

    public View getSimpleControlBar() {
        return controlBarSimple;
    }

    public View getSimpleVideoCutView() {
        return videoCutSimple;
    }
}
