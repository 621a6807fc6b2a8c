/*
 * Shows the red-packet round screen (prepare, grabbing and result views), chosen from the
 * WangXiaoActivity's current stage. On view creation it asks the activity for this user's
 * red-packet access, and the reply comes back as an EventBus event that sets hongBaoAccess and
 * accessKnown. Until that reply arrives, stage-change and result events leave the views untouched.
 * The result event fills in this user's amount, the best-luck styling and the count of allowed
 * users. Users without access also get a scrolling danmaku layer, fed by send events, announcing
 * what others grabbed.
 */
package com.jalrorix.wangxiao;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.danmu.AcFunDanmakuParser;
import com.jalrorix.wangxiao.danmu.BackgroundCacheStuffer;
import com.jalrorix.wangxiao.danmu.CenterAlignImageSpan;
import com.jalrorix.wangxiao.event.HongBaoAccessEvent;
import com.jalrorix.wangxiao.event.HongBaoResultEvent;
import com.jalrorix.wangxiao.event.SendHongbaoEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;

import java.math.BigDecimal;
import java.util.HashMap;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on the host being a WangXiaoActivity, whose stage queries, room data and sound playback
 * drive every screen here.
 */
public class HongBaoPrepareFragment extends BaseFragment {
    private WangXiaoActivity activity;
    private ImageView fullScreenBg;
    private View hongbaoRoot;
    private ImageView hongbaoBg;
    private TextView tvHongbaoState;
    private ImageView ivPreprareImg;
    private TextView tvHongBaoTotal;
    private TextView tvHongBaoAll;
    private ImageView ivHeader;
    private TextView tvName;
    private TextView tvMoney;
    private View totalLayout;
    private ImageView ivFish;
    private DanmakuView mDanmakuView;
    private AcFunDanmakuParser mParser;
    private boolean hasPrepareSoundPlayed;// 是否已经播放了抢红包准备音频
    private boolean hasResultSoundPlayed;// 是否已经播放了抢红包结果音频
    /**
     * True only after an access reply equal to "YES". It stays false before any reply, so send
     * events are handled as if there were no access until then.
     */
    private boolean hongBaoAccess;
    // Set when this fragment has received an access reply; each red-packet round builds a new
    // fragment, which asks again.
    private boolean accessKnown;
    /**
     * Null until initDanmu runs, which happens only in the no-access result view. showDanmu and
     * setHongBaoResultUI both use it as the "danmaku ready" check.
     */
    private DanmakuContext danmakuContext;
    private TextView tvCountTime;

    public static HongBaoPrepareFragment newInstance() {
        return new HongBaoPrepareFragment();
    }

    /**
     * Refreshes the countdown label on each tick, as an icon span replacing the "ICON" placeholder
     * followed by the bold time. Outside OTT mode, or with no activity, it shows only in the
     * "抢红包准备" and "抢红包结果" stages. In OTT mode it also shows during "抢红包中".
     */
    @Override
    public void onStageTimeTick(Schedule.Stage stage, int timeLeft) {
        if (activity==null||activity.isOtt==false) {
            if ((stage.name.equals("抢红包准备")||stage.name.equals("抢红包结果")) && tvCountTime != null) {
                tvCountTime.setVisibility(View.VISIBLE);
                Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                        .append(WxUtils.makeTimeString(timeLeft), new StyleSpan(Typeface.BOLD));
                tvCountTime.setText(spanny);
            }
        }else {
            if (tvCountTime != null && (stage.name.equals("抢红包准备")||stage.name.equals("抢红包中")|| stage.name.equals("抢红包结果"))) {
                tvCountTime.setVisibility(View.VISIBLE);
                Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                        .append(WxUtils.makeTimeString(timeLeft), new StyleSpan(Typeface.BOLD));
                tvCountTime.setText(spanny);
            }

        }

    }

