/*
 * Runs the screen that puts the current user into one of the room's two groups, and then shows who
 * has joined each group. The two face-down cards are shuffled, and the user taps one, which asks
 * the activity to choose a group. If the room data already names the user's group, the tapped card
 * flips to show it at once. Otherwise the flip waits for the user's own AsignGroupEvent. After the
 * flipped card moves to the centre, a delayed handler message opens the detail panel, which each
 * later join event refreshes. Stage events and timer ticks can start these steps without a tap,
 * and a set of boolean flags keeps each step from running twice.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valletix.wangxiao_base.HeadGridView;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.AsignGroupEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.AnimUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.HeadTarget;
import com.jalrorix.wangxiao.view.JumpingBeans;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses the activity, handler and delayHandle inherited from BaseFragment; every UI field is null
 * until onViewCreated runs, and the detail-panel fields stay null until the stub is inflated.
 */
public class FenZuFragment extends BaseFragment {

    /**
     * The inflated root; the detail panel's slide transition uses it as the scene root.
     */
    private ViewGroup rootView;
    private TextView countTime;

    /**
     * Inflated at most once, in showGroupDetail; updateGroupDetail uses groupDetailView being null
     * to tell that the panel does not exist yet.
     */
    private ViewStub groupDetailStub;
    private View resultLayout;
    private View groupDetailView;
    /**
     * cardFront1 and cardFront2 are the tappable card backs; cardLayout1 and cardLayout2 are the
     * group faces that the flips reveal in their place.
     */
    private View cardFront1, cardFront2;
    private View cardResultBg;
    private ViewGroup cardLayout1, cardLayout2;
    private ImageView cardLayout1Img, cardLayout2Img;
    private LabelView cardLayout1Text, cardLayout2Text;
    private JumpingBeans jumpingTvQry;
    /**
     * Time in milliseconds of the last join sound; it starts at 0, so the first join event always
     * plays the sound.
     */
    private long lastJoinSoundTime;
    private TextView groupLoadingText;
    private View groupTipsView;
    private ImageView cardResultFlash;
    private HeadGridView leftGroupView, rightGroupView;
    /**
     * Sized to 10 or 9 in showGroupDetail, with one lazily created target per grid tile that is
     * reused on every refresh.
     */
    private HeadTarget[] leftHeadTargets, rightHeadTargets;
    private ScrollView leftScrollView, rightScrollView;
    private TextView leftGroupInfoView, rightGroupInfoView;
    private ImageView leftGroupImgView, rightGroupImgView;
    private LabelView leftGroupTitleView, rightGroupTitleView;
    private LabelView leftGroupSloganView, rightGroupSloganView;
    private LabelView leftGroupNumView, rightGroupNumView;

    /**
     * The card the user tapped; it stays null until the first tap, and once it is set clickCard
     * ignores every later tap.
     */
    private View userClickedView;
    /**
     * Set when a card is tapped before the user's group is known; the user's own join event clears
     * it and starts the reveal.
     */
    private boolean delayShowAnim;
    /**
     * True from the start of the opening flips until the shuffle animation ends; clickCard ignores
     * taps while it is set.
     */
    private boolean isWashAnim;
    /**
     * Makes showGroupDetail run its body only once; it also stops the stage handler from picking a
     * card after the panel is up.
     */
    private boolean isGroupResultShow;
    private TextView groupDetailBtn;
    /**
     * Users already drawn on each side, in the order first seen; the contains() check in
     * updateGroupDetail keeps each user out of a list a second time across repeated refreshes.
     */
    private List<Room.User> leftGroupUsers = new ArrayList<>();
    private List<Room.User> rightGroupUsers = new ArrayList<>();
    /**
     * Each flag is set by its own flip's end callback; reorderAnim goes ahead only when both are
     * true, so the shuffle starts after the later flip ends.
     */
    private boolean card1AnimEnd;
    private boolean card2AnimEnd;
    /**
     * Sent with a delay by moveCard and handled in handleMessage; onDestroy removes any pending
     * copy.
     */
    private static final int MSG_GROUP_DETAIL = 101;
    /**
     * The users drawn in each grid, where tile i shows element i; in a big class this is a view
     * over the last 10 entries of the full list.
     */
    private List<Room.User> left_show_users;
    private List<Room.User> right_show_users;

