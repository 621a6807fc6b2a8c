/*
 * Runs the red-envelope grabbing screen: once the activity's current stage is the grab stage and
 * the countdown area has a measured width, envelopes, stars and rain fall diagonally as confetti,
 * and tapping an envelope either opens it or shows a no-permission dialog. Opening is a chain: a
 * bounds transition moves the tapped envelope into the container, a 3D flip follows, then a slide
 * splits it, and a handler message finally shows the amount. Permission comes from the activity's
 * cached room data or from a HongBaoAccessEvent, and the amount from a HongBaoContentEvent; both
 * are kept in fields that the animation callbacks read later. Users without permission instead see
 * scrolling danmaku announcing what others grabbed.
 */
package com.jalrorix.wangxiao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.jinatonic.confetti.ClickableConfettiManager;
import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.ClickableConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;
import com.github.jinatonic.confetti.listener.OnConfettoClickListener;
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
import com.jalrorix.wangxiao.event.HongBaoContentEvent;
import com.jalrorix.wangxiao.event.SendHongbaoEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;
import com.jalrorix.wangxiao.view.Rotate3DAnimation;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.ChangeImageTransform;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Random;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.ui.widget.DanmakuView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that also acts as the confetti generator for its own falling items and as the click
 * listener for the continue button.
 */
public class HongBaoFragment extends BaseFragment implements ConfettoGenerator, View.OnClickListener {
    /**
     * Handler message that retries setHongBaoingUI until the countdown layout has been measured.
     */
    private static final int START_HONGBAO_ANIM = 200;
    /**
     * Handler message posted when the split slide transition ends; it fills in the result text and
     * shows the continue button.
     */
    private static final int MSG_HONGBAO_RESULT = 1;
    private ImageView hongBao;
    private FrameLayout hongBaoContainer;
    private ImageView hongBaoSplit1;
    private ImageView hongBaoSplit2;
    private ImageView hongBaoSplit3;
    private TextView tvHongBaoContent;
    private TextView tvContinueHongBao;
    private TextView tvHongbBaoMoney;
    private View hongBaoFlash;
    private TextView countTime;

    private DanmakuView mDanmakuView;//显示弹幕
    private AcFunDanmakuParser mParser;//弹幕解析
    private DanmakuContext danmakuContext; //弹幕配置
    /**
     * Starts true, so a user missing from room data can still open envelopes; only room data or an
     * access event can turn it off.
     */
    private boolean hongBaoAccess = true;
    private FrameLayout viewCountDownLayout;
    private Bitmap starBitmap;
    private Bitmap rainBitmap;
    private Bitmap hongbaoBitmap;
    private WangXiaoActivity activity;
    private int measuredWidth;
    /**
     * Set once the confetti has started, so later stage changes or access events do not start a
     * second confetti manager.
     */
    private boolean animStarted;