    /**
     * Re-renders on each stage change once access is known. The countdown is hidden during "抢红包中",
     * matching setHongBaoPrepareUI.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        if (activity==null||hongbaoRoot == null) {
            return;
        }
        if (accessKnown) {
            setUI();
        }
        if (tvCountTime != null) {
            if (activity.isCurrentStage("抢红包中")) {
                tvCountTime.setVisibility(View.INVISIBLE);
            } else {
                tvCountTime.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This cast throws ClassCastException if the fragment is hosted by any other activity.
        activity = (WangXiaoActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_hong_bao_prepare, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findViews must run first, because getHongBaoAccess returns early while hongbaoRoot is
        // still null.
        findViews(view);
        getHongBaoAccess();
    }

    @Override
    public void onDestroy() {
        if (mDanmakuView != null) {
            // mDanmakuView is assigned in findViews, so this runs whether or not initDanmu ever
            // prepared it.
            mDanmakuView.release();
        }
        super.onDestroy();
    }

    private void findViews(View view) {
        hongbaoRoot = view.findViewById(R.id.hongbao_root);
        ivPreprareImg = view.findViewById(R.id.wx_hongbao_prepare_img);
        fullScreenBg = view.findViewById(R.id.wx_hongbao_fullscreen_bg);
        tvCountTime = view.findViewById(R.id.tv_count_time);
        hongbaoBg = view.findViewById(R.id.wx_hongbao_frame_bg);
        ivFish = view.findViewById(R.id.iv_fish_sugar);
        tvHongbaoState = view.findViewById(R.id.wx_hongbao_tv_stage);
        tvHongBaoTotal = view.findViewById(R.id.tv_hongbao_total);
        tvHongBaoAll = view.findViewById(R.id.tv_hongbao_all);
        ivHeader = view.findViewById(R.id.iv_header);
        tvName = view.findViewById(R.id.tv_name);
        tvMoney = view.findViewById(R.id.tv_money);
        totalLayout = view.findViewById(R.id.wx_hongbao_ll_total);
        mDanmakuView = view.findViewById(R.id.wx_hongbao_danmakuView);
        // A tap anywhere on the fragment toggles the activity's control bar.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControlBar();
            }
        });
    }

    /**
     * Only sends the request through the activity; the answer arrives asynchronously in
     * onGetHongBaoAccess.
     */
    private void getHongBaoAccess() {
        if (activity==null||hongbaoRoot == null) {
            return;
        }
        activity.getHongBaoAccess();
    }