    public static FenZuFragment newInstance() {
        return new FenZuFragment();
    }

    /**
     * The delayed message from moveCard opens the panel without loading text; every other message
     * goes to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_GROUP_DETAIL) {
            showGroupDetail(false);
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Removing the pending message before teardown keeps showGroupDetail from running after
        // the fragment is destroyed.
        handler.removeMessages(MSG_GROUP_DETAIL);
        super.onDestroy();
        // The jumping text exists only if the panel was first inflated in loading mode.
        if (jumpingTvQry != null) {
            jumpingTvQry.stopJumping();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event) {
    }

    /**
     * Both branches are safe to repeat: the first checks for an earlier tap and for an open panel,
     * and showGroupDetail returns early after its first run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        if(activity.isCurrentStage("学员翻牌结果") ) {
            if (userClickedView == null && !isGroupResultShow) {
                // With no tap yet, the first card is picked for the user, which follows the same
                // path as a real tap.
                clickCard(cardFront1);
            }
        }else if (activity.isCurrentStage("分组结果公示")){
            showGroupDetail(false);
        }
    }

    /**
     * Ticks that arrive before the view is created are dropped; stages other than the three named
     * ones leave the label unchanged.
     */
    @Override
    public void onStageTimeTick(Schedule.Stage stage, int remaining) {
        if (countTime == null) {
            return;
        }
        if (stage.name.equals("学员翻牌中")) {
            // The literal "ICON" text carries the activity's image span, and the bold remaining
            // time follows it.
            Spanny sp = new Spanny("ICON", getWxActivity().centerImageSpan).append(WxUtils.makeTimeString(remaining), new StyleSpan(Typeface.BOLD));
            countTime.setText(sp);
        }else if(stage.name.equals("学员翻牌结果")){
            countTime.setText("等待其他学员翻牌");
        }else if(stage.name.equals("分组结果公示")){
            Spanny sp = new Spanny("ICON", getWxActivity().centerImageSpan).append(WxUtils.makeTimeString(remaining),new StyleSpan(Typeface.BOLD)).append(" 后上课");
            countTime.setText(sp);
        }
    }