    public static HongBaoFragment newInstance() {
        return new HongBaoFragment();
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int duration) {
        // The countdown is only drawn while the stage name matches the grab stage; other stages
        // leave the text as it was.
        if (stage.name.equals("抢红包中")) {
            if (countTime != null) {
                countTime.setVisibility(View.VISIBLE);
                // The placeholder text under the image span is replaced by the countdown icon,
                // followed by the remaining time in bold.
                Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                        .append(WxUtils.makeTimeString(duration), new StyleSpan(Typeface.BOLD));
                countTime.setText(spanny);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        getHongBaoAccess();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Both cases return true to mark the message handled; any other code goes to the base
        // fragment's handler.
        switch (msg.what) {
            case START_HONGBAO_ANIM:
                setHongBaoingUI();
                return true;
            case MSG_HONGBAO_RESULT: {
                handleSingleHongBao();
                tvContinueHongBao.setVisibility(View.VISIBLE);
                return true;
            }
            default:
                return super.handleMessage(msg);
        }

    }

    /**
     * Fills the result views from moneyCount, so the amount shown is whatever the last content
     * event stored before the split slide ended; zero shows the empty-envelope text.
     */
    private void handleSingleHongBao() {
        if (moneyCount == 0) {
            tvHongBaoContent.setText("很遗憾抢红包环节抢到");
            SimplifySpanBuild spanUtils = new SimplifySpanBuild(activity, tvHongbBaoMoney);
            spanUtils.appendSpecialUnit(new SpecialTextUnit("空红包").setTextSize(40).useTextBold());
            tvHongbBaoMoney.setText(spanUtils.build());
        } else {
            tvHongBaoContent.setText("恭喜抢红包环节抢到");
            SimplifySpanBuild spanUtils = new SimplifySpanBuild(activity, tvHongbBaoMoney);
            float money = calMoney(moneyCount);
            spanUtils.appendSpecialUnit(new SpecialTextUnit(money+"").setTextSize(40)
                            .setSpecialTextColor(0xffe94900)
                            .useTextBold())
                    .appendSpecialUnit(new SpecialTextUnit("元").setTextSize(20)
                            .setSpecialTextColor(0xffe94900)
                            .useTextBold());
            tvHongbBaoMoney.setText(spanUtils.build());
        }
        // The flash only appears while an envelope is open; if the user pressed continue before
        // this message arrived it stays hidden.
        hongBaoFlash.setVisibility(hongBaoShowing ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns an amount in cents into yuan and keeps only the decimals that matter: 1500 gives 15.0,
     * 150 gives 1.5 and 123 gives 1.23, with half-up rounding cleaning up float error.
     */
    private float calMoney(long moneyCount) {
        Logger.d("红包", "红包金额：" + moneyCount);
        //单位为分，除以100
        if (moneyCount % 100 == 0) {
            // Integer division is exact here because the remainder is zero, so no rounding is
            // needed.
            return moneyCount / 100;
        } else if (moneyCount % 10 == 0) {
            return new BigDecimal(moneyCount / 100f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            return new BigDecimal(moneyCount / 100f).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }
    }

    /**
     * Uses cached permission when the activity already has it, otherwise asks the activity to
     * fetch it; the answer then comes back through onGetHongBaoAccess, which calls prepareUI too.
     */
    private void getHongBaoAccess() {
        if (activity == null) {
            return;
        }
        if (activity.hasGetAccess) {
            Room.User user = activity.getRoomData().getUser(activity.welcome.id);
            if (user != null) {
                // A missing user leaves hongBaoAccess unchanged, so prepareUI still runs with the
                // previous value.
                hongBaoAccess = user.allowed_to_hong_bao;
            }
            LoggerUtil.d("红包权限：has get hongbaoAccess, " + hongBaoAccess + ", user = " + user);
            prepareUI();
        } else {
            activity.getHongBaoAccess();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (WangXiaoActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_hong_bao, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        getHongBaoAccess();
        // Width is read before each draw because setHongBaoingUI needs a non-zero width to derive
        // confetti speed.
        viewCountDownLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                measuredWidth = viewCountDownLayout.getMeasuredWidth();
                // The listener stays attached until a non-zero width is seen, since early passes
                // can report zero.
                if (measuredWidth != 0) {
                    viewCountDownLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets the frame draw normally; this listener only records the
                // size.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Danmaku view holds its own drawing resources and is released here whether or not
        // initDanmu ever prepared it.
        if (mDanmakuView != null) {
            mDanmakuView.release();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetHongBaoAccess(HongBaoAccessEvent event) {
        if (activity != null) {
            activity.hasGetAccess = true;
            Room.User user = activity.getRoomData().getUser(activity.welcome.id);
            // Any value other than the exact string YES, including null, means no permission; the
            // result is also written back to the cached user so later getHongBaoAccess calls
            // agree.
            hongBaoAccess = "YES".equals(event.access);
            if (user != null) {
                user.allowed_to_hong_bao = hongBaoAccess;
            }
            Logger.d("红包权限，user = " + user + ", " + hongBaoAccess);
            prepareUI();
        }
    }

    private void prepareUI() {
        // Danmaku is only set up for users without permission, outside forced fullscreen, and only
        // once, since danmakuContext stays set after the first call.
        if (!hongBaoAccess && !activity.forceFullscreen && danmakuContext == null) {
            initDanmu();
        }
        setHongBaoingUI();
    }


    /**
     * Amount of the current envelope in cents, written by the content event and cleared to zero
     * when the result is dismissed.
     */
    private long moneyCount;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetHongBaoContent(HongBaoContentEvent event) {
        // Only stores the value; onTransitionEnd and handleSingleHongBao read it later to pick the
        // sound, image and text.
        moneyCount = event.count;
        Logger.d("红包金额", "红包金额 = " + moneyCount);
    }


    private void flipHongBao() {
        Rotate3DAnimation rotate3DAnimation = new Rotate3DAnimation();
        rotate3DAnimation.setRepeatCount(0);
        rotate3DAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onTransitionEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        hongBao.startAnimation(rotate3DAnimation);
    }

    private void onTransitionEnd() {
        // The amount chosen here also decides which split image is used just below, so an empty
        // envelope looks different from a paid one.
        if (moneyCount == 0) {
            activity.playSound("05抢红包-抢到空红包.mp3");
        } else {
            activity.playSound("05抢红包-抢到有钱的红包.mp3");
        }
        //开始过渡动画
        tvHongBaoContent.setVisibility(View.VISIBLE);
        // The image must be set before the delayed transition starts so the slide animates the
        // right picture.
        hongBaoSplit3.setImageResource(moneyCount == 0 ? R.drawable.wx_hongbao_split3 : R.drawable.wx_hongbao_split4);
        hongBao.setVisibility(View.INVISIBLE);
        hongBaoSplit1.setVisibility(View.VISIBLE);
        hongBaoSplit2.setVisibility(View.VISIBLE);
        // Despite the variable name the slide comes from the bottom edge of the container.
        Slide slideRight = new Slide(Gravity.BOTTOM);
        TransitionManager.beginDelayedTransition(hongBaoContainer, slideRight.setDuration(500L).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // Result is posted through the handler rather than applied inside the transition
                // callback.
                handler.sendEmptyMessage(MSG_HONGBAO_RESULT);
            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        }));
        // Made visible after beginDelayedTransition so the change is captured and the third piece
        // slides in over 500 ms.
        hongBaoSplit3.setVisibility(View.VISIBLE);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDanmuEvent(SendHongbaoEvent event) {
        // Danmaku only shows on the no-permission screen and only after initDanmu has created the
        // context; otherwise events are ignored.
        if (!hongBaoAccess && danmakuContext != null && !activity.forceFullscreen) {
            showDanmu(event.user_id, event.count);
        }
    }

    private void initDanmu() {
        mDanmakuView.setVisibility(View.VISIBLE);
        // 设置最大显示行数
        danmakuContext = DanmakuContext.create();
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        // Key 1 matches the right-to-left scrolling type used by showDanmu, so those messages are
        // limited to 12 lines.
        maxLinesPair.put(1, 12); // 滚动弹幕最大显示12行
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        // Key 1 and key 5 both get true in the overlap map, passed to preventOverlapping.
        overlappingEnablePair.put(1, true);
        overlappingEnablePair.put(5, true);

        BaseCacheStuffer.Proxy cacheStufferProxy = new BaseCacheStuffer.Proxy() {
            public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {
            }

            public void releaseResource(BaseDanmaku danmaku) {
            }
        };

        danmakuContext.setDanmakuStyle(0, new float[]{10})
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(0.8f)
                .setScaleTextSize(0.8f)
                .setCacheStuffer(new BackgroundCacheStuffer(activity), cacheStufferProxy)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair);
        mParser = new AcFunDanmakuParser();
        if (mDanmakuView != null) {
            // Playback starts from the prepared callback, because the view can only start once the
            // parser and context are ready.
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void drawingFinished() {

                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                }

                @Override
                public void prepared() {
                    // Called by the library after prepare below finishes.
                    mDanmakuView.start();
                }
            });
            mDanmakuView.prepare(mParser, danmakuContext);
            mDanmakuView.enableDanmakuDrawingCache(true);
        }
    }

    private void showDanmu(long user_id, long count) {
        Room.User user = activity.getRoomData().getUser(user_id);
        // Unknown senders and zero amounts produce no message.
        if (user == null || count == 0) {
            return;
        }
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        Drawable drawable = getResources().getDrawable(R.drawable.wx_hongbao_danmu_img);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        String moneyString = calMoney(count) + "元";
        danmaku.text = createSpannable(drawable, user.name, moneyString);
        danmaku.priority = 0;
        danmaku.isLive = false;
        // Scheduled 1200 ms after the view's current time, so each message enters a little after
        // its event arrives.
        danmaku.setTime(mDanmakuView.getCurrentTime() + 1200);
        // Font scales with display density, for example 25 × (3.0 − 0.6) = 60 at density 3.
        danmaku.textSize = 25 * (mParser.getDisplayer().getDensity() - 0.6f);
        // -65536 is the int value of opaque red, the same as Color.RED; the spans set per-segment
        // colours on top.
        danmaku.textColor = -65536;
        danmaku.textShadowColor = 0;
        danmaku.underlineColor = 0;

        mDanmakuView.addDanmaku(danmaku);
    }

    private SpannableStringBuilder createSpannable(Drawable drawable, String username, String money) {
        // The placeholder word has six characters, which the image span then covers, so every
        // later offset starts at 6.
        SpannableStringBuilder spannable = new SpannableStringBuilder("bitmap");
        spannable.setSpan(new CenterAlignImageSpan(drawable), 0, "bitmap".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.append("恭喜");
        final String text1 = "bitmap" + "恭喜";
        // The greeting spans characters 6 to 8; the following spans are computed from the growing
        // plain-string copies so each colour covers exactly its appended piece.
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //红色
        spannable.append(username);
        final String text2 = text1 + username;
        // The user name is red; with a four-character name it covers 8 to 12, and the
        // three-character text after it then covers 12 to 15.
        spannable.setSpan(new ForegroundColorSpan(Color.RED), text2.length() - username.length(), text2.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.append("抢到了");
        final String text3 = text2 + "抢到了";
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), text3.length() - 3, text3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //红色
        spannable.append(money);
        final String text4 = text3 + money;
        spannable.setSpan(new ForegroundColorSpan(Color.RED), text4.length() - money.length(), text4.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.append("红包");
        final String text5 = text4 + "红包";
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), text5.length() - 2, text5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }


    /**
     * Entry point for starting the falling envelopes; it is called from prepareUI and from its own
     * retry message, and only starts once.
     */
    private void setHongBaoingUI() {
        if (!activity.isCurrentStage("抢红包中")) {
            return;
        }
        if (viewCountDownLayout == null){
            return;
        }
        // Width unknown yet, so it tries again in 100 ms instead of starting with zero speed.
        if (measuredWidth == 0) {
            handler.sendEmptyMessageDelayed(START_HONGBAO_ANIM, 100);
            return;
        }
        // Checked after the width wait so a pending retry that arrives late still does nothing
        // once started.
        if (animStarted) {
            return;
        }
        // Drops any retry still queued so it cannot fire after the start.
        handler.removeMessages(START_HONGBAO_ANIM);
        animStarted = true;
        viewCountDownLayout.setVisibility(View.VISIBLE);
        // Making the root clickable and focusable keeps touches from reaching views under the
        // fragment while the rain runs.
        rootView.setClickable(true);
        rootView.setFocusable(true);
        startHongBaoAnim();
    }

    private ViewGroup rootView;
    private boolean hongBaoShowing;
    private int count;
    /**
     * Each opened envelope asks the activity with the next id, starting at 1.
     */
    private int hongbaoId = 1;

    /**
     * Show marks an envelope as open and asks the activity to open it; hide resets every result
     * view, the split images and moneyCount so the next tap starts clean.
     */
    private void showSingleHongBao(boolean show) {
        hongBaoShowing = show;
        if (show) {
            tvHongBaoContent.setVisibility(View.VISIBLE);
            tvHongbBaoMoney.setVisibility(View.VISIBLE);
            // hongBaoShowing is set first, so further taps are ignored until continue hides the
            // result.
            activity.openHongBao(hongbaoId++);
        } else {
            tvHongBaoContent.setVisibility(View.GONE);
            tvContinueHongBao.setVisibility(View.GONE);
            tvHongbBaoMoney.setVisibility(View.GONE);
            hongBaoFlash.setVisibility(View.GONE);
            hongBaoSplit1.setVisibility(View.INVISIBLE);
            hongBaoSplit2.setVisibility(View.INVISIBLE);
            hongBaoSplit3.setVisibility(View.INVISIBLE);
            // Clearing the amount means a late result without a new content event would read as
            // empty.
            moneyCount = 0;
            tvHongbBaoMoney.setText("");
            tvHongBaoContent.setText("");
        }

    }

    private void startHongBaoAnim() {
        // These bitmaps must exist before animate, since generateConfetto uses them; they are
        // recycled when the confetti animation ends.
        starBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.wx_hongbao_star);
        rainBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.wx_hongbao_rain);
        hongbaoBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.wx_hongbao_img);
        int imageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.wx_hongbao_confetti_size);
        /*活动区域*/
        int maxScreenWidth = Math.max(activity.screenWidth, activity.screenHeight);
        int maxScreenHeight = -imageSize;
        ConfettiSource bounds = new ConfettiSource(0, maxScreenHeight, (int) (maxScreenWidth * 1.5f), maxScreenHeight);//默认从右侧上方降落
        int width = viewCountDownLayout.getWidth();
        Logger.d("测量 viewCountDownLayout", "width = " + width + ", height = " + viewCountDownLayout.getHeight());
        // Negative speed moves items left, and faster on phones: width 1000 gives −200 on a phone,
        // about −142.9 on a tablet.
        float xVelocity = -width / (WxUtils.isTablet(activity) ? 7f : 5f);
        // Vertical speed is positive (downward) and 1.732 times the horizontal one, so the path
        // runs about 60 degrees below horizontal; −200 gives 346.4.
        float yVelocity = -1.732f * xVelocity;
        // The countdown layout is the view the confetti is drawn in; clicks arrive with the tapped
        // confetto and position.
        new ClickableConfettiManager(getActivity(), this, bounds, viewCountDownLayout)
                .setVelocityX(xVelocity, 0)
                .setVelocityY(yVelocity, 0)
                .setInitialRotation(30)
                .setClickPadding(2)
                .setOnConfettoClickListener(new OnConfettoClickListener() {
                    @Override
                    public void onConfettoClick(ClickableConfetto confetto, int index, float x, float y) {
                        // Permission is read at tap time, so an access event arriving during the
                        // rain changes how later taps behave.
                        if (hongBaoAccess) {
                            if (!hongBaoShowing) {
                                //开始红包动画
                                activity.playSound("05抢红包-点击红包.mp3");
                                float currentX = confetto.getCurrentX();
                                float currentY = confetto.getCurrentY();
                                float viewWidth = currentX + confetto.getWidth();
                                float viewHeight = currentY + confetto.getHeight();
                                // The fixed envelope view is placed exactly over the tapped item
                                // first, so the following bounds transition starts there.
                                hongBao.layout((int) currentX, (int) currentY, (int) viewWidth, (int) viewHeight);
                                hongBao.setVisibility(View.VISIBLE);
                                Logger.d("点击", "currentX = " + currentX + ", currentY = " + currentY + ", x = " + x + ", y = " + y);
                                ChangeBounds changeBounds = new ChangeBounds();
                                TransitionSet transitionSet = new TransitionSet()
                                        .addTransition(changeBounds).addTransition(new ChangeImageTransform()).setDuration(600L).addListener(new Transition.TransitionListener() {
                                            @Override
                                            public void onTransitionStart(Transition transition) {

                                            }

                                            @Override
                                            public void onTransitionEnd(Transition transition) {
                                                flipHongBao();
                                            }

                                            @Override
                                            public void onTransitionCancel(Transition transition) {

                                            }

                                            @Override
                                            public void onTransitionPause(Transition transition) {

                                            }

                                            @Override
                                            public void onTransitionResume(Transition transition) {

                                            }
                                        });
                                // Changes made after this call to the layout params are animated
                                // over 600 ms, and the flip starts when that ends.
                                TransitionManager.beginDelayedTransition(rootView, transitionSet);
                                ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) hongBao.getLayoutParams();
                                layoutParams1.width = hongBaoSplit1.getWidth();
                                layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                layoutParams1.leftToLeft = R.id.hongBaoContainer;
                                layoutParams1.rightToRight = R.id.hongBaoContainer;
                                layoutParams1.bottomToBottom = R.id.hongBaoContainer;
                                // -1 removes the top constraint so the envelope settles at the
                                // bottom of the container, as wide as the first split image.
                                layoutParams1.topToTop = -1;
                                hongBao.setLayoutParams(layoutParams1);
                                hongBao.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The falling copy is hidden so only the moving view remains.
                                confetto.hide();
                                showSingleHongBao(true);
                            }
                        } else {
                            // Users without permission hear the same tap sound but only get a
                            // dialog; no envelope opens.
                            activity.playSound("05抢红包-点击红包.mp3");
                            String tipText = getResources().getString(R.string.hongbao_access_no_hint);
                            String btText = "我知道了";
                            activity.showDialog("", tipText, btText, null);
                        }
                    }
                })
                .setNumInitialCount(8)
                .setEmissionDuration(50000L)
                .setEmissionRate(WxUtils.isTablet(activity) ? 8f : 6f)
                .setConfettiAnimationListener(new ConfettiManager.ConfettiAnimationListener() {
                    @Override
                    public void onAnimationStart(ConfettiManager confettiManager) {
                        Logger.d("onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(ConfettiManager confettiManager) {
                        Logger.d("onAnimationEnd");
                        // Bitmaps are freed only after the whole emission ends; generateConfetto
                        // must not run after this.
                        recycleBitmap();
                    }

                    @Override
                    public void onConfettoEnter(Confetto confetto) {
                    }

                    @Override
                    public void onConfettoExit(Confetto confetto) {
                    }
                })
                .animate();
    }

    /**
     * Each bitmap is recycled once and nulled, so repeat calls skip already freed ones.
     */
    private void recycleBitmap() {
        if (rainBitmap != null) {
            rainBitmap.recycle();
            rainBitmap = null;
        }
        if (starBitmap != null) {
            starBitmap.recycle();
            starBitmap = null;
        }
        if (hongbaoBitmap != null) {
            hongbaoBitmap.recycle();
            hongbaoBitmap = null;
        }
    }

    /**
     * Must run before getHongBaoAccess and setHongBaoingUI, which use these views.
     */
    private void initView(View view) {
        viewCountDownLayout = view.findViewById(R.id.wx_hongbao_fl_count_down);
        tvHongBaoContent = view.findViewById(R.id.hongbao_content);
        tvContinueHongBao = view.findViewById(R.id.tv_continue_hongbao);
        hongBaoFlash = view.findViewById(R.id.hongbao_flash);
        countTime = view.findViewById(R.id.tv_count_time);
        mDanmakuView = view.findViewById(R.id.wx_hongbao_danmakuView);
        tvHongbBaoMoney = view.findViewById(R.id.hongbao_money);
        rootView = view.findViewById(R.id.clRoot);

        hongBaoContainer = view.findViewById(R.id.hongBaoContainer);
        hongBao = view.findViewById(R.id.hongbao);
        hongBaoSplit1 = view.findViewById(R.id.wx_hongbao_split1);
        hongBaoSplit2 = view.findViewById(R.id.wx_hongbao_split2);
        hongBaoSplit3 = view.findViewById(R.id.wx_hongbao_split3);
        tvContinueHongBao.setOnClickListener(this);
    }

    /**
     * Called by the confetti manager for each new item: a random 0 to 9 gives stars for 0 and 1,
     * rain for 2 and 3, and a clickable envelope for 4 to 9, so about 60 percent can be tapped.
     */
    @Override
    public Confetto generateConfetto(Random random) {
        int index = random.nextInt(10);
        Logger.d("红包", "创建Bitmap");
        if (index < 2) {
            return new BitmapConfetto(starBitmap);
        } else if (index < 4) {
            return new BitmapConfetto(rainBitmap);
        }
        // Only the envelope is a clickable confetto, so taps on stars or rain never reach the
        // click listener.
        return new ClickableConfetto(hongbaoBitmap, 1);
    }

    @Override
    public void onClick(View v) {
        // Only the continue button is wired to this listener; it closes the result so another
        // envelope can be tapped.
        if (v.getId() == R.id.tv_continue_hongbao) {
            showSingleHongBao(false);
        }
    }
}