    /**
     * Picks the layout from the stage. "抢红包准备" and "抢红包中" get the prepare layout, and so does a
     * school instructor in every stage, so an instructor in "抢红包结果" still sees it. "抢红包结果" gets
     * the result layout. Any other stage only makes the root visible.
     */
    private void setUI() {
        hongbaoRoot.setVisibility(View.VISIBLE);
        Schedule.Stage stage = activity.getCurrentStage();
        if (activity.isCurrentStage("抢红包准备")
                || activity.isCurrentStage("抢红包中")|| activity.isSchoolInstructor) {
            setHongBaoPrepareUI();
            LoggerUtil.d(stage + ": setHongBaoPrepareUI");
        } else if (activity.isCurrentStage("抢红包结果")) {
            setHongBaoResultUI();
            LoggerUtil.d(stage + ": setHongBaoResultUI");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetHongBaoAccess(HongBaoAccessEvent event) {
        // Every reply is taken, also when HongBaoFragment or an earlier round has already set the
        // shared hasGetAccess flag. Until the first one arrives, onStageChanged and
        // onGetHongBaoResult leave the UI alone.
        if (activity == null) {
            return;
        }
        // Copies the reply onto the local user record as well, so the allowed_to_hong_bao count in
        // onGetHongBaoResult includes this user. The comparison is exact and case-sensitive, and a
        // null access gives false.
        activity.hasGetAccess = true;
        accessKnown = true;
        Room.User user = activity.getRoomData().getUser(activity.welcome.id);
        hongBaoAccess = "YES".equals(event.access);
        if (user != null) {
            user.allowed_to_hong_bao = hongBaoAccess;
        }
        Logger.d("红包权限", "服务器权限 = " + event.access);
        setUI();
    }
    //发红包弹幕
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDanmuEvent(SendHongbaoEvent event) {
        // Only users without access see these announcements, and showDanmu ignores them until the
        // no-access result view has created the danmaku context.
        if (hongBaoAccess == false) {
            showDanmu(event.user_id, event.count);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetHongBaoResult(HongBaoResultEvent event) {
        // Instructors never get the result details; their screen stays on the prepare layout.
        if (activity == null || !accessKnown || activity.isSchoolInstructor) {
            return;
        }
        try {
            Room room = activity.getRoomData();
            Room.User total = null;
            Room.User best = null;
            // num tracks the highest hong_bao_count seen and num2 counts users flagged
            // allowed_to_hong_bao.
            int num = 0;
            int num2 = 0;
            if(room!=null && room.users!=null) {
                for (Room.User usr : room.users) {
                    // The strict comparison keeps the first user holding the maximum. With counts
                    // 30, 50, 50, best is the second user. Users with count 0 never become best,
                    // because num starts at 0.
                    if (num < usr.hong_bao_count) {
                        num = usr.hong_bao_count;
                        best = usr;
                    }
                    // Finds this user's own record by the welcome id.
                    if (activity.welcome.id == usr.id) {
                        total = usr;
                    }
                    if (usr.allowed_to_hong_bao) {
                        num2++;
                    }
                }
            }
            // If this user is not in the room list, only the summary line below is updated.
            if (total != null) {
                // Converts fen to yuan, e.g. 35 becomes 0.35, which then picks the "手气平平" or
                // "运气不好" styling below.
                float money = calMoney(total.hong_bao_count);
                if (hongBaoAccess) {
                    int sizeNameTitle = 12;
                    int sizeNameCount = 18;
                    if (WxUtils.isTablet(activity)) {
                        sizeNameTitle = 22;
                        sizeNameCount = 33;
                        tvHongbaoState.setTextSize(40);
                    }else {
                        tvHongbaoState.setTextSize(18);
                    }
                    tvHongbaoState.setText(total.hong_bao_title);
                    // Reference comparison works because both variables point at objects taken
                    // from the same users list.
                    if (total == best) {//最佳手气
                        activity.playSound("05抢红包-运气很好.mp3");
                        hongbaoBg.setBackgroundResource(R.drawable.wx_hongbao_result_best_bg);
                        ivFish.setImageResource(R.drawable.wx_hongbao_fish_sugar);
                    } else {
                        //判断红包金额大于0.5元，播放【手气平平】否则播放【运气不好】
                        // hong_bao_count is in fen, so the yuan amount computed above is compared.
                        if (money >= 0.5f) {
                            activity.playSound("05抢红包-手气平平.mp3");
                            hongbaoBg.setBackgroundResource(R.drawable.wx_hongbao_result_strong_bg);
                            ivFish.setImageResource(R.drawable.wx_hongbao_fish_favor);
                        }else {
                            activity.playSound("05抢红包-运气不好.mp3");
                            hongbaoBg.setBackgroundResource(R.drawable.wx_hongbao_result_weak_bg);
                            ivFish.setImageResource(R.drawable.wx_hongbao_fish_no_access);
                        }
                    }

                    // Builds "本次红包：X元" with the amount in a larger orange bold unit. Sizes are
                    // roughly doubled on tablets.
                    SimplifySpanBuild hongbao = new SimplifySpanBuild(activity, tvHongBaoTotal);
                    hongbao
                            .appendSpecialUnit(new SpecialTextUnit("本次红包：").setTextSize(sizeNameTitle).setGravity(2).useTextBold().setSpecialTextColor(0xff333333))
                            .appendSpecialUnit(new SpecialTextUnit(money + "").setSpecialTextColor(0xffe94900).setTextSize(sizeNameCount).useTextBold())
                            .appendSpecialUnit(new SpecialTextUnit("元").setTextSize(sizeNameTitle).setGravity(2).useTextBold().setSpecialTextColor(0xff333333));
                    tvHongBaoTotal.setText(hongbao.build());
                }
                // Avatar, name and cumulative total are shown whether or not this user has access.
                totalLayout.setVisibility(View.VISIBLE);
                RequestOptions options = new RequestOptions().error(R.drawable.default_error).placeholder(R.drawable.default_error);
                Glide.with(activity).load(total.head_img).apply(options).into(ivHeader);
                tvName.setText(total.name);
                // money is reused here for the cumulative total, which is no longer the per-round
                // amount.
                money = calMoney(total.total_hong_bao_count);
                tvMoney.setText("累计红包：" + money + "元");
            }
            // Summary line "本轮共 N 位小伙伴抢到了红包", where N is num2 and sizes are larger on tablets.
            int sizeAll = 12;
            int sizeAllNum = 16;
            if (WxUtils.isTablet(activity)) {
                sizeAll = 20;
                sizeAllNum = 24;
            }
            SimplifySpanBuild hongbaoAll = new SimplifySpanBuild(activity, tvHongBaoAll);
            hongbaoAll
                    .appendSpecialUnit(new SpecialTextUnit("本轮共").setTextSize(sizeAll).setSpecialTextColor(0xff333333))
                    .appendSpecialUnit(new SpecialTextUnit(num2 + "").setSpecialTextColor(0xffe94900).setTextSize(sizeAllNum))
                    .appendSpecialUnit(new SpecialTextUnit("位小伙伴抢到了红包").setTextSize(sizeAll).setSpecialTextColor(0xff333333));
            tvHongBaoAll.setText(hongbaoAll.build());
            Logger.d("HongBaoPrepareFragment", "HongBaoPrepareFragment: 收到红包结果");
        }catch (Exception e) {
            e.printStackTrace();
            Logger.d("HongBaoPrepareFragment", "HongBaoPrepareFragment: 异常 = " + e.getMessage());
        }
    }

    /**
     * Hides every result view and shows only the prepare image. The background and image depend on
     * access and on the instructor flag.
     */
    private void setHongBaoPrepareUI() {
        tvHongbaoState.setVisibility(View.INVISIBLE);
        tvHongBaoTotal.setVisibility(View.INVISIBLE);
        tvHongBaoAll.setVisibility(View.INVISIBLE);
        totalLayout.setVisibility(View.INVISIBLE);
        ivPreprareImg.setVisibility(View.VISIBLE);
        hongbaoBg.setVisibility(View.INVISIBLE);
        ivFish.setVisibility(View.INVISIBLE);
        if (hongBaoAccess) {
            // One flag covers both branches, so the prepare sound plays at most once per fragment.
            // If access changes after the first sound, no second sound plays.
            if (!hasPrepareSoundPlayed) {
                hasPrepareSoundPlayed = true;
                activity.playSound("05抢红包-有权限抢红包提示.mp3");
            }
            fullScreenBg.setImageResource(R.drawable.wx_hongbao_access_bg);
            if (activity.isSchoolInstructor) {
                ivPreprareImg.setImageResource(R.drawable.wx_hongbao_prepare);
            } else {
                ivPreprareImg.setImageResource(R.drawable.wx_hongbao_prepare_access_bg);
            }
        } else {
            if (!hasPrepareSoundPlayed) {
                hasPrepareSoundPlayed = true;
                activity.playSound("05抢红包-无权限抢红包提示.mp3");
            }
            fullScreenBg.setImageResource(R.drawable.wx_hongbao_no_access_bg);
            if (activity.isSchoolInstructor) {
                ivPreprareImg.setImageResource(R.drawable.wx_hongbao_prepare);
            } else {
                ivPreprareImg.setImageResource(R.drawable.wx_hongbao_prepare_no_access_bg);
            }
        }
        // 抢红包中不显示时间
        if (activity.isCurrentStage("抢红包中")) {
            tvCountTime.setVisibility(View.INVISIBLE);
        } else {
            tvCountTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With access, this only shows the result views and sets colour and background;
     * onGetHongBaoResult supplies the title, frame and fish. Without access, it plays a one-time
     * sound, starts the danmaku layer and shows a fixed finish text.
     */
    private void setHongBaoResultUI() {
        tvHongbaoState.setVisibility(View.VISIBLE);
        ivPreprareImg.setVisibility(View.GONE);
        tvCountTime.setVisibility(View.VISIBLE);
        tvHongBaoTotal.setVisibility(View.VISIBLE);
        tvHongBaoAll.setVisibility(View.VISIBLE);
        hongbaoBg.setVisibility(View.VISIBLE);
        ivFish.setVisibility(View.VISIBLE);
        if (hongBaoAccess) {
            tvHongbaoState.setTextColor(0xffe34b03);
            fullScreenBg.setImageResource(R.drawable.wx_hongbao_access_bg);
        }
        else {
            if (!hasResultSoundPlayed) {
                hasResultSoundPlayed = true;
                activity.playSound("05抢红包-无权限抢红包的结果.mp3");
            }
            // The null check keeps repeated stage changes from rebuilding the danmaku context.
            if (danmakuContext == null) initDanmu();
            hongbaoBg.setBackgroundResource(R.drawable.wx_hongbao_result_no_access_bg);
            fullScreenBg.setImageResource(R.drawable.wx_hongbao_no_access_bg);
            if (!WxUtils.isTablet(activity)) tvHongbaoState.setTextSize(14);
            tvHongbaoState.setText(getResources().getString(R.string.hongbao_stage_finish));
            ivFish.setImageResource(R.drawable.wx_hongbao_fish_no_access);
        }
    }

    /**
     * Turns fen into yuan, dropping trailing decimals. 300 gives 3.0 through exact integer
     * division, 250 gives 2.5 at scale 1, and 1234 gives 12.34 at scale 2. Rounding half-up at
     * those scales absorbs float error from cent / 100f.
     */
    private float calMoney(long cent) {
        float money;
        Logger.d("红包","红包金额："+cent);
        if (cent % 100 == 0) {//整百，不保留
            money = cent / 100;
        } else if (cent % 10 == 0) {//整十，保留一位小数
            BigDecimal b = new BigDecimal(cent / 100f);
            money = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            BigDecimal b = new BigDecimal(cent / 100f);
            money = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        return money;
    }

    /**
     * Configures the danmaku context once. Merging is off, the scroll speed factor is 1.2, and the
     * text scale depends on the device. Line limits and overlap rules are keyed by danmaku type,
     * and drawing goes through BackgroundCacheStuffer. It then prepares the view with an
     * AcFunDanmakuParser.
     */
    private void initDanmu() {
        mDanmakuView.setVisibility(View.VISIBLE);
        danmakuContext = DanmakuContext.create();
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(1, 8); // 滚动弹幕最多显示8行
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        overlappingEnablePair.put(1, true);
        overlappingEnablePair.put(5, true);
        // Both proxy callbacks are left empty, so the cache stuffer gets no extra per-danmaku
        // preparation or release.
        BaseCacheStuffer.Proxy proxy = new BaseCacheStuffer.Proxy() {

            @Override
            public void releaseResource(BaseDanmaku danmaku) {

            }

            @Override
            public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {
            }
        };
        // The text scale is 1.2 on tablets and 0.8 on phones.
        float scale_speed;
        if (WxUtils.isTablet(activity)) {
            scale_speed = 1.2f;
        }else {
            scale_speed = 0.8f;
        }
        danmakuContext.setDanmakuStyle(0, new float[]{10f}).setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.2f).setScaleTextSize(scale_speed).setCacheStuffer(new BackgroundCacheStuffer(activity),proxy)
                .setMaximumLines(maxLinesPair)//设置最大行数
                .preventOverlapping(overlappingEnablePair);//设置是否禁止重叠
        mParser = new AcFunDanmakuParser();
        if (mDanmakuView != null) {
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {

                }

                @Override
                public void drawingFinished() {

                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                    Log.d("弹幕文本", "danmakuShown text=" + danmaku.text);
                }

                // Playback starts only once the view reports that preparation has finished.
                @Override
                public void prepared() {
                    mDanmakuView.start();
                }
            });
            mDanmakuView.prepare(mParser, danmakuContext);
            mDanmakuView.enableDanmakuDrawingCache(true);
        }
    }
    //发送红包，显示弹幕
    private void showDanmu(long id, long cent) {
        // Unknown users and zero amounts produce nothing, as does a call before initDanmu. As an
        // example, 150 fen becomes "1.5元".
        Room.User user = activity.getRoomData().getUser(id);
        if(user == null || cent==0) return;
        if (danmakuContext == null) return;
        BaseDanmaku danmakuBitmap = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        Drawable drawable = getResources().getDrawable(R.drawable.wx_hongbao_danmu_img);
        // The bounds must be set, or the image span has no size to draw at.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        String money = calMoney(cent)+"元";
        SpannableStringBuilder spannable = createSpannable(drawable, user.name, money);
        danmakuBitmap.text = spannable;
        danmakuBitmap.priority = 1;
        danmakuBitmap.isLive = false;
        danmakuBitmap.setTime(mDanmakuView.getCurrentTime() + 1200);
        // The text size is 25 × (display density − 0.6). The danmaku is scheduled 1200 ms after
        // the view's current time so it enters after it has been added.
        danmakuBitmap.textSize = (mParser.getDisplayer().getDensity() - 0.6f) * (25);
        // For example, at density 3.0 the size set above is 25 × 2.4 = 60. The text is red, with
        // shadow and underline colours zeroed.
        danmakuBitmap.textColor = 0xffff0000;
        danmakuBitmap.textShadowColor = 0;
        danmakuBitmap.underlineColor = 0;
        mDanmakuView.addDanmaku(danmakuBitmap);
    }

    /**
     * The image span covers all six characters of the "bitmap" placeholder. Each colour span after
     * it is placed from the builder's length after its append, so offsets stay correct for any
     * name length. With a three-character name and "1.5元", the ranges are: image 0–6, 恭喜 6–8, name
     * 8–11, 抢到了 11–14, money 14–18, 红包 18–20.
     */
    private SpannableStringBuilder createSpannable(Drawable drawable, String nickName, String money) {
        final String text = "bitmap";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        CenterAlignImageSpan span = new CenterAlignImageSpan(drawable);
        spannableStringBuilder.setSpan(span, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append("恭喜");
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), text.length(), text.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append(nickName);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), spannableStringBuilder.length() - nickName.length(), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append("抢到了");
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), spannableStringBuilder.length()-3, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append(money);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), spannableStringBuilder.length() - money.length(), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append("红包");
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), spannableStringBuilder.length()-2, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableStringBuilder;
    }
}