    /**
     * 获取分组信息，收到消息表示已有人进入小组
     *
     * @param event 分组事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetGroupInfo(AsignGroupEvent event) {
        Logger.d("分组：groupId = " + event.getGroup_id() + ", userId = " + event.getUser_id());
        // The activity's throttled player only sounds during 中断答题中, so the join sound is
        // throttled here: at most one every 500 ms when many students join at once.
        long now = System.currentTimeMillis();
        if (now - lastJoinSoundTime >= 500) {
            lastJoinSoundTime = now;
            activity.playSound("02分组-学员进入战队.mp3");
        }

        // Runs on every join so the open panel stays current; it does nothing until the panel has
        // been inflated.
        updateGroupDetail();

        // Only the user's own join finishes a tap made before the group was known; clearing
        // delayShowAnim first keeps a repeated event from starting the reveal twice.
        if (activity.welcome.id == event.getUser_id() && delayShowAnim && userClickedView != null) { //收到自己加入小组的信息
            delayShowAnim = false;
            Room.Group group = getMyGroup();
            animChooseGroup(group);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here; the fragment container adds the returned view itself.
        return inflater.inflate(R.layout.fragment_wx_fen_zu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = (ViewGroup) view;
        // initStage uses the card views, so initView has to run first.
        initView(view);
        initStage();
    }

    private void initView(View view) {
        ImageView bgView = view.findViewById(R.id.bg);
        // Although it is named minSize, the value starts from the larger screen side and is
        // halved; on a 1920×1080 screen it becomes 960, so the background is decoded at 960×720
        // and is not kept in the disk cache.
        int minSize = Math.max(activity.screenWidth, activity.screenHeight);
        minSize = (int) (0.5f * minSize);
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(minSize, (int) (minSize * 0.75f)).dontAnimate();
        Glide.with(activity).load(R.drawable.wx_interupt_bg).apply(options).into(bgView);

       // The decorative star, light and platform images are shown and loaded only outside OTT
       // mode.
       if(!activity.isOtt){
           ImageView starView = view.findViewById(R.id.card_star);
           ImageView lightView = view.findViewById(R.id.card_light);
           ImageView platformView = view.findViewById(R.id.card_platform);
           starView.setVisibility(View.VISIBLE);
           lightView.setVisibility(View.VISIBLE);
           platformView.setVisibility(View.VISIBLE);

           Glide.with(activity).load(R.drawable.wx_fenzu_group_star).into(starView);
           Glide.with(activity).load(R.drawable.wx_fenzu_card_light).into(lightView);
           Glide.with(activity).load(R.drawable.wx_fenzu_card_platform).into(platformView);
       }

        countTime = view.findViewById(R.id.timer_text);
        groupTipsView = view.findViewById(R.id.group_tips);
        cardFront1 = view.findViewById(R.id.front1);
        cardFront2 = view.findViewById(R.id.front2);
        cardResultBg = view.findViewById(R.id.card_bg);
        cardResultFlash = view.findViewById(R.id.card_flash);
        cardLayout1 = view.findViewById(R.id.group_card1);
        cardLayout1Img = view.findViewById(R.id.group_card1_img);
        cardLayout1Text = view.findViewById(R.id.group_card1_text);
        cardLayout2 = view.findViewById(R.id.group_card2);
        cardLayout2Img = view.findViewById(R.id.group_card2_img);
        cardLayout2Text = view.findViewById(R.id.group_card2_text);
        groupDetailBtn = view.findViewById(R.id.group_detail_btn);
        groupDetailStub = view.findViewById(R.id.group_detail_stub);
        // Both card backs share clickCard, which tells them apart by the view it is given.
        cardFront1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCard(view);
            }
        });
        cardFront2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCard(view);
            }
        });
        groupDetailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupDetail(false);
            }
        });

        // Taps that land on the background rather than on a clickable child toggle the activity's
        // control bar.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControlBar();
            }
        });
    }

    /**
     * Picks the opening state from the room data: an instructor gets the detail panel in loading
     * mode, a user who already has a group gets that group's card, and anyone else gets the
     * shuffle.
     */
    private void initStage() {
        Room room = activity.getRoomData();
        if (room != null) {
            if(!activity.isOtt){
                // Both card faces get the first two groups before any flip, so the shuffle shows
                // real group art.
                updateGroup1Info(room.groups.get(0));
                updateGroup2Info(room.groups.get(1));
            }

            Room.User user = room.getUser(activity.welcome.id);
            // Instructors skip the cards entirely, and passing true makes the panel show the
            // waiting text.
            if (user != null && user.isInstructor()) { //辅导老师
                showGroupDetail(true);
                return;
            }
        }
        // When the room data is null, getMyGroup also returns null, so the code falls through to
        // the shuffle.
        Room.Group group = getMyGroup();
        if (group != null) {
            showFenzuResult(group);
        } else {
            //OTT模式不展示洗牌动画
            if(!activity.isOtt) {
                // Set before the flips start, so that clickCard ignores taps during both the flips
                // and the shuffle.
                isWashAnim = true;
                // The two flips run at the same time; each end callback marks its own flag and
                // calls reorderAnim, which waits until both flags are set.
                AnimUtil.flip(cardFront1, cardLayout1, 500, 0, true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        card1AnimEnd = true;
                        reorderAnim();
                    }
                });
                AnimUtil.flip(cardFront2, cardLayout2, 500, 0, true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        card2AnimEnd = true;
                        reorderAnim();
                    }
                });
            }
        }
    }

    /**
     * Shuffles the two card backs once both opening flips have finished.
     */
    private void reorderAnim() {
        if (!card1AnimEnd || !card2AnimEnd) {
            return;
        }
        // This runs from an animation callback, so the activity may be gone by then.
        if (activity == null) {
            return;
        }
        activity.playSound("02分组-洗牌.mp3",3);
        AnimUtil.reorder(cardFront1, cardFront2, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing this flag is the only thing that lets clickCard act on taps again.
                isWashAnim = false;
            }
        });
    }

    /**
     * Shows the group's image cropped to a circle on the first card face, with the default icon as
     * both placeholder and error image, and caches the fetched source data on disk.
     */
    private void updateGroup1Info(Room.Group group) {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop().dontAnimate();
        Glide.with(activity).load(group.img).apply(options).into(cardLayout1Img);
        cardLayout1Text.setText(group.name);
    }

    /**
     * Does the same for the second card face; animChooseGroup picks between the two by which card
     * was tapped.
     */
    private void updateGroup2Info(Room.Group group) {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop().dontAnimate();
        Glide.with(activity).load(group.img).apply(options).into(cardLayout2Img);
        cardLayout2Text.setText(group.name);
    }

    /**
     * The loading flag matters only on the call that first inflates the panel, because the loading
     * text is set only then.
     */
    private void showGroupDetail(boolean loading) {
        if (activity == null) {
            return;
        }
        // A one-shot guard: the delayed message, stage events and button taps can each reach this
        // method, but only the first call gets through.
        if (isGroupResultShow) {
            return;
        }
        isGroupResultShow = true;
        activity.playSound("07-点击按钮.mp3");
        // Hides the card screen so that only the panel remains.
        groupTipsView.setVisibility(View.GONE);
        groupDetailBtn.setVisibility(View.GONE);
        cardResultFlash.setVisibility(View.GONE);
        cardLayout1.setVisibility(View.GONE);
        cardLayout2.setVisibility(View.GONE);
        if (groupDetailStub != null) {
            // Inflates the panel and looks up its views once; later calls reuse groupDetailView.
            if (groupDetailView == null) {
                groupDetailView = groupDetailStub.inflate();
                resultLayout = groupDetailView.findViewById(R.id.wx_fenzu_rl_result);
                groupLoadingText = groupDetailView.findViewById(R.id.fenzu_loading);
                leftGroupView = groupDetailView.findViewById(R.id.group_users1);
                leftScrollView = groupDetailView.findViewById(R.id.group_scroll1);
                leftGroupInfoView = groupDetailView.findViewById(R.id.group_info1);
                leftGroupImgView = groupDetailView.findViewById(R.id.group_header1);
                leftGroupTitleView = groupDetailView.findViewById(R.id.group_name1);
                leftGroupSloganView = groupDetailView.findViewById(R.id.group_slogan1);
                leftGroupNumView = groupDetailView.findViewById(R.id.group_num1);
                rightGroupView = groupDetailView.findViewById(R.id.group_users2);
                rightScrollView = groupDetailView.findViewById(R.id.group_scroll2);
                rightGroupInfoView = groupDetailView.findViewById(R.id.group_info2);
                rightGroupImgView = groupDetailView.findViewById(R.id.group_header2);
                rightGroupTitleView = groupDetailView.findViewById(R.id.group_name2);
                rightGroupSloganView = groupDetailView.findViewById(R.id.group_slogan2);
                rightGroupNumView = groupDetailView.findViewById(R.id.group_num2);

                // In a big class the grids are set to 10 tiles; in a small class the grid keeps
                // the size from its layout, which updateGroupDetail reads through getSize.
                if(activity.isBigClass){//大班课一组最多展示10个人的用户信息
                    leftGroupView.setSize(10);
                    rightGroupView.setSize(10);
                    leftHeadTargets = new HeadTarget[10];
                    rightHeadTargets = new HeadTarget[10];
                }else{//小班课一组最多展示9个人的用户信息
                    leftHeadTargets = new HeadTarget[9];
                    rightHeadTargets = new HeadTarget[9];
                }

                // The tile index maps into left_show_users, and the size check ignores taps on
                // empty tiles; 0 tells clickGroupUser that the tap came from the left side.
                leftGroupView.setClickCallback(new HeadGridView.OnTileClickListener() {
                    @Override
                    public void onClicked(int index) {
                        if (left_show_users.size() > index) {
                            Room.User user = left_show_users.get(index);
                            clickGroupUser(user, 0);
                        }
                    }
                });
                rightGroupView.setClickCallback(new HeadGridView.OnTileClickListener() {
                    @Override
                    public void onClicked(int index) {
                        if (right_show_users.size() > index) {
                            Room.User user = right_show_users.get(index);
                            clickGroupUser(user, 1);
                        }
                    }
                });

                if(loading){
                    groupLoadingText.setText("学员正在分组中，请等待...");
                    // Indices 11 to 14 cover the three trailing dots of the 14-character text, so
                    // only the dots bounce, as a wave over a one-second loop.
                    jumpingTvQry = JumpingBeans.with(groupLoadingText)
                            .makeTextJump(11, 14)
                            .setIsWave(true)
                            .setLoopDuration(1000)
                            .build();
                    groupLoadingText.setVisibility(View.VISIBLE);
                }else{
                    groupLoadingText.setVisibility(View.GONE);
                }
            }
            //某些型号的手机比较卡，就不显示动画了
            if (!activity.isOldDevice()) {
                // beginDelayedTransition has to come before the visibility change so that the
                // panel slides in from the top.
                TransitionSet set = new TransitionSet();
                Transition slide = new Slide(Gravity.TOP).addTarget(groupDetailView);
                set.addTransition(slide);
                TransitionManager.beginDelayedTransition(rootView, set);
            }
            groupDetailView.setVisibility(View.VISIBLE);
            // Fills the panel with the current room data right away instead of waiting for the
            // next join event.
            updateGroupDetail();
        }
        //OTT模式不展示引导信息
        if(!activity.isOtt) {
            // Any guide already shown is hidden, and the group-result guide is pointed at the left
            // grid two seconds later; exceptions from the guide are caught and printed so they do
            // not crash the screen.
            GuideHelper.hideGuide();
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onFinish() {
                    try {
                        GuideHelper.showSpecialWxGuide(activity, leftGroupView, GuideInfo.GROUP_RESULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onTick(Long time) {}
            });
        }
    }

    /**
     * Works incrementally: only users not yet in a side's list are added to its grid and info
     * text, while the counters and group headers are rewritten on every call.
     */
    private void updateGroupDetail() {
        if (groupDetailView == null) {
            return;
        }
        Logger.d("updateGroupDetail");

        Room room = activity.getRoomData();
        if (room == null) {
            return;
        }
        List<Room.Group> groups = room.groups;
        if(groups == null || groups.isEmpty()){
            return;
        }

        // From here on, g1 is drawn on the left and g2 on the right.
        Room.Group g1 = groups.get(0);
        Room.Group g2 = groups.get(1);
        if (g1.user_id_list == null || g2.user_id_list == null) {
            return;
        }

        Room.User user = room.getUser(activity.welcome.id);
        // The current user's own group is always shown on the left, so the two groups are swapped
        // when the user belongs to the second one; clickGroupUser maps the shown side back to the
        // room's group order.
        if (user != null && user.group == g2.id) {
            Room.Group tmp = g1;
            g1 = g2;
            g2 = tmp;
        }

        Drawable placeholder = activity.getResources().getDrawable(R.drawable.wx_default_icon);
        if(activity.isBigClass){//大班课最多只展示最近加入的10个用户
            // In a big class every new user is appended to the text log, but only the 10 most
            // recent are drawn; with 13 users the subList covers positions 3 to 12, so tile 0
            // shows the fourth user to join.
            for (int i = 0; i < g1.user_id_list.size(); i++) {
                Long userId = g1.user_id_list.get(i);
                Room.User u = room.getUser(userId);
                if (u != null && !leftGroupUsers.contains(u)) {
                    leftGroupUsers.add(u);
                    leftGroupInfoView.append(formatUserInfo(u));
                    scrollToBottom(leftScrollView);
                }
            }
            for(int i = 0; i < g2.user_id_list.size(); i++) {
                Long userId = g2.user_id_list.get(i);
                Room.User u = room.getUser(userId);
                if (u != null && !rightGroupUsers.contains(u)) {
                    rightGroupUsers.add(u);
                    rightGroupInfoView.append(formatUserInfo(u));
                    scrollToBottom(rightScrollView);
                }
            }
            if(leftGroupUsers.size() > 10){
                left_show_users = leftGroupUsers.subList(leftGroupUsers.size() - 10, leftGroupUsers.size());
            }else{
                left_show_users = leftGroupUsers;
            }
            for(int i = 0; i < left_show_users.size(); i++){
                showLeftUser(leftGroupView, i, left_show_users.get(i), placeholder);
            }
            if(rightGroupUsers.size() > 10){
                right_show_users = rightGroupUsers.subList(rightGroupUsers.size() - 10, rightGroupUsers.size());
            }else{
                right_show_users = rightGroupUsers;
            }
            for(int i = 0; i < right_show_users.size(); i++){
                showRightUser(rightGroupView, i, right_show_users.get(i), placeholder);
            }
            // The big-class counter shows only the number that joined, because the grid does not
            // hold everyone.
            leftGroupNumView.setText(WxUtils.format("%d人已加入队伍",g1.user_id_list.size()));
            rightGroupNumView.setText(WxUtils.format("%d人已加入队伍",g2.user_id_list.size()));
        }else{//小班课
            // In a small class a user is drawn at the tile matching their position in the group's
            // id list, and users drawn on earlier calls are skipped.
            for(int i = 0; i < g1.user_id_list.size(); i++) {
                Long userId = g1.user_id_list.get(i);
                Room.User u = room.getUser(userId);
                if (u != null && !leftGroupUsers.contains(u)) {
                    leftGroupUsers.add(u);
                    showLeftUser(leftGroupView, i, u, placeholder);
                    leftGroupInfoView.append(formatUserInfo(u));
                    scrollToBottom(leftScrollView);
                }
            }
            left_show_users = leftGroupUsers;
            for(int i = 0; i < g2.user_id_list.size(); i++) {
                Long userId = g2.user_id_list.get(i);
                Room.User u = room.getUser(userId);
                if (u != null && !rightGroupUsers.contains(u)) {
                    rightGroupUsers.add(u);
                    showRightUser(rightGroupView, i, u, placeholder);
                    rightGroupInfoView.append(formatUserInfo(u));
                    scrollToBottom(rightScrollView);
                }
            }
            right_show_users = rightGroupUsers;

            // Shows joined over capacity, for example "4/9…" when four users are in a nine-tile
            // grid.
            leftGroupNumView.setText(WxUtils.format("%d/%d已加入队伍", g1.user_id_list.size(), leftGroupView.getSize()));
            rightGroupNumView.setText(WxUtils.format("%d/%d已加入队伍", g2.user_id_list.size(), rightGroupView.getSize()));
        }
        // Headers are set after any swap, so the left header always matches the left list.
        Glide.with(activity).load(g1.img).into(leftGroupImgView);
        leftGroupTitleView.setText(g1.name);
        leftGroupSloganView.setText(g1.slogan);
        Glide.with(activity).load(g2.img).into(rightGroupImgView);
        rightGroupTitleView.setText(g2.name);
        rightGroupSloganView.setText(g2.slogan);
    }

    /**
     * Keeps one HeadTarget per left-side tile, created the first time that tile is used and then
     * reused for every later head image loaded there.
     */
    private void showLeftUser(HeadGridView gridView, int index, Room.User user, Drawable placeholder){
        HeadTarget target = leftHeadTargets[index];
        if (target == null) {
            target = new HeadTarget(gridView, index, false);
            leftHeadTargets[index] = target;
        }
        GlideUtil.loadDrawable(activity, user.head_img, placeholder, placeholder, false, GlideUtil.MODE_CENTER_CROP, target);
    }

    /**
     * The right-side counterpart of showLeftUser, with its own target array.
     */
    private void showRightUser(HeadGridView gridView, int index, Room.User user, Drawable placeholder) {
        HeadTarget target = rightHeadTargets[index];
        if (target == null) {
            target = new HeadTarget(gridView, index, false);
            rightHeadTargets[index] = target;
        }
        GlideUtil.loadDrawable(activity, user.head_img, placeholder, placeholder, false, GlideUtil.MODE_CENTER_CROP, target);
    }

    /**
     * Scrolls 100 ms later, so that the scroll runs after the appended text has been laid out.
     */
    private void scrollToBottom(final ScrollView scrollView) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
    }

    /**
     * Builds one log entry: the name in bold at 1.1× size, then accuracy and score on the next
     * line; the trailing newline stacks entries.
     */
    private Spanned formatUserInfo(Room.User u) {
        // Truncates toward zero, so 0.857 becomes 85; the %% in the format prints a literal
        // percent sign.
        int rate = (int) (u.correct_rate * 100);
        return new Spanny(u.name, new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.1f))
                .append(WxUtils.format(" 加入战队\n正确率：%d%% 学分：%d分\n", rate, u.current_score));
    }

    /**
     * Plays the button sound, then opens the user's detail if they are still in the group on the
     * tapped side.
     */
    private void clickGroupUser(Room.User user, int index) {
        activity.playSound("07-点击按钮.mp3");
        Room room = activity.getRoomData();
        if (room != null) {
            Room.User me = room.getUser(activity.welcome.id);
            // Maps the shown side back to the room's group order; if the current user is in
            // groups[1], a tap on the right (1) becomes 1 − 1 = 0.
            if (me != null && me.group == room.groups.get(1).id) {
                index = 1 - index;
            }
            Room.Group group = room.groups.get(index);
            // The tap is acted on only if the user still belongs to the group at this index; index
            // 0 and 1 refer to the left and right side as shown, mapped back to room.groups order.
            if (group.user_id_list.contains(user.id)) {
                getWxActivity().showUserDetail(user);
            }
        }
    }

    /**
     * The tap sound plays even when the tap is then ignored.
     */
    private void clickCard(View view) {
        Logger.d("clickCard");
        activity.playSound("02分组-点击卡牌.mp3");

        if (isWashAnim) {
            return;
        }
        // Only the first tap counts; it either reveals a group that is already known or sets
        // delayShowAnim to wait for the join event, and it asks the activity to choose a group
        // either way.
        if (userClickedView == null) {
            userClickedView = view;
            Room.Group group = getMyGroup();
            if (group != null) {
                animChooseGroup(group);
            } else {
                delayShowAnim = true;
            }
            chooseGroup();
        }
    }

    /**
     * Used at start-up when the user already has a group: that group is always shown on the first
     * card. In OTT mode the second card face is hidden and moveCard is not called from here.
     */
    private void showFenzuResult(Room.Group group) {
        updateGroup1Info(group);
        if(activity.isOtt){
            cardLayout2.setVisibility(View.GONE);
        }else{
            AnimUtil.flip(cardFront1, cardLayout1, 500, 0, false, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    moveCard(cardLayout1, cardFront1);
                    cardLayout2.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Reveals the user's group on the card they tapped and hides the other card's face. In OTT
     * mode the backs become invisible with no flip, and the face is moved at once.
     */
    private void animChooseGroup(final Room.Group group) {
        Logger.d("animChooseGroup");
        if (userClickedView == cardFront1) {
            updateGroup1Info(group);
            if(activity.isOtt){
                cardFront1.setVisibility(View.INVISIBLE);
                cardFront2.setVisibility(View.INVISIBLE);
                cardLayout1.setVisibility(View.VISIBLE);
                moveCard(cardLayout1, cardFront1);
                cardLayout2.setVisibility(View.GONE);
            }else{
                AnimUtil.flip(cardFront1, cardLayout1, 500, 0, false, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        moveCard(cardLayout1, cardFront1);
                        cardLayout2.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            updateGroup2Info(group);
            if(activity.isOtt){
                cardFront1.setVisibility(View.INVISIBLE);
                cardFront2.setVisibility(View.INVISIBLE);
                cardLayout2.setVisibility(View.VISIBLE);
                moveCard(cardLayout2, cardFront2);
                cardLayout1.setVisibility(View.GONE);
            }else{
                AnimUtil.flip(cardFront2, cardLayout2, 500, 0, false, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        moveCard(cardLayout2, cardFront2);
                        cardLayout1.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Re-anchors the card face between the two horizontal guidelines. Outside OTT mode a bounds
     * transition animates the move, and when it ends it shows the flash and the detail button and
     * opens the panel three seconds later. In OTT mode the panel opens after one second.
     */
    private void moveCard(ViewGroup cardLayout, final View cardBg) {
        if (activity == null) return;
        activity.playSound("02分组-翻牌结果.mp3");
        if(activity.isOtt){
            groupTipsView.setVisibility(View.GONE);
            cardBg.setVisibility(View.INVISIBLE);
            handler.sendEmptyMessageDelayed(MSG_GROUP_DETAIL, 1000);
        }else{
            Glide.with(activity)
                    .load(R.drawable.wx_fenzu_group_card_bg)
                    .into(cardResultFlash);

            TransitionSet set = new TransitionSet().addTransition(new ChangeBounds()).addListener(new Transition.TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    cardResultFlash.setVisibility(View.VISIBLE);
                    groupDetailBtn.setVisibility(View.VISIBLE);
                    groupTipsView.setVisibility(View.GONE);
                    cardBg.setVisibility(View.INVISIBLE);
                    handler.sendEmptyMessageDelayed(MSG_GROUP_DETAIL, 3000);
                }
            });
            // Has to be called before the layout params change below, or the move would jump
            // instead of animating.
            TransitionManager.beginDelayedTransition(cardLayout, set);
        }

        cardResultBg.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        lp.topToTop = R.id.h_guideline1;
        lp.bottomToBottom = R.id.h_guideline2;
        cardLayout.setLayoutParams(lp);
    }

    /**
     * Returns null when the room data or the user is missing; otherwise it returns whatever
     * room.getGroup gives for the user's group id, and callers treat null as not yet assigned.
     */
    private Room.Group getMyGroup() {
        Room room = activity.getRoomData();
        if (room != null) {
            Room.User user = room.getUser(activity.welcome.id);
            if (user != null) {
                return room.getGroup(user.group);
            }
        }
        return null;
    }

    /**
     * Forwards the request to the hosting activity, and skips it when getWxActivity returns null.
     */
    private void chooseGroup() {
        if (getWxActivity() != null) {
            getWxActivity().chooseGroup();
        }
    }
}
