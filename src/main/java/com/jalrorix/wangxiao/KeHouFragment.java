/*
 * Shows the after-class summary screen in two layers: a bar of five tabs whose pages are inflated
 * once into one frame and then only shown or hidden, and an overlay frame that plays a guided
 * sequence driven by a next button (PK result, optional MVP, group ranking, then the score and
 * teacher tabs). Each page loads its data lazily from a URL supplied by the host activity; the
 * response is cached in a field, and on completion the tab that is current at that moment is
 * rendered again. The PK, rank and MVP screens share one PK request, which splits the two groups
 * into the local user's group and the opponent. A main-thread handler drives the stepped score
 * bar, delayed sounds and the score explanation that hides itself, and delayed runnables start the
 * PK and MVP animations once their layouts are added. EventBus events for praise and received
 * medals update the shared room model and every counter on screen, and onDestroy clears the
 * handler and disposes each pending request.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.jakewharton.rxbinding2.view.RxView;
import com.valletix.wangxiao_base.HeadGridView;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.adapter.WxScoreAdapter;
import com.jalrorix.wangxiao.api.Api;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.ClassScore;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.MedalQueryInfo;
import com.jalrorix.wangxiao.bean.NextLesson;
import com.jalrorix.wangxiao.bean.PkInfo;
import com.jalrorix.wangxiao.bean.PkResult;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Zuoye;
import com.jalrorix.wangxiao.event.FavorEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.interfaces.ItemClickListener;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.view.ImageTextView;
import com.jalrorix.wangxiao.view.RankDrawable;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joor.Reflect;

/**
 * 课后总结
 */

public class KeHouFragment extends BaseFragment {
    /**
     * Handler message codes. UPDATE_PROGRESS carries the bar's current value in obj and posts
     * itself again until the target is reached; PLAY_SOUND carries a sound file name, so a queued
     * sound can be cancelled with removeMessages.
     */
    private static final int UPDATE_PROGRESS = 1;
    private static final int PLAY_SOUND = 2;
    /**
     * Cover images for the first three places in the school PK avatar grids, indexed by rank
     * position; later places get a numbered or plain cover instead.
     */
    private static final int[] RANKS = new int[]{R.drawable.wx_rank_first, R.drawable.wx_rank_second, R.drawable.wx_rank_third};
    private static final int HIDE_SCORE_EXPLAIN = 111;
    /**
     * Screen codes for selectBtn's overlay sequence. They are numbered apart from the 0–4 tab
     * indices; INDEX_SCORE and INDEX_TEACHER are shown by selecting tabs 3 and 4 of the main tab
     * bar.
     */
    private static final int INDEX_PK = 1;
    private static final int INDEX_RANK = 2;
    private static final int INDEX_SCORE = 3;
    private static final int INDEX_REPORT = 5;
    private static final int INDEX_TEACHER = 4;
    private static final int INDEX_MVP = 6;
    /**
     * Tab backgrounds in index order 0–4. The same index is used by selectTab, updateLayout,
     * showTabOnly and tabContents.
     */
    protected View[] tabs = new View[5];
    /**
     * One page per tab. Each is inflated into tabContentLayout on the first visit and afterwards
     * only shown or hidden, so a tab's views and loaded data survive switching between tabs.
     */
    private ViewGroup[] tabContents = new ViewGroup[5];
    /**
     * -1 until the first selectTab call; while it is -1, updateLayout matches no case and renders
     * nothing.
     */
    private int currentTabIndex = -1;
    /**
     * tabContentLayout holds the persistent tab pages; tabContentLayout2 is the overlay that
     * selectBtn empties and refills for every PK, rank, MVP or report screen.
     */
    private FrameLayout tabContentLayout,tabContentLayout2;
    private View tabLayout;
    private View btnAward;
    /**
     * Cached responses. A null value makes the matching get method send a request when its tab is
     * selected; a non-null value is reused on every later visit without a new request.
     */
    private Zuoye zuoye;
    private ViewGroup rankLayout;
    private ViewGroup pkLayout;
    private ViewGroup mvpLayout;
    private ExerciseReview exerciseReview;
    private NextLesson nextLesson;
    private MedalQueryInfo medals;
    private Api api;
    /**
     * One handle per request, disposed in onDestroy if still active. disposable belongs to the
     * medal request started by getMedals.
     */
    private Disposable zuoyeDisposable;
    private Disposable exerciseReviewDisposable;
    private Disposable nextLessonDisposable;
    private Disposable classScoreDisposable;
    private Disposable disposable;
    /**
     * Set only through newInstance; initData reads it to choose between opening on tab 0 and
     * starting the PK sequence.
     */
    private boolean isFirstStage;
    /**
     * Whether the local user is an instructor in the room, computed once in onCreate. It hides the
     * score and teacher tabs, replaces the PK figures with dashes and ends the next-button
     * sequence after the rank screen.
     */
    private boolean isInstructor = false;
    protected ProgressBar progressBar;
    /**
     * Target value of the score bar, in the bar's own units, set by updateProgress and approached
     * step by step in handleMessage.
     */
    private int totalProgress;
    protected TextView tvRate;
    private TextView tvExplain;
    private RecyclerView recyclerView;
    private View emptyView;
    private ImageView emptyHeader;
    private TextView emptyName;
    private TextView emptyNotice;
    /**
     * Adapters of the two rank lists, kept so onGetFavorEvent can refresh a single row; they are
     * null until the rank screen has been built.
     */
    private RankAdapter leftRankAdapter;
    private RankAdapter rightRankAdapter;
    /**
     * Set when the MVP animation starts, so a second call to animShowMvp does not replay it;
     * selectBtn clears it right before moving from PK to MVP.
     */
    private boolean mvpAnim;
    /**
     * MVP slots: index 0 is the center MVP, 1–4 the next ranked members of the local user's group
     * in order. The school layout fills only mvpZanNum[0] and mvpZanNum[1], for the left and right
     * group.
     */
    ImageView[] mvpBg = new ImageView[5];
    ImageView[] mvpHead = new ImageView[5];
    LabelView[] mvpTitle = new LabelView[5];
    LabelView[] mvpScore = new LabelView[5];
    View[] mvpZan = new View[5];
    LabelView[] mvpZanNum = new LabelView[5];
    ImageView mvpCenterFlag;
    ImageView mvpMeTag;
    View mvpCenterText;

    /**
     * PK result views, bound again by updateLayoutPk each time the PK screen is built; the school
     * variant rebinds pkResultTitle, pkResultLayout and the two group heads to its own layout.
     */
    ImageView pkResultImg0;
    ImageView pkResultImg1;
    ImageView pkResultImg2;
    ImageView pkResultImg3;
    ImageView pkResultImg4;
    ImageView pkResultImg5;
    ImageView groupBg1;
    ImageView groupBg2;
    ImageView groupHead1;
    ImageView groupHead2;
    LabelView groupTitle1;
    LabelView groupTitle2;
    LabelView groupScore1;
    LabelView groupScore2;
    LabelView groupInfo1;
    LabelView groupInfo2;
    LabelView myGroupInfo;
    LabelView groupScoreTitle1;
    LabelView groupScoreTitle2;
    View myTag;
    View pkResultLayout;
    ImageView pkResultTitle;
    /**
     * The local user's group (group 0 when the user is ranked in neither) and the other group,
     * both set together in getPkInfo from the same response.
     */
    private PkResult myPkResult;
    private PkResult opponentPkResult;
    private PkInfo pkInfoData;
    private Disposable pkInfoDisposable;
    /**
     * Praise counter on the pinned row of the local user on the big-class rank screen;
     * onGetFavorEvent updates it when the user receives praise.
     */
    private ImageTextView itvMe;
    /**
     * Embedded web fragment of the report screen, replaced on every visit.
     */
    private AbsWebViewFragment feedbackFragment;
    protected View tabLayout2;
    private ImageView btnClose;

    /**
     * Class score response; it is protected, so code outside this class can read or set it.
     */
    protected ClassScore classScoreData;
    /**
     * Exercise list fragment loaded from the plugin; kept so playStateChange can forward the
     * player state to it.
     */
    private BaseFragment exerciseReviewFragment;
    /**
     * Views of the school PK and MVP layouts, bound when those screens are built.
     */
    ConstraintLayout cl_left,cl_right,cl_mvp_left,cl_mvp_right;
    TextView left_title,right_title,left_average_score,right_average_score,tv_left_mvp_name,tv_right_mvp_name,right_mvp_title,left_mvp_title,tv_left_mvp_score,tv_right_mvp_score;
    ImageView left_mvp_head,right_mvp_head,iv_left_win_icon,iv_right_win_icon,iv_pk_mvp;
    HeadGridView left_user_list,right_user_list;
    /**
     * Tag under which the exercise fragment is registered, so an existing instance is found again
     * instead of creating a second one.
     */
    private static final String TAG_EXERCISE_FRAGMENT = "exercise_review_fragment";
    /**
     * Which side won in the school PK layout, read when its fade-in ends; a draw assigns no value
     * here.
     */
    int PkResultFlag;
    final int  FLAG_LEFT_SUCCESS = 1;
    final int FLAG_RIGHT_SUCCESS = 2;

    /**
     * The flag is stored on the instance directly rather than in fragment arguments.
     */
    public static KeHouFragment newInstance(boolean isFirstStage) {
        KeHouFragment fragment = new KeHouFragment();
        fragment.isFirstStage = isFirstStage;
        return fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each UPDATE_PROGRESS step takes the bar's value from obj, advances it and posts the next
        // step at once, until the value reaches totalProgress; onTabSelect removes pending steps
        // to stop it.
        if (msg.what == UPDATE_PROGRESS) {
            if (progressBar != null) {
                int right = (Integer) msg.obj;
                if (right < totalProgress) {
                    // The bar is measured in tens of 78 units: a 30-unit jump followed by 48 units
                    // covered in 6-unit steps. total counts the whole tens in the target,
                    // leftTotal those the bar has already passed.
                    int total = totalProgress / 78;
                    int leftTotal = right / 78;
                    // Inside the last, partial ten, or when the target is under 78, the bar creeps
                    // by 2, or by 1 for an odd target; both start from a multiple of 78, so they
                    // land exactly on totalProgress. Example: target 336 gives total 4, so from
                    // 312 the steps are 314, 316 … 336.
                    if (total == 0 || leftTotal >= total) {
                        if (totalProgress % 2 == 0) {
                            right += 2;
                        } else {
                            right += 1;
                        }
                    } else {
                        // right − leftTotal·30 is a multiple of 48 exactly at the start of each
                        // ten, and there the bar jumps 30; elsewhere it moves 6. From 0 this gives
                        // 30, 36 … 78, then 108, 114 … 156, then 186.
                        if ((right - leftTotal * 30) % 48 == 0) {
                            right += 30;
                        } else {
                            right += 6;
                        }
                    }
                    progressBar.setProgress(right);
                    // The next step is sent without delay, so the bar's speed depends only on how
                    // fast the main looper handles messages, one step each.
                    handler.sendMessage(Message.obtain(handler, UPDATE_PROGRESS, right));
                }
            }
            return true;
        } else if (msg.what == PLAY_SOUND) {
            // Sounds travel as messages so that a tab switch can cancel a queued one with
            // removeMessages(PLAY_SOUND) before it plays.
            String sound = (String) msg.obj;
            activity.playSound(sound);
            return true;
        } else if (msg.what == HIDE_SCORE_EXPLAIN) {
            hideScoreExplain();
            return true;
        }
        // Codes not handled here go to the base class handler.
        return super.handleMessage(msg);
    }

    /**
     * Requests the medal and teacher comment data, but only when the activity supplies a
     * reward_task URL. onComplete renders the current tab without reloading, so the teacher tab
     * fills in once the data arrives; on error medals stays unchanged and no render happens.
     */
    private void getMedals() {
        String url = activity.getHttpUrls().get("reward_task");
        if (!TextUtils.isEmpty(url)) {
            ApiHandler.getBaseApi().getMedals(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<MedalQueryInfo>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            disposable = d;
                        }

                        @Override
                        public void onNext(MedalQueryInfo medalQueryInfo) {
                            medals = medalQueryInfo;
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMedalGot(MedalQueryInfo.MedalMsg event) {
        if (medals != null && medals.medal_msg != null) {
            if (medals.medal_msg.contains(event)) {
                medals.medal_msg.remove(event);
            }
            if (medals.medal_msg.size() == 0 && btnAward != null) {
                btnAward.setVisibility(View.GONE);
            }
        }
    }

    private void checkMedals() {
        // Opens GetMedalActivity only when the medal response succeeded (error_code 0) and still
        // lists at least one medal; otherwise nothing happens. The cast to Serializable for the
        // extra requires the list's runtime class to be serializable.
        if (medals != null && medals.error_code == 0 && medals.medal_msg != null && medals.medal_msg.size() > 0) {
            Intent intent = new Intent(activity, GetMedalActivity.class);
            intent.putExtra("medal_msg", (Serializable) medals.medal_msg);
            intent.putExtra("user_name", medals.user_name);
            intent.putExtra("user_headimg", medals.user_headimg);
            intent.putExtra("hide_share", activity.hideShare);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instructor flag is computed here because initView, called later from onViewCreated,
        // reads it to hide tabs.
        api = ApiHandler.getBaseApi();
        if (activity.getRoomData() != null) {
            // A missing room or a missing entry for the local user leaves isInstructor false.
            Room.User welcomeUser = activity.getRoomData().getUser(activity.welcome.id);
            isInstructor = welcomeUser != null && welcomeUser.isInstructor();
        }
    }

    @Override
    public void onDestroy() {
        // Removing every handler message and runnable first stops delayed sounds, score bar steps
        // and the 500 ms animation runnables from touching views after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // Each request handle is disposed only if it was assigned and is still active; disposal
        // drops its pending onNext and onComplete callbacks.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (pkInfoDisposable != null && !pkInfoDisposable.isDisposed()){
            pkInfoDisposable.dispose();
        }
        if (classScoreDisposable != null && !classScoreDisposable.isDisposed()) {
            classScoreDisposable.dispose();
        }
        if (exerciseReviewDisposable != null && !exerciseReviewDisposable.isDisposed()) {
            exerciseReviewDisposable.dispose();
        }
        if (nextLessonDisposable != null && !nextLessonDisposable.isDisposed()) {
            nextLessonDisposable.dispose();
        }
        if (zuoyeDisposable != null && !zuoyeDisposable.isDisposed()) {
            zuoyeDisposable.dispose();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_ke_hou, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // OTT devices get a solid green background instead of the drawable.
        if (activity.isOtt) {
            view.setBackgroundColor(0xFF66BB6A);
        } else {
            view.setBackgroundResource(R.drawable.wx_interupt_bg);
        }
        tabContentLayout = view.findViewById(R.id.content_frame);
        tabContentLayout2 = view.findViewById(R.id.content_frame2);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout2 = view.findViewById(R.id.tab_layout2);
        btnClose = view.findViewById(R.id.btn_close);
        ImageView contentBg = view.findViewById(R.id.content_bg);
        Glide.with(activity).load(R.drawable.wx_ke_hou_bg).into(contentBg);
        // A tap anywhere on the root toggles the activity's control bar; throttleFirst drops
        // further taps within one second.
        RxView.clicks(view).throttleFirst(1, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                activity.toggleControlBar();
            }
        });
        // initView must come before initData, because selectTab and selectBtn use the tab and
        // button views it binds.
        initView(view);
        initData();
    }

    protected void initData() {
        // Medals are requested in every case, since both the teacher tab and the end of the
        // instructor sequence use them.
        getMedals();
        // The first stage, or a room without students, opens directly on tab 0; otherwise the
        // guided sequence starts at the PK screen after 500 ms. The delay runs through the
        // handler, so onDestroy cancels it if the fragment goes away first.
        if (isFirstStage || activity.noStudent()) {
            selectTab(0);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectBtn(INDEX_PK, false);
                }
            }, 500);
        }
    }

    protected void initView(View view) {
        // The order of these lookups defines the indices 0–4 used everywhere else.
        tabs[0] = view.findViewById(R.id.tab1_bg);
        tabs[1] = view.findViewById(R.id.tab2_bg);
        tabs[2] = view.findViewById(R.id.tab3_bg);
        tabs[3] = view.findViewById(R.id.tab4_bg);
        tabs[4] = view.findViewById(R.id.tab5_bg);
        // Instructors, in the room or at school, get no score or teacher tab; D-pad focus from the
        // third tab is sent to the PK button and back, so focus cannot land on the hidden tabs.
        if (isInstructor || activity.isSchoolInstructor) {
            tabs[3].setFocusable(false);
            tabs[4].setFocusable(false);
            tabs[3].setVisibility(View.GONE);
            tabs[4].setVisibility(View.GONE);
            tabs[2].setNextFocusDownId(R.id.btn_pk);
            tabs[2].setNextFocusRightId(R.id.btn_pk);
            view.findViewById(R.id.btn_pk).setNextFocusUpId(tabs[2].getId());
        }
        // Each tab's click stream is mapped to its own index so the five streams can be merged
        // into one stream of indices.
        Observable[] tabClickList = new Observable[5];
        for (int i = 0; i < tabClickList.length; i++) {
            final int position = i;
            tabClickList[i] = RxView.clicks(tabs[i]).map(new Function<Object, Integer>() {
                @Override
                public Integer apply(Object o) throws Exception {
                    return position;
                }
            });
            // On OTT, moving D-pad focus onto a tab selects it without a click.
            if (activity.isOtt) {
                final int index = i;
                tabs[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            selectTab(index);
                        }
                    }
                });
            }
        }
        // Merged before throttling, so two taps on different tabs within one second still count as
        // one.
        tabClickList[0].mergeWith(tabClickList[1])
                .mergeWith(tabClickList[2])
                .mergeWith(tabClickList[3])
                .mergeWith(tabClickList[4]).throttleFirst(1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                selectTab(integer);
            }
        });
        View pk = view.findViewById(R.id.btn_pk);
        View rank = view.findViewById(R.id.btn_rank);
        View report = view.findViewById(R.id.btn_feedback);
        // Disabled and INVISIBLE, the report button keeps its place in the layout but cannot be
        // used on OTT or in answer mode.
        if (activity.isOtt || activity.answer_model) {
            report.setEnabled(false);
            report.setVisibility(View.INVISIBLE);
        }
        // Without students there are no PK or rank results, so both buttons are disabled and
        // hidden.
        if (activity.noStudent()) {
            pk.setEnabled(false);
            rank.setEnabled(false);
            pk.setVisibility(View.INVISIBLE);
            rank.setVisibility(View.INVISIBLE);
        }
        Observable<Integer> pkClick = RxView.clicks(pk).map(new Function<Object, Integer>() {
            @Override
            public Integer apply(Object o) throws Exception {
                return INDEX_PK;
            }
        });
        Observable<Integer> rankClick = RxView.clicks(rank).map(new Function<Object, Integer>() {
            @Override
            public Integer apply(Object o) throws Exception {
                return INDEX_RANK;
            }
        });
        Observable<Integer> reportClick = RxView.clicks(report).map(new Function<Object, Integer>() {
            @Override
            public Integer apply(Object o) throws Exception {
                return INDEX_REPORT;
            }
        });
        // The report screen is the only single step: its close button returns straight to the tabs
        // instead of moving on.
        pkClick.mergeWith(rankClick).mergeWith(reportClick).throttleFirst(1, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer i) throws Exception {
                selectBtn(i, i == INDEX_REPORT);
            }
        });
        // -1 is View.NO_ID, which clears each explicit focus target; only the up direction is then
        // pointed at the fullscreen control.
        if (activity.isSchoolInstructor){
            btnClose.setNextFocusUpId(-1);
            btnClose.setNextFocusDownId(-1);
            btnClose.setNextFocusLeftId(-1);
            btnClose.setNextFocusRightId(-1);
            btnClose.setNextFocusUpId(R.id.live_action_fullscreen);
        }
    }

    protected void selectTab(int index) {
        // Selecting the current tab again does nothing, so focus changes and clicks on the same
        // tab never reload it.
        if (currentTabIndex == index) {
            return;
        }
        // The first selection only marks the tab. Later ones also restore the previous tab's
        // background, cancel a queued sound and play the click sound, while the new page can still
        // queue its own sound afterwards.
        if (currentTabIndex == -1) {
            tabs[index].setBackgroundResource(R.drawable.wx_ke_hou_tab_selected);
        } else {
            tabs[currentTabIndex].setBackgroundResource(R.drawable.wx_ke_hou_tab_normal);
            tabs[index].setBackgroundResource(R.drawable.wx_ke_hou_tab_selected);
            handler.removeMessages(PLAY_SOUND);
            activity.playSound("07-点击按钮.mp3");
        }
        // currentTabIndex must be updated before onTabSelect, which renders and shows the page for
        // that index.
        currentTabIndex = index;
        onTabSelect();
    }

    /**
     * Used by the score and teacher steps so the tab bar shows only the page being presented;
     * resetTabs undoes it at the end of the sequence.
     */
    private void showTabOnly(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    private void resetTabs() {
        for (View tab : tabs) {
            // For instructors the loop changes nothing, leaving their hidden tabs hidden.
            if (!isInstructor && !activity.isSchoolInstructor) {
                tab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one screen of the overlay sequence and rewires the close/next button for it. The
     * button shows a close icon for a single step and a next icon otherwise, takes focus for D-pad
     * users, and gets a new listener on every call, so only the latest screen decides what
     * follows. The switch below then shows the screen: PK, rank and MVP rebuild tabContentLayout2
     * from a fresh layout and request PK data, while score and teacher reuse the tab pages.
     */
    private void selectBtn(final int index, final boolean singleStep){
        btnClose.setImageResource(singleStep ? R.drawable.wx_btn_close : R.drawable.wx_btn_next);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.requestFocus();
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singleStep) {
                    hideTabContent2();
                }else{
                    // From PK: without a ranking for the local group, go to rank. Go to MVP for a
                    // school instructor when both groups are ranked, or when the local group has
                    // at least five ranked members to fill the five MVP slots; otherwise skip MVP.
                    if (index == INDEX_PK){
                        if (myPkResult == null || myPkResult.rank == null) {
                            selectBtn(INDEX_RANK, false);
                        } else if ((activity.isSchoolInstructor && !myPkResult.rank.isEmpty() && opponentPkResult.rank != null && !opponentPkResult.rank.isEmpty()) || (myPkResult.rank.size() >= 5)) {
                            // Cleared so the MVP animation plays again on the freshly built MVP
                            // screen.
                            mvpAnim = false;
                            selectBtn(INDEX_MVP, false);
                        } else {
                            selectBtn(INDEX_RANK, false);
                        }
                    }else if (index == INDEX_MVP){
                        selectBtn(INDEX_RANK, false);
                    }else if (index == INDEX_RANK){
                        // Instructors end the sequence after the rank screen: medals are offered
                        // unless fullscreen is forced, then the tabs return on tab 0. Everyone
                        // else continues to the score step.
                        if (isInstructor) {
                            if (!getBaseActivity().forceFullscreen) {
                                checkMedals();
                            }
                            selectTab(0);
                            resetTabs();
                            hideTabContent2();
                        } else {
                            selectBtn(INDEX_SCORE, false);
                        }
                    }else if (index == INDEX_SCORE){
                        selectBtn(INDEX_TEACHER, false);
                    }else if (index == INDEX_TEACHER){
                        // End of the sequence: back to tab 0, with all tabs shown again and both
                        // tab bars restored.
                        selectTab(0);
                        resetTabs();
                        hideTabContent2();
                    }
                }
            }
        });
        switch(index){
            case INDEX_PK:
                // Both tab bars and the tab pages are hidden while the overlay fills the whole
                // content area.
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                setContent2LayoutParams(true);
                // Old overlay content is removed before the new layout is added, so each visit
                // inflates fresh views and the view fields are bound anew.
                tabContentLayout2.removeAllViews();
                // getPkInfo is called before the layout is added. With data already cached it does
                // nothing and the update below renders at once; otherwise the update returns early
                // and getPkInfo's onNext renders the screen when the response arrives.
                getPkInfo(index);
                if (activity != null && activity.isSchoolInstructor){
                    pkLayout = addContentView2(R.layout.layout_wx_ke_hou_tab1_for_school);
                    updateLayputPkSchool();
                }else{
                    pkLayout = addContentView2(R.layout.layout_wx_ke_hou_tab1);
                    updateLayoutPk();
                }
                break;
            case INDEX_RANK:
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                setContent2LayoutParams(true);
                tabContentLayout2.removeAllViews();
                getPkInfo(index);
                rankLayout = addContentView2(R.layout.layout_wx_ke_hou_tab2);
                updateLayoutRank();
                break;
            case INDEX_SCORE:
                // The score and teacher steps use the regular tab pages: the main tab bar stays,
                // the second bar and the overlay are hidden, and only the matching tab remains
                // visible.
                tabLayout.setVisibility(View.VISIBLE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.VISIBLE);
                tabContentLayout2.setVisibility(View.GONE);
                tabContentLayout2.removeAllViews();
                selectTab(3);
                showTabOnly(3);
                break;
            case INDEX_TEACHER:
                tabLayout.setVisibility(View.VISIBLE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.VISIBLE);
                tabContentLayout2.setVisibility(View.GONE);
                tabContentLayout2.removeAllViews();
                selectTab(4);
                showTabOnly(4);
                break;
            case INDEX_REPORT:
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                // The report is inset between the frame2 guidelines rather than full screen, and
                // its content is an embedded web fragment.
                setContent2LayoutParams(false);
                tabContentLayout2.removeAllViews();
                updateLayoutReport();
                break;
            case INDEX_MVP:
                tabLayout.setVisibility(View.GONE);
                tabLayout2.setVisibility(View.GONE);
                tabContentLayout.setVisibility(View.GONE);
                tabContentLayout2.setVisibility(View.VISIBLE);
                setContent2LayoutParams(true);
                tabContentLayout2.removeAllViews();
                getPkInfo(index);
                if (activity != null && activity.isSchoolInstructor){
                    mvpLayout = addContentView2(R.layout.layout_wx_ke_hou_tab_mvp_for_school);
                    updateLayoutMvpSchool();
                }else{
                    mvpLayout = addContentView2(R.layout.layout_wx_ke_hou_tab_mvp2);
                    updateLayoutMvp();
                }
                // The MVP sound starts as the screen is built, before the 500 ms delayed
                // animation.
                activity.playSound("6.MVP音效.mp3");
                break;
        }
    }

    private void setContent2LayoutParams(boolean isFull) {
        // In full mode all four edges are constrained to the parent (0 is
        // ConstraintLayout.LayoutParams.PARENT_ID); otherwise to the four frame2 guidelines.
        // Setting the params again applies the change.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tabContentLayout2.getLayoutParams();
        lp.topToTop = isFull ? 0 : R.id.frame2_top_guideline;
        lp.bottomToBottom = isFull ? 0 : R.id.frame2_bottom_guideline;
        lp.rightToRight = isFull ? 0 : R.id.frame2_right_guideline;
        lp.leftToLeft = isFull ? 0 : R.id.frame2_left_guideline;
        tabContentLayout2.setLayoutParams(lp);
    }

    private void hideTabContent2() {
        // Returns from the overlay to the tab view; the overlay's content stays until the next
        // selectBtn removes it.
        btnClose.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout2.setVisibility(View.VISIBLE);
        tabContentLayout.setVisibility(View.VISIBLE);
        tabContentLayout2.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFavorEvent(FavorEvent event){
        // Events can arrive while the fragment has no activity or room; they are logged and
        // dropped.
        if (activity == null){
            LoggerUtil.e("onGetFavorEvent中activity为空");
            return;
        }
        Room room = activity.getRoomData();
        if (room == null){
            LoggerUtil.e("room为空");
            return;
        }
        Room.User fromUser = room.getUser(event.from_user_id);
        Room.User targetUser = room.getUser(event.target_user_id);
        // The sender's praise list gains the target only once, and that list decides on the next
        // bind whether the praise button is disabled; the target's count grows by one for every
        // event.
        if (fromUser != null && fromUser.praise_list != null && !fromUser.praise_list.contains(event.target_user_id)){
            fromUser.praise_list.add(event.target_user_id);
        }
        if (targetUser != null){
            targetUser.praise_count++;
        }

        if (event.target_user_id == activity.welcome.id && itvMe != null && targetUser != null){
            itvMe.setText(String.valueOf(targetUser.praise_count));
        }
        // The rank adapters exist only after the rank screen has been built.
        if (leftRankAdapter != null){
            leftRankAdapter.refreshRankItem(event.target_user_id);
            rightRankAdapter.refreshRankItem(event.target_user_id);
        }
        // MVP slots follow the local group's rank order, so slot i shows member i's count. In the
        // school layout only slot 0, the local group's top member, belongs to this group, hence
        // the break after the first update.
        if (myPkResult != null && myPkResult.rank != null){
            List<PkResult.Rank> rankList = myPkResult.rank;
            for (int i = 0; i < rankList.size() && i < mvpZanNum.length; i++){
                PkResult.Rank rank = rankList.get(i);
                if (rank == null) continue;
                Room.User user = room.getUser(rank.user_id);
                if (user != null && mvpZanNum[i] != null){
                    mvpZanNum[i].setText(String.valueOf(user.praise_count));
                    if (activity.isSchoolInstructor){
                        break;
                    }
                }
            }
        }
        // For a school instructor slot 1 holds the opponent group's top member.
        if (activity.isSchoolInstructor && opponentPkResult != null && opponentPkResult.rank != null){
            PkResult.Rank rank = opponentPkResult.rank.get(0);
            if (rank != null){
                if (mvpZanNum.length > 0 && mvpZanNum[1] != null){
                    Room.User user = room.getUser(rank.user_id);
                    if (user !=null && mvpZanNum[1] != null){
                        mvpZanNum[1].setText(String.valueOf(user.praise_count));
                    }
                }
            }
        }

    }

    /**
     * Renders the current tab from cached data. With reLoad the tab's request is sent first if its
     * data is missing; the request completes later and calls updateLayout(false), so the page
     * renders once now with whatever is cached and again when the data arrives. The teacher tab
     * requests medals only when none are cached.
     */
    private void updateLayout(boolean reLoad) {
        switch (currentTabIndex) {
            case 0:
                if (reLoad) {
                    getExerciseReview();
                }
                updateTabExercise();
                break;
            case 1:
                if (reLoad) {
                    getNextLesson();
                }
                updateTabNextLesson();
                break;
            case 2:
                if (reLoad) {
                    getZuoye();
                }
                updateTabZuoYe();
                break;
            case 3:
                if (reLoad) {
                    getClassScore();
                }
                updateTabScore();
                break;
            case 4:
                if (medals == null && reLoad) {
                    getMedals();
                }
                updateTabTeacher();
                break;
        }
    }

    private void onTabSelect() {
        // Pending steps are removed so the score bar stops when leaving the score tab;
        // updateProgress starts it again from 0.
        handler.removeMessages(UPDATE_PROGRESS);
        updateLayout(true);
        // Only the current tab's page is visible; pages not yet inflated are skipped.
        for (int i = 0; i < tabContents.length; i++) {
            if (tabContents[i] != null) {
                tabContents[i].setVisibility(i == currentTabIndex ? View.VISIBLE : View.GONE);
            }
        }
        GuideHelper.hideGuide();
        // On the score tab a guide bubble appears after 2000 ms, anchored to the question icon of
        // the first score row. If the list has no rows yet the lookup throws, and the exception is
        // only printed.
        if (currentTabIndex == 3) {
            delayHandle(2000, new RxTimerUtil.IRxNext() {
                @Override
                public void onTick(Long number) {

                }

                @Override
                public void onFinish() {
                    try {
                        GuideHelper.showSpecialWxGuide(getActivity(), recyclerView.getChildAt(0).findViewById(R.id.ivQuestion), GuideInfo.SCORE_REPORT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void updateTabTeacher() {
        // On the first visit the page is inflated and its sound queued 100 ms later. The camera
        // layout, with the face photo and focus evaluation, is used only on devices that are not
        // old and have a camera; the same condition decides below whether those fields are filled.
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            if (!activity.isOldDevice() && activity.hasCamera) {
                tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab7);
            } else {
                tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab7_old);
            }
        }
        ViewGroup tab7 = tabContents[currentTabIndex];
        // btnAward is looked up on every render, so onMedalGot always hides the button of the
        // current page.
        btnAward = tab7.findViewById(R.id.btnAward);
        if (medals != null) {
            TextView teacherComment = tab7.findViewById(R.id.tv_ke_hou_teacher_comment_detail);
            if (!activity.isOldDevice() && activity.hasCamera) {
                if (!TextUtils.isEmpty(medals.camera_capture)) {
                    ImageView ivFace = tab7.findViewById(R.id.iv_face);
                    GlideUtil.loadImage(activity, medals.camera_capture, ivFace);
                }
                if (medals.lesson_evaluation_v2 != null) {
                    if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.title)) {
                        TextView teacherTitle = tab7.findViewById(R.id.tv_ke_hou_teacher_comment_title);
                        teacherTitle.setText(medals.lesson_evaluation_v2.title);
                    }
                    if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.focus_evaluation)) {
                        TextView focus_evaluation = tab7.findViewById(R.id.tv_focus_eveluation);
                        focus_evaluation.setMovementMethod(ScrollingMovementMethod.getInstance());
                        focus_evaluation.setText(medals.lesson_evaluation_v2.focus_evaluation);
                    }
                }
            }
            // The detail text joins the non-empty evaluation parts in a fixed order, each followed
            // by a newline except the closing bye. Example: only pk_evaluation "A" and bye "B"
            // give "A\nB".
            String teacherCommentDetail = "";
            if (medals.lesson_evaluation_v2 != null) {
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.pk_evaluation)) {
                    teacherCommentDetail += medals.lesson_evaluation_v2.pk_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.attendance_evaluation)) {
                    teacherCommentDetail += medals.lesson_evaluation_v2.attendance_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.exercise_correct_rate_evaluation)) {
                    teacherCommentDetail += medals.lesson_evaluation_v2.exercise_correct_rate_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.rank_evaluation)) {
                    teacherCommentDetail += medals.lesson_evaluation_v2.rank_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.hong_bao_evaluation)) {
                    teacherCommentDetail += medals.lesson_evaluation_v2.hong_bao_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.forbid_talk_evaluation)) {
                    teacherCommentDetail += medals.lesson_evaluation_v2.forbid_talk_evaluation + "\n";
                }
                if (!TextUtils.isEmpty(medals.lesson_evaluation_v2.bye)) {
                    teacherCommentDetail += medals.lesson_evaluation_v2.bye;
                }
            }
            if (!TextUtils.isEmpty(teacherCommentDetail)) {
                teacherComment.setText(teacherCommentDetail);
                teacherComment.setMovementMethod(ScrollingMovementMethod.getInstance());
            } else {
                teacherComment.setText(WxUtils.format("%s\n%s",
                        TextUtils.isEmpty(medals.lesson_evaluation) ? "" : medals.lesson_evaluation,
                        TextUtils.isEmpty(medals.medal_guide) ? "" : medals.medal_guide));
            }
        }
        // The award button appears only while unreceived medals remain and fullscreen is not
        // forced; its click opens the medal screen.
        if (medals != null && medals.medal_msg != null && medals.medal_msg.size() > 0) {
            if (!getBaseActivity().forceFullscreen) {
                btnAward.setVisibility(View.VISIBLE);
                btnAward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkMedals();
                    }
                });
            } else {
                btnAward.setVisibility(View.GONE);
            }
        } else {
            btnAward.setVisibility(View.GONE);
        }
    }

    private void updateTabZuoYe() {
        // The page is inflated once with its sound; the content below is rebuilt on every call.
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab6);
        }
        ViewGroup tab6 = tabContents[currentTabIndex];
        if (zuoye != null) {
            LabelView titleView = tab6.findViewById(R.id.title_view);
            TextView tvNoZuoye = tab6.findViewById(R.id.tv_no_zuoye);
            LabelView tipsView = tab6.findViewById(R.id.tips_view);
            ImageView imageView = tab6.findViewById(R.id.zuo_ye_img);
            View frame = tab6.findViewById(R.id.zuo_ye_frame);
            LinearLayout list = tab6.findViewById(R.id.zuo_ye_list);

            // An empty exercise list shows the no-Zuoye text and hides the tips and title.
            if (zuoye.exercise.size() == 0) {
                tvNoZuoye.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
            } else {
                tipsView.setText(zuoye.tips);
                titleView.setText(zuoye.title);
            }
            // The list is cleared first, so the render before the data arrives and the one after
            // it do not duplicate rows.
            list.removeAllViews();
            // Items are numbered from 1 and "<br>" in titles becomes a line break; tapping a row
            // opens its target through the activity.
            for (int i = 0; i < zuoye.exercise.size(); i++) {
                final Zuoye.ExerciseBean exerciseBean = zuoye.exercise.get(i);
                View itemLayout = getLayoutInflater().inflate(R.layout.layout_zuo_ye_item, list, false);
                TextView title = itemLayout.findViewById(R.id.zuo_ye_title);
                TextView score = itemLayout.findViewById(R.id.zuo_ye_score);
                View itemRoot = itemLayout.findViewById(R.id.itemRoot);
                title.setText((i + 1) + "." + exerciseBean.title.replaceAll("<br>", "\n"));
                score.setText("+" + exerciseBean.score + "学分");
                itemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openView(exerciseBean.target);
                    }
                });
                list.addView(itemLayout);
            }

            // With an image the text frame ends at v_guideline3, leaving room beside it; without
            // one it extends to v_guideline2.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) frame.getLayoutParams();
            if (!TextUtils.isEmpty(zuoye.img_url)) {
                lp.rightToRight = R.id.v_guideline3;
                Glide.with(activity).load(zuoye.img_url).into(imageView);
            } else {
                lp.rightToRight = R.id.v_guideline2;
            }
            frame.setLayoutParams(lp);

            list.setVisibility(View.VISIBLE);
        }
    }

    private void updateTabNextLesson() {
        // Missing time or name is shown as a fixed placeholder text. School instructors see
        // neither the tips title, made INVISIBLE so it keeps its space, nor the description; the
        // description appears only when non-empty, with "<br>" turned into newlines and the text
        // scrollable.
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab5);
        }
        if (nextLesson != null) {
            ViewGroup tab5 = tabContents[currentTabIndex];
            LabelView titleView = tab5.findViewById(R.id.title_view);
            LabelView timeView = tab5.findViewById(R.id.time_view);
            LabelView nameView = tab5.findViewById(R.id.name_view);
            TextView descView = tab5.findViewById(R.id.desc_view);
            Group descGroup = tab5.findViewById(R.id.desc);
            titleView.setText(nextLesson.tips);
            if (activity.isSchoolInstructor){
                titleView.setVisibility(View.INVISIBLE);
            }
            timeView.setText(TextUtils.isEmpty(nextLesson.time) ? "无" : nextLesson.time);
            nameView.setText(TextUtils.isEmpty(nextLesson.name) ? "无" : nextLesson.name);
            String desc = nextLesson.desc == null ? "" : nextLesson.desc;
            if (!TextUtils.isEmpty(desc) && !activity.isSchoolInstructor) {
                descGroup.setVisibility(View.VISIBLE);
                descView.setText(desc.replaceAll("<br>", "\n"));
                descView.setMovementMethod(new ScrollingMovementMethod());
            }
        }
    }

    private void updateTabScore() {
        // The page is inflated once with its sound; everything below waits until classScoreData
        // exists, so the first render of a visit without data shows the bare page.
        if (tabContents[currentTabIndex] == null) {
            handler.removeMessages(PLAY_SOUND);
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "08公布结果-信息上浮呈现.mp3"), 100);
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab3);
        }
        if (classScoreData != null) {
            ViewGroup tab3 = tabContents[currentTabIndex];
            ImageView head = tab3.findViewById(R.id.wx_ke_hou_score_header);
            TextView name = tab3.findViewById(R.id.wx_ke_hou_rank_name);
            tvRate = tab3.findViewById(R.id.wx_ke_hou_rank_rate);
            recyclerView = tab3.findViewById(R.id.wx_ke_hou_score_list);
            progressBar = tab3.findViewById(R.id.wx_ke_hou_score_progress);
            tvExplain = tab3.findViewById(R.id.tvExplain);
            // The empty-state stub differs on OTT. It is inflated at most once, and the views
            // inside it are kept in emptyView and its companion fields for later renders.
            ViewStub stub = activity.isOtt ? tab3.findViewById(R.id.wx_no_score_view_ott) : tab3.findViewById(R.id.wx_no_score_view);
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.wx_default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .circleCrop()
                    .dontAnimate();
            Glide.with(activity).load(classScoreData.head_img).
                    apply(options).into(head);
            name.setText(classScoreData.name);
            // rank is a fraction of the class; 0.456, for example, becomes 45 after truncation.
            int rankInt = (int) (classScoreData.rank * 100);
            Room room = activity.getRoomData();
            // Recomputed from the room at render time; a room instructor sees neither the rate
            // text nor the bar.
            boolean isLocalInstructor = room != null && room.getUser(activity.welcome.id) != null && room.getUser(activity.welcome.id).isInstructor();
            if (isLocalInstructor) {
                tvRate.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                updateProgress(rankInt);
            }
            // With no score items the list, avatar and name are hidden and the empty state shows
            // the avatar, name and a notice instead.
            if (classScoreData.scoreDetails == null || classScoreData.scoreDetails.size() <= 0) {
                Logger.d("没有item");
                if (emptyView == null) {
                    emptyView = stub.inflate();
                    emptyHeader = emptyView.findViewById(R.id.wx_ke_hou_no_score_header);
                    emptyName = emptyView.findViewById(R.id.wx_ke_hou_no_score_name);
                    emptyNotice = emptyView.findViewById(R.id.wx_ke_hou_no_score_notice);
                }
                recyclerView.setVisibility(View.GONE);
                head.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                Glide.with(activity).load(classScoreData.head_img).apply(options).into(emptyHeader);
                emptyName.setText(classScoreData.name);
                emptyNotice.setText("本次学习时间过短，没有获得学分，\n\n 请退出后重新进入教室学习！超过50%以上才可以获得学分哦！");
            } else {
                Logger.d("item长度：" + classScoreData.scoreDetails.size());
                recyclerView.setVisibility(View.VISIBLE);
                head.setVisibility(View.VISIBLE);
                name.setVisibility(View.VISIBLE);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            // Without a camera, the first score item whose description contains the fixed marker
            // text is removed before binding. The removal changes classScoreData.scoreDetails
            // itself, not a copy.
            if (!activity.hasCamera && classScoreData.scoreDetails != null) {
                Iterator<ClassScore.ScoreItem> it = classScoreData.scoreDetails.iterator();
                while (it.hasNext()) {
                    ClassScore.ScoreItem scoreItem = it.next();
                    if (scoreItem.desc.contains("专心听讲学分")) {
                        it.remove();
                        break;
                    }
                }
            }
            // A new adapter is created on every render, so the list always reflects the current
            // scoreDetails.
            WxScoreAdapter adapter = new WxScoreAdapter(activity, false, classScoreData.scoreDetails, activity.getRoomData());
            setScoreAdapter(adapter);
        }
    }

    protected void setScoreAdapter(WxScoreAdapter adapter) {
        // Tapping an item shows its explanation; removing the pending hide first gives each tap
        // the full two seconds.
        recyclerView.setAdapter(adapter);
        adapter.setItemClickListener(new ItemClickListener<String>() {
            @Override
            public void clicked(String integer) {
                handler.removeMessages(HIDE_SCORE_EXPLAIN);
                showScoreExplain(integer);
            }
        });
    }

    /**
     * Maps a percentage onto the bar: 78 units per ten and 48/10 of a unit per one, truncated.
     * Example: 45 gives shi 4 and ge 5, so 4·78 + 5·48/10 = 312 + 24 = 336; values 100–109 use
     * 750. The bar sound is queued 300 ms later unless the rate is 0, and the first step, starting
     * from 0, is posted at once.
     */
    protected void updateProgress(int rankInt) {
        tvRate.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tvRate.setText("超过本班" + rankInt + "%的同学");
        int ge = rankInt % 10;
        int shi = rankInt / 10;
        if (shi == 10) {
            this.totalProgress = 750;
        } else {
            this.totalProgress = (shi * 78) + (ge * 48 / 10);
        }
        if (rankInt != 0) {
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND, "9.学分报告进度条.mp3"), 300);
        }
        handler.sendMessage(Message.obtain(handler, UPDATE_PROGRESS, 0));
    }

    private void showScoreExplain(String explain) {
        // Shows the tapped item's explanation and schedules HIDE_SCORE_EXPLAIN, which
        // handleMessage turns into hideScoreExplain after two seconds.
        tvExplain.setText(explain);
        tvExplain.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(HIDE_SCORE_EXPLAIN, 2000);
    }

    private void hideScoreExplain() {
        // INVISIBLE keeps the label's space, so the layout does not shift when it hides.
        tvExplain.setVisibility(View.INVISIBLE);
    }

    private void updateLayoutRank(){
        // Returns without rendering until PK data exists; getPkInfo's onNext calls this again once
        // the response is in.
        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()){
            return;
        }
        ImageView rank1 = rankLayout.findViewById(R.id.wx_ke_hou_rank_column);
        ImageView rank2 = rankLayout.findViewById(R.id.wx_ke_hou_rank_column2);
        ImageView head1 = rankLayout.findViewById(R.id.group1_head);
        TextView title1 = rankLayout.findViewById(R.id.group1_title);
        RecyclerView pkList1 = rankLayout.findViewById(R.id.wx_ke_hou_pk_list1);
        ImageView head2 = rankLayout.findViewById(R.id.group2_head);
        TextView title2 = rankLayout.findViewById(R.id.group2_title);
        RecyclerView pkList2 = rankLayout.findViewById(R.id.wx_ke_hou_pk_list2);
        ConstraintLayout pkRankTitle = rankLayout.findViewById(R.id.pk_rank_title);
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();

        Glide.with(activity)
                .load(R.drawable.wx_ke_hou_rank_column_img)
                .into(rank1);
        Glide.with(activity)
                .load(R.drawable.wx_ke_hou_rank_column_img)
                .into(rank2);
        // The left column is always the local user's group and the right the opponent, as split in
        // getPkInfo.
        Glide.with(activity).load(myPkResult.img).apply(options).into(head1);
        Glide.with(activity).load(opponentPkResult.img).apply(options).into(head2);
        title1.setText(myPkResult.name);
        title2.setText(opponentPkResult.name);
        // The adapter checks stop a list in the same rank layout from being bound twice; a new
        // visit inflates new lists and so gets new adapters.
        if (pkList1.getAdapter() == null){
            // In big classes the local user's own row is pinned above the lists when the user is
            // ranked in the local group, styled in white and with a praise counter instead of a
            // praise button.
            if (activity.isBigClass) {
                PkResult.Rank myRank = findRankByUserId(myPkResult.rank, activity.welcome.id);
                Room.User myUser = activity.getRoomData().getUser(activity.welcome.id);
                if (myRank != null) {
                    pkRankTitle.setVisibility(View.VISIBLE);
                    ImageTextView itvRank = rankLayout.findViewById(R.id.itv_rank);
                    ImageView header = rankLayout.findViewById(R.id.wx_ke_hou_rank_item_header);
                    LabelView tvName = rankLayout.findViewById(R.id.wx_ke_hou_rank_item_name);
                    LabelView tvRankRate = rankLayout.findViewById(R.id.wx_ke_hou_rank_item_rate);
                    LabelView tvScore = rankLayout.findViewById(R.id.wx_ke_hou_rank_item_socre);
                    View frame = rankLayout.findViewById(R.id.wx_rank_item_frame);
                    LabelView tvTime = rankLayout.findViewById(R.id.wx_ke_hou_rank_item_time);
                    ImageView headerBg = rankLayout.findViewById(R.id.wx_ke_hou_rank_item_header_bg);
                    ImageView ivFavor = rankLayout.findViewById(R.id.wx_ke_hou_item_favor);
                    ImageTextView itvFavor = rankLayout.findViewById(R.id.itv_favor);
                    itvMe = rankLayout.findViewById(R.id.itv_me);
                    frame.setBackgroundResource(R.drawable.wx_rank_bg);
                    itvRank.setTextColor(0xFFFFFFFF);
                    tvName.setTextColor(0xFFFFFFFF);
                    tvRankRate.setTextColor(0xFFFFFFFF);
                    tvScore.setTextColor(0xFFFFFFFF);
                    tvTime.setTextColor(0xFFFFFFFF);
                    itvMe.setTextColor(Color.parseColor("#93553D"));
                    headerBg.setBackgroundResource(R.drawable.wx_pk_rank_header_me);
                    // Ranks below 10 are zero-padded: position 3 shows "04", position 8 "09",
                    // position 9 "10".
                    int rankPosition = myPkResult.rank.indexOf(myRank);
                    if (rankPosition < 9) {
                        itvRank.setText(WxUtils.format("%d%d", 0, rankPosition + 1));
                    } else {
                        itvRank.setText(String.valueOf(rankPosition + 1));
                    }
                    tvName.setText("我");
                    ivFavor.setVisibility(View.GONE);
                    itvMe.setImageResource(R.drawable.wx_pk_icon_like_bg);
                    if (myUser != null) {
                        itvMe.setText(String.valueOf(myUser.praise_count));
                    }
                    itvFavor.setText(null);
                    itvFavor.setImageResource(0);
                    RequestOptions options2 = new RequestOptions()
                            .placeholder(R.drawable.wx_default_icon)
                            .error(R.drawable.wx_default_icon)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .dontAnimate();
                    Glide.with(activity).load(myRank.head_img).apply(options2).into(header);
                    tvScore.setText(myRank.score + "分");
                    // Counts are correct, wrong and unfinished exercises; single digits get a
                    // space on each side to line up with two-digit ones, e.g. 3, 12 and 0 give " 3
                    // /12/ 0 ".
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(myRank.correct_exercises < 10 ? " " + myRank.correct_exercises + " " : myRank.correct_exercises)
                            .append("/")
                            .append(myRank.error_exercises < 10 ? " " + myRank.error_exercises + " " : myRank.error_exercises)
                            .append("/")
                            .append(myRank.unfinish_exercises < 10 ? " " + myRank.unfinish_exercises + " " : myRank.unfinish_exercises);
                    tvRankRate.setText(buffer.toString());
                    // Times above 999 s are shown in minutes with one decimal, rounded half up:
                    // 1234 s gives 20.566… and "20.6m". Shorter times stay in seconds, e.g.
                    // "845s".
                    if ((myRank.exercise_total_time) > 999) {
                        BigDecimal b = new BigDecimal(myRank.exercise_total_time / 60.0f);
                        float f1 = b.setScale(1, RoundingMode.HALF_UP).floatValue();
                        tvTime.setText(WxUtils.format("%s%s", String.valueOf(f1), "m"));
                    } else {
                        tvTime.setText(WxUtils.format("%d%s", myRank.exercise_total_time, "s"));
                    }
                }
            }
            leftRankAdapter = new RankAdapter(myPkResult.rank, true);
            pkList1.setAdapter(leftRankAdapter);
        }
        if (pkList1.getLayoutManager() == null) {
            pkList1.setLayoutManager(new LinearLayoutManager(activity));
        }
        if (pkList2.getAdapter() == null){
            rightRankAdapter = new RankAdapter(opponentPkResult.rank, false);
            pkList2.setAdapter(rightRankAdapter);
        }
        if (pkList2.getLayoutManager() == null) {
            pkList2.setLayoutManager(new LinearLayoutManager(activity));
        }
    }

    private PkResult.Rank findRankByUserId(List<PkResult.Rank> ranks, long welcomeId) {
        // Linear search for the first entry with the given user id; returns null for a null list
        // or when no entry matches.
        if (ranks == null) {
            return null;
        }
        for (PkResult.Rank rank : ranks){
            if (rank.user_id == welcomeId){
                return rank;
            }
        }
        return null;
    }

    /**
     * Binds one group's ranking. left chooses the header background side used for other users'
     * rows; the list it is given is stored as is, so rows follow that PkResult's rank order.
     */
    private class RankAdapter extends RecyclerView.Adapter<RankHolder> {
        List<PkResult.Rank> rankList;
        boolean left;

        RankAdapter(List<PkResult.Rank> rankList, boolean left) {
            this.rankList = rankList;
            this.left = left;
        }

        void refreshRankItem(long targetId){
            // Notifies only the first row of the target user, passing the room user as payload, so
            // the payload bind below updates just the praise counter instead of rebinding the
            // whole row.
            if (rankList == null || rankList.isEmpty()){
                return;
            }
            for (int i = 0; i < rankList.size(); i++){
                PkResult.Rank rank = rankList.get(i);
                if (rank.user_id == targetId){
                    notifyItemChanged(i, activity.getRoomData().getUser(rank.user_id));
                    return;
                }
            }
        }

        @Override
        public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.layout_item_rank, parent, false);
            return new RankHolder(view);
        }

        @Override
        public void onBindViewHolder(RankHolder holder, int position) {
            // Both branches set every per-user view (colors, name, praise button, counters),
            // because holders are recycled between the local user's row and other rows.
            PkResult.Rank rank = rankList.get(position);
            Room.User welcomeUser = activity.getRoomData().getUser(activity.welcome.id);
            if (rank.user_id == activity.welcome.id) {
                holder.itvRank.setTextColor(0xFF00B9FF);
                holder.tvRankName.setTextColor(0xFF00B9FF);
                holder.tvRankRate.setTextColor(0xFF00B9FF);
                holder.tvRankScore.setTextColor(0xFF00B9FF);
                holder.tvWasteTime.setTextColor(0xFF00B9FF);
                holder.ivHeaderBg.setBackgroundResource(R.drawable.wx_pk_rank_header_me);
                holder.tvRankName.setText("我");
                holder.ivRankFavor.setVisibility(View.GONE);
                holder.itvMe.setImageResource(R.drawable.wx_pk_rank_favor_me);
                // A missing room entry for the local user shows a count of 0.
                holder.itvMe.setText(String.valueOf(welcomeUser != null ? welcomeUser.praise_count : 0));
                holder.itvFavor.setText(null);
                holder.itvFavor.setImageResource(0);
            } else {
                holder.ivRankFavor.setVisibility(View.VISIBLE);
                holder.itvMe.setText(null);
                holder.itvMe.setImageResource(0);
                Room.User user = activity.getRoomData().getUser(rank.user_id);
                if (user != null) {
                    // The praise badge appears only for a positive count; zero or a missing user
                    // clears both text and icon.
                    if (user.praise_count == 0) {
                        holder.itvFavor.setText(null);
                        holder.itvFavor.setImageResource(0);
                    } else {
                        holder.itvFavor.setText(String.valueOf(user.praise_count));
                        holder.itvFavor.setImageResource(R.drawable.wx_pk_rank_favor_num);
                    }
                } else {
                    holder.itvFavor.setText(null);
                    holder.itvFavor.setImageResource(0);
                }
                // When the local user has already praised this member, the button shows the
                // praised state and is disabled; otherwise a state drawable with pressed and
                // normal images is built for it.
                if (welcomeUser != null && welcomeUser.praise_list != null && welcomeUser.praise_list.contains(rank.user_id)) {
                    holder.favored = true;
                    holder.ivRankFavor.setBackgroundResource(R.drawable.wx_pk_rank_favor);
                    holder.ivRankFavor.setEnabled(false);
                } else {
                    holder.favored = false;
                    StateListDrawable drawable = new StateListDrawable();
                    drawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.wx_pk_rank_favor_press));
                    drawable.addState(new int[]{}, getResources().getDrawable(R.drawable.wx_pk_rank_favor_unpress));
                    holder.ivRankFavor.setBackground(drawable);
                    holder.ivRankFavor.setEnabled(true);
                }
                // favored is set at once, so repeated taps before the next bind send only one
                // praise; praise is sent only when the host is a WangXiaoActivity.
                holder.ivRankFavor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!holder.favored && activity instanceof WangXiaoActivity){
                            WangXiaoActivity wangXiaoActivity = (WangXiaoActivity)activity;
                            holder.favored = true;
                            wangXiaoActivity.playSound("07-点击按钮.mp3");
                            wangXiaoActivity.dianZan(rank.user_id, activity.welcome.id);
                            holder.ivRankFavor.setBackgroundResource(R.drawable.wx_pk_rank_favor);
                            holder.ivRankFavor.setEnabled(false);
                        }
                    }
                });
                holder.itvRank.setTextColor(0xFFC66C24);
                holder.tvRankName.setTextColor(0xFF904000);
                holder.tvRankRate.setTextColor(0xFFC66C24);
                holder.tvRankScore.setTextColor(0xFFC66C24);
                holder.tvWasteTime.setTextColor(0xFFC66C24);
                if (left) {
                    holder.ivHeaderBg.setBackgroundResource(R.drawable.wx_pk_rank_header_left);
                } else {
                    holder.ivHeaderBg.setBackgroundResource(R.drawable.wx_pk_rank_header_right);
                }
                holder.tvRankName.setText(rank.name);
            }
            // The first three places use rank images; later ones clear the image and show a
            // zero-padded number as in the pinned row.
            if (position == 0) {
                holder.itvRank.setImageResource(R.drawable.wx_ke_hou_rank1);
                holder.itvRank.setText(null);
            } else if (position == 1) {
                holder.itvRank.setImageResource(R.drawable.wx_ke_hou_rank2);
                holder.itvRank.setText(null);
            } else if (position == 2) {
                holder.itvRank.setImageResource(R.drawable.wx_ke_hou_rank3);
                holder.itvRank.setText(null);
            } else {
                holder.itvRank.setImageResource(0);
                if (position < 9) {
                    holder.itvRank.setText(WxUtils.format("%d%d", 0, position + 1));
                } else {
                    holder.itvRank.setText(String.valueOf(position + 1));
                }
                holder.itvRank.setImageResource(0);
            }
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.wx_default_icon)
                    .error(R.drawable.wx_default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate();
            Glide.with(activity).load(rank.head_img).apply(options).into(holder.ivHeader);
            holder.tvRankScore.setText(rank.score + "分");
            StringBuffer buffer = new StringBuffer();
            buffer.append(rank.correct_exercises < 10 ? " " + rank.correct_exercises + " " : rank.correct_exercises)
                    .append("/")
                    .append(rank.error_exercises < 10 ? " " + rank.error_exercises + " " : rank.error_exercises)
                    .append("/")
                    .append(rank.unfinish_exercises < 10 ? " " + rank.unfinish_exercises + " " : rank.unfinish_exercises);
            holder.tvRankRate.setText(buffer.toString());
            // Same seconds-to-minutes rule as the pinned row: above 999 s, minutes with one
            // decimal rounded half up.
            if (rank.exercise_total_time > 999) {
                BigDecimal b = new BigDecimal(rank.exercise_total_time / 60.0f);
                float f = b.setScale(1, RoundingMode.HALF_UP).floatValue();
                holder.tvWasteTime.setText(WxUtils.format("%s%s", String.valueOf(f), "m"));
            } else {
                holder.tvWasteTime.setText(WxUtils.format("%d%s", rank.exercise_total_time, "s"));
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RankHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.size() > 0){
                Room.User user = (Room.User) payloads.get(0);
                if (user.id != activity.welcome.id){
                    if (user.praise_count != 0){
                        holder.itvFavor.setText(String.valueOf(user.praise_count));
                        holder.itvFavor.setImageResource(R.drawable.wx_pk_rank_favor_num);
                    }else{
                        holder.itvFavor.setText(null);
                        holder.itvFavor.setImageResource(0);
                    }
                }else{
                    holder.itvMe.setText(String.valueOf(user.praise_count));
                }
            }else{
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return rankList == null ? 0 : rankList.size();
        }
    }

    /**
     * favored records per holder whether the local user has already praised this row, so the click
     * listener ignores taps after the first.
     */
    private class RankHolder extends RecyclerView.ViewHolder {
        ImageTextView itvRank;
        ImageTextView itvFavor;
        ImageTextView itvMe;
        ImageView ivRankFavor;
        ImageView ivHeader;
        ImageView ivHeaderBg;
        LabelView tvRankName;
        LabelView tvRankRate;
        LabelView tvRankScore;
        LabelView tvWasteTime;
        View rankLayout;
        View rankFrame;
        boolean favored;

        RankHolder(View itemView) {
            super(itemView);
            itvRank = itemView.findViewById(R.id.itv_rank);
            ivHeader = itemView.findViewById(R.id.wx_ke_hou_rank_item_header);
            tvRankName = itemView.findViewById(R.id.wx_ke_hou_rank_item_name);
            tvRankRate = itemView.findViewById(R.id.wx_ke_hou_rank_item_rate);
            tvRankScore = itemView.findViewById(R.id.wx_ke_hou_rank_item_socre);
            rankFrame = itemView.findViewById(R.id.wx_rank_item_frame);
            rankLayout = itemView.findViewById(R.id.wx_ke_hou_rank_item_bg);
            tvWasteTime = itemView.findViewById(R.id.wx_ke_hou_rank_item_time);
            ivHeaderBg = itemView.findViewById(R.id.wx_ke_hou_rank_item_header_bg);
            ivRankFavor = itemView.findViewById(R.id.wx_ke_hou_item_favor);
            itvFavor = itemView.findViewById(R.id.itv_favor);
            itvMe = itemView.findViewById(R.id.itv_me);
        }
    }

    private void updateLayoutReport() {
        // Embeds a web fragment that loads the survey URL into the overlay frame.
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, at the cost of it being lost on restore.
        String url = activity.getHttpUrls().get("survey");
        feedbackFragment = new AbsWebViewFragment();
        feedbackFragment.setMode(AbsWebViewFragment.MODE_EMBEDDED);
        feedbackFragment.setOriginUrl(url);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame2, feedbackFragment)
                .commitAllowingStateLoss();
    }

    private void updateLayoutMvp() {
        // Returns without rendering until PK data exists; getPkInfo's onNext calls this again once
        // the response is in.
        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()){
            return;
        }
        // All five slots are bound again to the freshly inflated MVP layout; onGetFavorEvent and
        // animShowMvp read these arrays.
        mvpBg[0] = mvpLayout.findViewById(R.id.mvp_bg);
        mvpBg[1] = mvpLayout.findViewById(R.id.mvp_bg2);
        mvpBg[2] = mvpLayout.findViewById(R.id.mvp_bg3);
        mvpBg[3] = mvpLayout.findViewById(R.id.mvp_bg4);
        mvpBg[4] = mvpLayout.findViewById(R.id.mvp_bg5);
        mvpMeTag = mvpLayout.findViewById(R.id.me_tag);
        mvpCenterFlag = mvpLayout.findViewById(R.id.mvp_flag);
        mvpCenterText = mvpLayout.findViewById(R.id.mvp_text);

        mvpHead[0] = mvpLayout.findViewById(R.id.mvp_head);
        mvpHead[1] = mvpLayout.findViewById(R.id.head2);
        mvpHead[2] = mvpLayout.findViewById(R.id.head3);
        mvpHead[3] = mvpLayout.findViewById(R.id.head4);
        mvpHead[4] = mvpLayout.findViewById(R.id.head5);

        mvpTitle[0] = mvpLayout.findViewById(R.id.mvp_title);
        mvpTitle[1] = mvpLayout.findViewById(R.id.title_2);
        mvpTitle[2] = mvpLayout.findViewById(R.id.title_3);
        mvpTitle[3] = mvpLayout.findViewById(R.id.title_4);
        mvpTitle[4] = mvpLayout.findViewById(R.id.title_5);

        mvpScore[0] = mvpLayout.findViewById(R.id.mvp_score);
        mvpScore[1] = mvpLayout.findViewById(R.id.score_2);
        mvpScore[2] = mvpLayout.findViewById(R.id.score_3);
        mvpScore[3] = mvpLayout.findViewById(R.id.score_4);
        mvpScore[4] = mvpLayout.findViewById(R.id.score_5);

        mvpZan[0] = mvpLayout.findViewById(R.id.mvp_zan);
        mvpZan[1] = mvpLayout.findViewById(R.id.zan_2);
        mvpZan[2] = mvpLayout.findViewById(R.id.zan_3);
        mvpZan[3] = mvpLayout.findViewById(R.id.zan_4);
        mvpZan[4] = mvpLayout.findViewById(R.id.zan_5);

        mvpZanNum[0] = mvpLayout.findViewById(R.id.mvp_zan_num);
        mvpZanNum[1] = mvpLayout.findViewById(R.id.zan_num2);
        mvpZanNum[2] = mvpLayout.findViewById(R.id.zan_num3);
        mvpZanNum[3] = mvpLayout.findViewById(R.id.zan_num4);
        mvpZanNum[4] = mvpLayout.findViewById(R.id.zan_num5);

        int bgRes;
        int mvpFlagRes;
        int bgRes2;
        int avatarBgRes;
        // Compares the group averages: a win and a draw use the winning flag, side backgrounds and
        // avatar ring (a draw has its own center background); a loss uses the losing set.
        if(myPkResult.average_score > opponentPkResult.average_score){
            bgRes = R.drawable.wx_mvp_center_win;
            mvpFlagRes = R.drawable.wx_mvp_center_flag_win;
            bgRes2 = R.drawable.wx_mvp_others_win;
            avatarBgRes = R.drawable.wx_pk_result_head_success;
        }else if(myPkResult.average_score < opponentPkResult.average_score){
            bgRes = R.drawable.wx_mvp_center_lose;
            mvpFlagRes = R.drawable.wx_mvp_center_flag_lose;
            bgRes2 = R.drawable.wx_mvp_others_lose;
            avatarBgRes = R.drawable.wx_pk_result_head_fail;
        }else{
            bgRes = R.drawable.wx_mvp_center_draw;
            mvpFlagRes = R.drawable.wx_mvp_center_flag_win;
            bgRes2 = R.drawable.wx_mvp_others_win;
            avatarBgRes = R.drawable.wx_pk_result_head_success;
        }
        RequestOptions options2 = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();
        Glide.with(activity).load(mvpFlagRes).apply(options2).into(mvpCenterFlag);

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();

        if (myPkResult.rank != null && !myPkResult.rank.isEmpty()){
            // Fills at most five slots in rank order. Slot 0 gets the center background and the
            // avatar ring, the others the shared background and no ring.
            for (int i = 0; i < myPkResult.rank.size() && i < 5; i++){
                Glide.with(activity)
                        .load(i== 0 ? bgRes : bgRes2)
                        .apply(options2)
                        .into(mvpBg[i]);
                mvpHead[i].setBackgroundResource(i == 0 ? avatarBgRes : 0);
                Glide.with(this)
                        .load(myPkResult.rank.get(i).head_img)
                        .apply(options)
                        .into(mvpHead[i]);
                mvpTitle[i].setText(myPkResult.rank.get(i).name);
                mvpScore[i].setText(String.valueOf(myPkResult.rank.get(i).score));
                final long currentUserId = myPkResult.rank.get(i).user_id;
                Room room = activity.getRoomData();
                Room.User welcomeUser = room.getUser(activity.welcome.id);
                // The local user's tag is constrained onto that user's avatar: top and bottom to
                // the avatar's top edge, left and right to its right edge, so it sits centered on
                // the avatar's upper right corner.
                if (activity.welcome.id == currentUserId){
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mvpMeTag.getLayoutParams();
                    lp.topToTop = mvpHead[i].getId();
                    lp.bottomToTop = mvpHead[i].getId();
                    lp.rightToRight = mvpHead[i].getId();
                    lp.leftToRight = mvpHead[i].getId();
                    // The width is 68 units for the center slot and 56 for others, scaled by
                    // screenWidth/2052 with integer division: on a 1920 px screen 68·1920/2052
                    // gives 63 and 56·1920/2052 gives 52.
                    int adjustWidth = (i == 0 ? 68 : 56);
                    lp.width = (adjustWidth * activity.screenWidth) / 2052;

                    mvpMeTag.setLayoutParams(lp);
                    mvpMeTag.setVisibility(View.VISIBLE);
                    // The tag stays transparent until the last slot animation ends.
                    mvpMeTag.setAlpha(0);

                    // The local user's own slot shows the "my praise" art and the local count and
                    // gets no click listener.
                    mvpZan[i].setBackgroundResource(R.drawable.wx_pk_rank_my_favor);
                    mvpZanNum[i].setText(String.valueOf(welcomeUser != null ? welcomeUser.praise_count : 0));
                }else{
                    Room.User user = room.getUser(currentUserId);
                    if (user != null){
                        mvpZanNum[i].setText(String.valueOf(user.praise_count));
                    }
                    // Members already praised by the local user show the praised state and are
                    // disabled; the others get a listener that sends one praise and then disables
                    // the button.
                    if (welcomeUser != null && welcomeUser.praise_list != null && welcomeUser.praise_list.contains(currentUserId)){
                        mvpZan[i].setBackgroundResource(R.drawable.wx_pk_rank_favor);
                        mvpZan[i].setEnabled(false);
                    }else{
                        mvpZan[i].setBackgroundResource(R.drawable.wx_pk_rank_favor_unpress);
                        if (activity instanceof WangXiaoActivity){
                            final int finalI = i;
                            mvpZan[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WangXiaoActivity wangXiaoActivity = (WangXiaoActivity)activity;
                                    wangXiaoActivity.playSound("07-点击按钮.mp3");
                                    wangXiaoActivity.dianZan(currentUserId, activity.welcome.id);
                                    mvpZan[finalI].setBackgroundResource(R.drawable.wx_pk_rank_favor);
                                    mvpZan[finalI].setEnabled(false);
                                }
                            });
                        }
                    }
                }
            }
        }
        // The reveal starts 500 ms later through the handler; onDestroy removes the runnable if
        // the fragment is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animShowMvp();
            }
        }, 500);
    }

    /**
     * Shows only each group's top member, left for the local group and right for the opponent,
     * with title, name, score and praise count. Returning early on a null top entry also skips the
     * fade-in animation.
     */
    private void updateLayoutMvpSchool(){

        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()){
            return;
        }
        iv_pk_mvp = mvpLayout.findViewById(R.id.iv_pk_mvp);
        cl_mvp_left = mvpLayout.findViewById(R.id.cl_left);
        cl_mvp_right = mvpLayout.findViewById(R.id.cl_right);
        left_mvp_head = mvpLayout.findViewById(R.id.iv_left_head);
        right_mvp_head = mvpLayout.findViewById(R.id.iv_right_head);
        left_mvp_title = mvpLayout.findViewById(R.id.left_title);
        right_mvp_title = mvpLayout.findViewById(R.id.right_title);
        tv_left_mvp_name = mvpLayout.findViewById(R.id.tv_left_name);
        tv_right_mvp_name = mvpLayout.findViewById(R.id.tv_right_name);
        tv_left_mvp_score = mvpLayout.findViewById(R.id.left_score);
        tv_right_mvp_score = mvpLayout.findViewById(R.id.right_score);
        mvpZanNum[0] = mvpLayout.findViewById(R.id.tv_left_zan_num);
        mvpZanNum[1] = mvpLayout.findViewById(R.id.tv_right_zan_num);

        RequestOptions options2 = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate();
        Room room = activity.getRoomData();
        if (myPkResult != null && myPkResult.rank != null && !myPkResult.rank.isEmpty()){
            PkResult.Rank rank = myPkResult.rank.get(0);
            left_mvp_title.setText(myPkResult.name);
            if (rank == null){
                return;
            }
            Glide.with(this)
                    .load(rank.head_img)
                    .apply(options2)
                    .into(left_mvp_head);
            tv_left_mvp_name.setText(rank.name);
            tv_left_mvp_score.setText(String.valueOf(rank.score));
            Room.User user = room.getUser(rank.user_id);
            if (user != null && mvpZanNum[0] != null){
                mvpZanNum[0].setText(String.valueOf(user.praise_count));
            }
        }
        if (opponentPkResult != null && opponentPkResult.rank != null && !opponentPkResult.rank.isEmpty()){
            PkResult.Rank rank1 = opponentPkResult.rank.get(0);
            right_mvp_title.setText(opponentPkResult.name);
            if (rank1 == null){
                return;
            }
            Glide.with(this)
                    .load(rank1.head_img)
                    .apply(options2)
                    .into(right_mvp_head);
            tv_right_mvp_name.setText(rank1.name);
            tv_right_mvp_score.setText(String.valueOf(rank1.score));
            Room.User user2 = room.getUser(rank1.user_id);
            if (user2 != null && mvpZanNum[1] != null){
                mvpZanNum[1].setText(String.valueOf(user2.praise_count));
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animShowMvpSchool();
            }
        }, 500);


    }

    /**
     * Plays the MVP reveal as parallel animators offset by start delays: the center background
     * drops in and stretches to full height (0–800 ms, overshoot), the flag grows from its
     * top-left corner (300–900), the center avatar and texts fade in (700–1100) while the center
     * text shrinks from double size (700–1300), then slots 1–2 (1200–1700) and 3–4 (1700–2200)
     * shrink from 1.3× while fading in.
     */
    private void animShowMvp() {
        if (mvpAnim){
            return;
        }
        mvpAnim = true;
        AnimatorSet animatorSet = new AnimatorSet();
        // Starts half its own height above its place, at 80% height.
        mvpBg[0].setTranslationY(-mvpBg[0].getHeight() / 2);
        mvpBg[0].setScaleY(0.8f);
        mvpBg[0].setVisibility(View.VISIBLE);
        ObjectAnimator bgAnim = ObjectAnimator.ofPropertyValuesHolder(mvpBg[0],
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
        bgAnim.setInterpolator(new OvershootInterpolator());
        bgAnim.setDuration(800);

        mvpCenterFlag.setScaleY(0.4f);
        mvpCenterFlag.setPivotX(0);
        mvpCenterFlag.setPivotY(0);
        ObjectAnimator flagAnim = ObjectAnimator.ofPropertyValuesHolder(mvpCenterFlag,
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
        flagAnim.setInterpolator(new OvershootInterpolator());
        flagAnim.setStartDelay(300);
        flagAnim.setDuration(600);
        flagAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpCenterFlag.setVisibility(View.VISIBLE);
            }
        });

        mvpHead[0].setAlpha(0);
        mvpTitle[0].setAlpha(0);
        mvpScore[0].setAlpha(0);
        mvpZan[0].setAlpha(0);
        mvpZanNum[0].setAlpha(0);
        ObjectAnimator headAnim = ObjectAnimator.ofPropertyValuesHolder(mvpHead[0],
                PropertyValuesHolder.ofFloat(View.ALPHA, 1));
        headAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpHead[0].setVisibility(View.VISIBLE);
                mvpTitle[0].setVisibility(View.VISIBLE);
                mvpScore[0].setVisibility(View.VISIBLE);
                mvpZan[0].setVisibility(View.VISIBLE);
                mvpZanNum[0].setVisibility(View.VISIBLE);
            }
        });
        // One animator drives the avatar's alpha; its listener copies the value to the title,
        // score and praise views so they fade in together.
        headAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                mvpTitle[0].setAlpha(value);
                mvpScore[0].setAlpha(value);
                mvpZan[0].setAlpha(value);
                mvpZanNum[0].setAlpha(value);
            }
        });
        headAnim.setStartDelay(700);
        headAnim.setDuration(400);

        setScale(mvpCenterText, 2);
        ObjectAnimator centerTextAnim = ObjectAnimator.ofPropertyValuesHolder(mvpCenterText,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
        centerTextAnim.setStartDelay(700);
        centerTextAnim.setDuration(600);
        centerTextAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpCenterText.setVisibility(View.VISIBLE);
            }
        });

        setScale(mvpBg[1], 1.3f);
        mvpHead[1].setAlpha(0);
        mvpTitle[1].setAlpha(0);
        mvpScore[1].setAlpha(0);
        mvpZan[1].setAlpha(0);
        mvpZanNum[1].setAlpha(0);
        setScale(mvpBg[2], 1.3f);
        mvpHead[2].setAlpha(0);
        mvpTitle[2].setAlpha(0);
        mvpScore[2].setAlpha(0);
        mvpZan[2].setAlpha(0);
        mvpZanNum[2].setAlpha(0);
        ObjectAnimator bg2Anim = ObjectAnimator.ofPropertyValuesHolder(mvpBg[1],
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
        bg2Anim.setStartDelay(1200);
        bg2Anim.setDuration(500);
        bg2Anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpBg[1].setVisibility(View.VISIBLE);
                mvpHead[1].setVisibility(View.VISIBLE);
                mvpTitle[1].setVisibility(View.VISIBLE);
                mvpScore[1].setVisibility(View.VISIBLE);
                mvpZan[1].setVisibility(View.VISIBLE);
                mvpZanNum[1].setVisibility(View.VISIBLE);
                mvpBg[2].setVisibility(View.VISIBLE);
                mvpHead[2].setVisibility(View.VISIBLE);
                mvpTitle[2].setVisibility(View.VISIBLE);
                mvpScore[2].setVisibility(View.VISIBLE);
                mvpZan[2].setVisibility(View.VISIBLE);
                mvpZanNum[2].setVisibility(View.VISIBLE);
            }
        });
        bg2Anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // getAnimatedValue returns the first holder's value, the scale, which is mapped
                // linearly to alpha: 1.3 gives 0, 1.15 gives 0.5 and 1.0 gives 1. The same scale
                // is copied to the paired slot's background.
                float alpha = (value - 1.3f) / -0.29999995f;
                mvpHead[1].setAlpha(alpha);
                mvpTitle[1].setAlpha(alpha);
                mvpScore[1].setAlpha(alpha);
                mvpZan[1].setAlpha(alpha);
                mvpZanNum[1].setAlpha(alpha);
                setScale(mvpBg[2], value);
                mvpHead[2].setAlpha(alpha);
                mvpTitle[2].setAlpha(alpha);
                mvpScore[2].setAlpha(alpha);
                mvpZan[2].setAlpha(alpha);
                mvpZanNum[2].setAlpha(alpha);
            }
        });

        setScale(mvpBg[3], 1.3f);
        mvpHead[3].setAlpha(0);
        mvpTitle[3].setAlpha(0);
        mvpScore[3].setAlpha(0);
        mvpZan[3].setAlpha(0);
        mvpZanNum[3].setAlpha(0);
        setScale(mvpBg[4], 1.3f);
        mvpHead[4].setAlpha(0);
        mvpTitle[4].setAlpha(0);
        mvpScore[4].setAlpha(0);
        mvpZan[4].setAlpha(0);
        mvpZanNum[4].setAlpha(0);
        ObjectAnimator bg3Anim = ObjectAnimator.ofPropertyValuesHolder(mvpBg[3],
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
        bg3Anim.setStartDelay(1700);
        bg3Anim.setDuration(500);
        bg3Anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mvpBg[3].setVisibility(View.VISIBLE);
                mvpHead[3].setVisibility(View.VISIBLE);
                mvpTitle[3].setVisibility(View.VISIBLE);
                mvpScore[3].setVisibility(View.VISIBLE);
                mvpZan[3].setVisibility(View.VISIBLE);
                mvpZanNum[3].setVisibility(View.VISIBLE);
                mvpBg[4].setVisibility(View.VISIBLE);
                mvpHead[4].setVisibility(View.VISIBLE);
                mvpTitle[4].setVisibility(View.VISIBLE);
                mvpScore[4].setVisibility(View.VISIBLE);
                mvpZan[4].setVisibility(View.VISIBLE);
                mvpZanNum[4].setVisibility(View.VISIBLE);
            }

            // The local user's tag becomes visible only here, after all slots are shown, whichever
            // slot it was placed on.
            @Override
            public void onAnimationEnd(Animator animation) {
                mvpMeTag.setAlpha(1);
            }
        });
        bg3Anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Same scale-to-alpha mapping as for slots 1 and 2, applied to slots 3 and 4.
                float alpha = (value - 1.3f) / -0.29999995f;
                mvpHead[3].setAlpha(alpha);
                mvpTitle[3].setAlpha(alpha);
                mvpScore[3].setAlpha(alpha);
                mvpZan[3].setAlpha(alpha);
                mvpZanNum[3].setAlpha(alpha);
                setScale(mvpBg[4], value);
                mvpHead[4].setAlpha(alpha);
                mvpTitle[4].setAlpha(alpha);
                mvpScore[4].setAlpha(alpha);
                mvpZan[4].setAlpha(alpha);
                mvpZanNum[4].setAlpha(alpha);
            }
        });
        // All parts start together; their start delays alone set the order.
        animatorSet.playTogether(bgAnim, flagAnim, headAnim, centerTextAnim, bg2Anim, bg3Anim);
        animatorSet.start();
    }

    private static void setScale(View v, float scale) {
        // Sets the same factor on both axes.
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    private void animShowMvpSchool(){
        // One AlphaAnimation instance is attached to the badge and both group panels, so they fade
        // in together over 800 ms; fillAfter keeps them opaque at the end.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(800);
        alphaAnimation.setFillAfter(true);
        iv_pk_mvp.setVisibility(View.VISIBLE);
        cl_mvp_left.setVisibility(View.VISIBLE);
        cl_mvp_right.setVisibility(View.VISIBLE);
        iv_pk_mvp.setAnimation(alphaAnimation);
        cl_mvp_left.setAnimation(alphaAnimation);
        cl_mvp_right.setAnimation(alphaAnimation);

    }

    private void updateLayoutPk() {
        // Returns without rendering until PK data exists; getPkInfo's onNext calls this again once
        // the response is in.
        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()){
            return;
        }
        pkResultTitle = pkLayout.findViewById(R.id.pk_title);
        pkResultLayout = pkLayout.findViewById(R.id.pk_result);
        pkResultImg0 = pkLayout.findViewById(R.id.img0);
        pkResultImg1 = pkLayout.findViewById(R.id.img1);
        pkResultImg2 = pkLayout.findViewById(R.id.img2);
        pkResultImg3 = pkLayout.findViewById(R.id.img3);
        pkResultImg4 = pkLayout.findViewById(R.id.img4);
        pkResultImg5 = pkLayout.findViewById(R.id.img5);
        groupBg1 = pkLayout.findViewById(R.id.group_bg1);
        groupBg2 = pkLayout.findViewById(R.id.group_bg2);
        groupHead1 = pkLayout.findViewById(R.id.group_head1);
        groupHead2 = pkLayout.findViewById(R.id.group_head2);
        groupTitle1 = pkLayout.findViewById(R.id.group_title1);
        groupTitle2 = pkLayout.findViewById(R.id.group_title2);
        groupScoreTitle1 = pkLayout.findViewById(R.id.group_score_title1);
        groupScoreTitle2 = pkLayout.findViewById(R.id.group_score_title2);
        groupScore1 = pkLayout.findViewById(R.id.group_score1);
        groupScore2 = pkLayout.findViewById(R.id.group_score2);
        groupInfo1 = pkLayout.findViewById(R.id.group_info1);
        groupInfo2 = pkLayout.findViewById(R.id.group_info2);
        myGroupInfo = pkLayout.findViewById(R.id.pk_result_text);
        myTag = pkLayout.findViewById(R.id.me_tag);

        // Instructors get dashes instead of their own score and rank, and the result panel stays
        // hidden until the animation shows it.
        if (isInstructor){
            myGroupInfo.setText("我的得分：--        组内排名：--");
            pkResultLayout.setVisibility(View.INVISIBLE);
        }else{
            myGroupInfo.setText(WxUtils.format("我的得分：%d        组内排名：%d", pkInfoData.my_score, pkInfoData.my_rank_in_group));
        }
        RequestOptions options2 = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();
        Glide.with(activity)
                .load(R.drawable.wx_pk_result_title)
                .apply(options2)
                .into(pkResultTitle);

        int imgSuccessId0 = R.drawable.wx_pk_result_success_img_0;
        int imgSuccessId1 = R.drawable.wx_pk_result_success_img_1;
        int imgSuccessId2 = R.drawable.wx_pk_result_success_img_2;
        int imgSuccessId5 = R.drawable.wx_pk_result_success_img_5;

        int imgLoseId0 = R.drawable.wx_pk_result_lose_img_0;
        int imgLoseId1 = R.drawable.wx_pk_result_lose_img_1;
        int imgLoseId2 = R.drawable.wx_pk_result_lose_img_2;
        int imgLoseId5 = R.drawable.wx_pk_result_lose_img_5;

        int imgDrawId0 = R.drawable.wx_pk_result_draw_img_0;
        int imgDrawId1 = R.drawable.wx_pk_result_draw_img_1;
        int imgDrawId2 = R.drawable.wx_pk_result_draw_img_2;
        int imgDrawId3 = R.drawable.wx_pk_result_draw_img_3;
        int imgDrawId4 = R.drawable.wx_pk_result_draw_img_4;
        int imgDrawId5 = R.drawable.wx_pk_result_draw_img_5;

        int groupBgSuccess1 = R.drawable.wx_pk_result_left_success;
        int groupBgFail1 = R.drawable.wx_pk_result_left_fail;
        int groupBgSuccess2 = R.drawable.wx_pk_result_right_success;
        int groupBgFail2 = R.drawable.wx_pk_result_right_fail;

        int groupBgDraw1 = R.drawable.wx_pk_result_left_success;
        int groupBgDraw2 = R.drawable.wx_pk_result_right_success;

        int headBgId1 = R.drawable.wx_pk_result_head_success;
        int headBgId2 = R.drawable.wx_pk_result_head_fail;
        int headBgSuccessId = R.drawable.wx_pk_result_head_success;

        // The outcome picks the sound, the six result images, the group panels and the avatar
        // rings. Images 3 and 4 use the same artwork in all three cases, and in a draw both sides
        // get the winning panels and ring.
        if (myPkResult.average_score > opponentPkResult.average_score){
            activity.playSound("5.PK结果赢.mp3");
            Glide.with(activity)
                    .load(imgSuccessId0)
                    .apply(options2)
                    .into(pkResultImg0);
            Glide.with(activity)
                    .load(imgSuccessId1)
                    .apply(options2)
                    .into(pkResultImg1);
            Glide.with(activity)
                    .load(imgSuccessId2)
                    .apply(options2)
                    .into(pkResultImg2);
            Glide.with(activity)
                    .load(imgDrawId3)
                    .apply(options2)
                    .into(pkResultImg3);
            Glide.with(activity)
                    .load(imgDrawId4)
                    .apply(options2)
                    .into(pkResultImg4);
            Glide.with(activity)
                    .load(imgSuccessId5)
                    .apply(options2)
                    .into(pkResultImg5);
            Glide.with(activity)
                    .load(groupBgSuccess1)
                    .apply(options2)
                    .into(groupBg1);

            Glide.with(activity)
                    .load(groupBgFail2)
                    .apply(options2)
                    .into(groupBg2);
            groupHead1.setBackgroundResource(headBgId1);
            groupHead2.setBackgroundResource(headBgId2);
        }else if (myPkResult.average_score < opponentPkResult.average_score){
            activity.playSound("5.PK结果输.mp3");
            Glide.with(activity)
                    .load(imgLoseId0)
                    .apply(options2)
                    .into(pkResultImg0);
            Glide.with(activity)
                    .load(imgLoseId1)
                    .apply(options2)
                    .into(pkResultImg1);
            Glide.with(activity)
                    .load(imgLoseId2)
                    .apply(options2)
                    .into(pkResultImg2);
            Glide.with(activity)
                    .load(imgDrawId3)
                    .apply(options2)
                    .into(pkResultImg3);
            Glide.with(activity)
                    .load(imgDrawId4)
                    .apply(options2)
                    .into(pkResultImg4);
            Glide.with(activity)
                    .load(imgLoseId5)
                    .apply(options2)
                    .into(pkResultImg5);

            Glide.with(activity)
                    .load(groupBgFail1)
                    .apply(options2)
                    .into(groupBg1);
            Glide.with(activity)
                    .load(groupBgSuccess2)
                    .apply(options2)
                    .into(groupBg2);

            groupHead1.setBackgroundResource(headBgId2);
            groupHead2.setBackgroundResource(headBgId1);

        }else {
            activity.playSound("5.PK结果平.mp3");
            Glide.with(activity)
                    .load(imgDrawId0)
                    .apply(options2)
                    .into(pkResultImg0);
            Glide.with(activity)
                    .load(imgDrawId1)
                    .apply(options2)
                    .into(pkResultImg1);
            Glide.with(activity)
                    .load(imgDrawId2)
                    .apply(options2)
                    .into(pkResultImg2);
            Glide.with(activity)
                    .load(imgDrawId3)
                    .apply(options2)
                    .into(pkResultImg3);
            Glide.with(activity)
                    .load(imgDrawId4)
                    .apply(options2)
                    .into(pkResultImg4);
            Glide.with(activity)
                    .load(imgDrawId5)
                    .apply(options2)
                    .into(pkResultImg5);

            Glide.with(activity)
                    .load(groupBgDraw1)
                    .apply(options2)
                    .into(groupBg1);
            Glide.with(activity)
                    .load(groupBgDraw2)
                    .apply(options2)
                    .into(groupBg2);

            groupHead1.setBackgroundResource(headBgSuccessId);
            groupHead2.setBackgroundResource(headBgSuccessId);

        }

        // The reveal starts 500 ms later through the handler, after the views above have been
        // bound; onDestroy removes the runnable if needed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animPkResult();
            }
        }, 500);

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();
        Glide.with(this)
                .load(myPkResult.img)
                .apply(options)
                .into(groupHead1);
        groupTitle1.setText(myPkResult.name);
        groupScore1.setText(String.valueOf(myPkResult.average_score));
        // Each group's info line names its first-ranked member; an empty ranking leaves the line
        // as in the layout.
        if (myPkResult.rank == null || myPkResult.rank.isEmpty()){
        }else{
            groupInfo1.setText(myPkResult.rank.get(0).name + " 获得本组第一");
        }

        Glide.with(this)
                .load(opponentPkResult.img)
                .apply(options)
                .into(groupHead2);
        groupTitle2.setText(opponentPkResult.name);
        groupScore2.setText(String.valueOf(opponentPkResult.average_score));
        if (opponentPkResult.rank == null || opponentPkResult.rank.isEmpty()){
        }else{
            groupInfo2.setText(opponentPkResult.rank.get(0).name + " 获得本组第一");
        }
    }

    /**
     * First stage of the PK reveal: title and result panel slide down into place (0–800 ms),
     * images 1 and 3 turn from 42° and images 2 and 4 from −42° to upright (800–1600), image 5
     * slides down 180/1200 of its height (800–1600), and images 3–5 bounce vertically
     * 1→0.78→1→1.1→1 (1500–2300). When the whole set ends, animPkResult2 brings in the group
     * panels.
     */
    private void animPkResult(){
        pkResultTitle.setVisibility(View.VISIBLE);
        pkResultLayout.setVisibility(View.VISIBLE);
        // A translationY of −bottom moves each view so its bottom sits at the parent's top edge,
        // fully above the visible area; the offsets depend on the views having been laid out.
        pkResultLayout.setTranslationY(-pkResultLayout.getBottom());
        pkResultTitle.setTranslationY(-pkResultTitle.getBottom());
        pkResultLayout.setScaleX(1.2f);
        pkResultLayout.setScaleY(1.2f);
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator title = ObjectAnimator.ofPropertyValuesHolder(pkResultTitle, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0));
        title.setDuration(800);
        ObjectAnimator result = ObjectAnimator.ofPropertyValuesHolder(pkResultLayout, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0));
        result.setDuration(800);
        pkResultImg1.setRotation(42);
        pkResultImg2.setRotation(-42);
        pkResultImg3.setRotation(42);
        pkResultImg4.setRotation(-42);
        pkResultImg5.setTranslationY(-pkResultImg5.getHeight() * 180 / 1200f);
        // One animator turns image 1; its listener copies the angle to image 3 and the negated
        // angle to images 2 and 4.
        ObjectAnimator imageRotation = ObjectAnimator.ofPropertyValuesHolder(pkResultImg1, PropertyValuesHolder.ofFloat(View.ROTATION, 42, 0));
        imageRotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                pkResultImg1.setRotation(value);
                pkResultImg3.setRotation(value);
                pkResultImg2.setRotation(-value);
                pkResultImg4.setRotation(-value);
            }
        });
        imageRotation.setDuration(800);
        imageRotation.setStartDelay(800);
        ObjectAnimator image5Slide = ObjectAnimator.ofPropertyValuesHolder(pkResultImg5, PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0));
        image5Slide.setDuration(800);
        image5Slide.setStartDelay(800);
        // One animator scales image 3; its listener copies the value to images 4 and 5 so all
        // three bounce together.
        ObjectAnimator imageBounce = ObjectAnimator.ofPropertyValuesHolder(pkResultImg3, PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, 0.78f, 1,1.1f, 1));
        imageBounce.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                pkResultImg4.setScaleY(value);
                pkResultImg5.setScaleY(value);
            }
        });
        imageBounce.setDuration(800);
        imageBounce.setStartDelay(1500);
        animatorSet.playTogether(title, result, imageRotation, image5Slide, imageBounce);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animPkResult2();
            }
        });
        animatorSet.start();
    }

    private void animPkResult2(){
        // beginDelayedTransition has to be called before the visibility changes below: it records
        // the current state and then slides each target in from its edge (the local side from the
        // left, the opponent from the right, the local score line from the bottom) over 500 ms. At
        // the same time the result panel shrinks from 1.2× back to normal size.
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupBg1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupBg2));
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupHead1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupHead2));
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupTitle1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupTitle2));
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupScoreTitle1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupScoreTitle2));
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupScore1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupScore2));
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(groupInfo1));
        transitionSet.addTransition(new Slide(Gravity.RIGHT).addTarget(groupInfo2));
        transitionSet.addTransition(new Slide(Gravity.BOTTOM).addTarget(myGroupInfo));
        transitionSet.addTransition(new Slide(Gravity.LEFT).addTarget(myTag));
        transitionSet.setDuration(500);
        TransitionManager.beginDelayedTransition((ViewGroup) groupBg1.getParent(), transitionSet);
        groupBg1.setVisibility(View.VISIBLE);
        groupBg2.setVisibility(View.VISIBLE);
        groupHead1.setVisibility(View.VISIBLE);
        groupHead2.setVisibility(View.VISIBLE);
        groupTitle1.setVisibility(View.VISIBLE);
        groupTitle2.setVisibility(View.VISIBLE);
        groupScoreTitle1.setVisibility(View.VISIBLE);
        groupScoreTitle2.setVisibility(View.VISIBLE);
        groupScore1.setVisibility(View.VISIBLE);
        groupScore2.setVisibility(View.VISIBLE);
        groupInfo1.setVisibility(View.VISIBLE);
        groupInfo2.setVisibility(View.VISIBLE);
        myTag.setVisibility(View.VISIBLE);
        myGroupInfo.setVisibility(View.VISIBLE);
        ObjectAnimator result = ObjectAnimator.ofPropertyValuesHolder(pkResultLayout, PropertyValuesHolder.ofFloat(View.SCALE_X, 1), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1));
        result.setDuration(500);
        result.start();
    }

    /**
     * School PK screen: group titles, average scores and a grid of member avatars for each side,
     * with the winning side stored in PkResultFlag for animPkResult3.
     */
    private void updateLayputPkSchool(){

        // Returns without rendering until PK data exists; getPkInfo's onNext calls this again once
        // the response is in.
        if (pkInfoData == null || pkInfoData.groups_results == null || pkInfoData.groups_results.isEmpty()){
            return;
        }
        cl_left = pkLayout.findViewById(R.id.cl_left);
        cl_right = pkLayout.findViewById(R.id.cl_right);
        left_title = pkLayout.findViewById(R.id.left_title);
        right_title = pkLayout.findViewById(R.id.right_title);
        left_average_score = pkLayout.findViewById(R.id.left_average_score);
        right_average_score = pkLayout.findViewById(R.id.right_average_score);
        left_user_list = pkLayout.findViewById(R.id.left_user_list);
        right_user_list = pkLayout.findViewById(R.id.right_user_list);
        iv_right_win_icon = pkLayout.findViewById(R.id.iv_right_win_icon);
        iv_left_win_icon = pkLayout.findViewById(R.id.iv_left_win_icon);
        // pkResultTitle, pkResultLayout, groupHead1 and groupHead2 are bound to this layout's
        // views, so the shared fields now point at the school screen.
        pkResultTitle = pkLayout.findViewById(R.id.iv_pk_result);
        pkResultLayout = pkLayout.findViewById(R.id.iv_vs_icon);
        groupHead1 = pkLayout.findViewById(R.id.iv_left_head);
        groupHead2 = pkLayout.findViewById(R.id.iv_right_head);


        // Higher average wins; the flag chooses which win icon animPkResult3 shows.
        if (myPkResult.average_score > opponentPkResult.average_score){
            activity.playSound("5.PK结果赢.mp3");
            PkResultFlag = FLAG_LEFT_SUCCESS;
        }else if (myPkResult.average_score < opponentPkResult.average_score){
            activity.playSound("5.PK结果输.mp3");
            PkResultFlag = FLAG_RIGHT_SUCCESS;
        }else {
            activity.playSound("5.PK结果平.mp3");
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animPkResult3();
            }
        }, 500);

        Room room = activity.getRoomData();
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wx_default_icon)
                .error(R.drawable.wx_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .circleCrop()
                .dontAnimate();
        Glide.with(this)
                .load(myPkResult.img)
                .apply(options)
                .into(groupHead1);
        left_title.setText(myPkResult.name);
        left_average_score.setText(String.valueOf(myPkResult.average_score));
        List<PkResult.Rank> left_rank_list = myPkResult.rank;
        Drawable defaultDrawable = ContextCompat.getDrawable(activity,R.drawable.wx_default_icon);
        // With no ranking or no room the left grid stays empty but is still shown.
        if (left_rank_list == null || left_rank_list.isEmpty() || room == null){
        }else{
            for ( int i=0;i<left_rank_list.size();i++) {
                // Only members that fit into the grid's slots are placed. Avatars load
                // asynchronously and are written into the slot with the captured index when ready.
                if (i < left_user_list.getSize()) {
                    PkResult.Rank rank = left_rank_list.get(i);
                    final int index = i;
                    GlideUtil.loadDrawable(activity, rank.head_img, defaultDrawable, defaultDrawable, false, GlideUtil.MODE_CENTER_CROP, new GlideUtil.Callback() {
                        @Override
                        public void onResourceReady(Drawable d) {
                            left_user_list.setDrawable(index, d);
                        }
                    });
                    // Places 1–3 get their covers from RANKS; later places get a numbered badge
                    // drawn on wx_rank_else in big classes and a plain stroke otherwise. Example:
                    // index 4 shows "5".
                    if (i < RANKS.length) {
                        left_user_list.setCoverDrawableRes(i, RANKS[i]);
                    } else {
                        if (activity.isBigClass) {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_rank_else);
                            RankDrawable rankDrawable = new RankDrawable(getResources(), bitmap);
                            rankDrawable.setRank(String.valueOf(i + 1));
                            left_user_list.setCover(i, rankDrawable);
                        } else {
                            left_user_list.setCoverDrawableRes(i, R.drawable.wx_fenzu_header_stroke);
                        }
                    }
                }
            }
        }
        left_user_list.setVisibility(View.VISIBLE);

        Glide.with(this)
                .load(opponentPkResult.img)
                .apply(options)
                .into(groupHead2);
        right_title.setText(opponentPkResult.name);
        right_average_score.setText(String.valueOf(opponentPkResult.average_score));
        List<PkResult.Rank> right_rank_list = opponentPkResult.rank;
        if (right_rank_list == null || right_rank_list.isEmpty() || room == null){
        }else{
            // Same placement as the left grid, applied to the opponent's ranking.
            for ( int i=0;i<right_rank_list.size();i++) {
                PkResult.Rank rank = right_rank_list.get(i);
                final int index = i;
                GlideUtil.loadDrawable(activity, rank.head_img, defaultDrawable, defaultDrawable, false, GlideUtil.MODE_CENTER_CROP, new GlideUtil.Callback() {
                    @Override
                    public void onResourceReady(Drawable d) {
                        right_user_list.setDrawable(index, d);
                    }
                });
                if (i < RANKS.length) {
                    right_user_list.setCoverDrawableRes(i, RANKS[i]);
                } else {
                    if (activity.isBigClass) {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wx_rank_else);
                        RankDrawable rankDrawable = new RankDrawable(getResources(), bitmap);
                        rankDrawable.setRank(String.valueOf(i + 1));
                        right_user_list.setCover(i, rankDrawable);
                    } else {
                        right_user_list.setCoverDrawableRes(i, R.drawable.wx_fenzu_header_stroke);
                    }
                }

            }
        }
        right_user_list.setVisibility(View.VISIBLE);

    }

    private void animPkResult3(){
        // Fades in the result badge, both group panels and the VS icon together over 800 ms,
        // keeping the end state; when the fade ends, the winning side's win icon slides in, and a
        // draw shows none.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(800);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (PkResultFlag){
                    case FLAG_LEFT_SUCCESS:
                        iv_left_win_icon.setVisibility(View.VISIBLE);
                        showLeftWinIconAnim();
                        break;
                    case FLAG_RIGHT_SUCCESS:
                        iv_right_win_icon.setVisibility(View.VISIBLE);
                        showRightWinIconAnim();
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        pkResultTitle.setVisibility(View.VISIBLE);
        cl_left.setVisibility(View.VISIBLE);
        cl_right.setVisibility(View.VISIBLE);
        pkResultLayout.setVisibility(View.VISIBLE);
        pkResultTitle.setAnimation(alphaAnimation);
        cl_left.setAnimation(alphaAnimation);
        cl_right.setAnimation(alphaAnimation);
        pkResultLayout.setAnimation(alphaAnimation);
    }

    private void showLeftWinIconAnim() {
        // Slides the left win icon horizontally from half its parent's width to the left of its
        // place back to its position over 500 ms; fillAfter keeps the end state.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,-0.5f,
                Animation.ABSOLUTE,0f,
                Animation.RELATIVE_TO_PARENT,0f,
                Animation.ABSOLUTE,0f);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        iv_left_win_icon.setAnimation(translateAnimation);
    }

    private void showRightWinIconAnim() {
        // Slides the right win icon from 1.5 parent widths to the right of its place back to its
        // position over 500 ms; fillAfter keeps the end state.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,1.5f,
                Animation.ABSOLUTE,0f,
                Animation.RELATIVE_TO_PARENT,0f,
                Animation.ABSOLUTE,0f);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        iv_right_win_icon.setAnimation(translateAnimation);
    }

    /**
     * True when userId appears among the group's ranked members.
     */
    private boolean isRanked(long userId, PkResult pkResult) {
        // A group without a rank list contains nobody; getPkInfo relies on this to choose the
        // local user's group.
        if (pkResult.rank == null) {
            return false;
        }
        for (PkResult.Rank rank : pkResult.rank){
            if (rank.user_id == userId){
                return true;
            }
        }
        return false;
    }

    private void updateTabExercise() {
        // The exercise page is inflated without a page sound, unlike the other tabs.
        if (tabContents[currentTabIndex] == null) {
            tabContents[currentTabIndex] = addContentView(R.layout.layout_wx_ke_hou_tab4);
        }
        if (exerciseReview != null) {
            // Once the review data exists, a fragment already registered under
            // TAG_EXERCISE_FRAGMENT is reused as is, without a new list. Otherwise a new one is
            // created by class name from the wangxiao_plugin plugin and given the exercise list
            // through a reflective setExerciseList call; either way it is put into
            // exercise_fragment.
            Fragment f = getChildFragmentManager().findFragmentByTag(TAG_EXERCISE_FRAGMENT);
            if (f == null) {
                exerciseReviewFragment = (BaseFragment) RePluginUtil.asInstance("wangxiao_plugin",
                        "com.valletix.wangxiao_plugin.ExerciseReviewFragment", BaseFragment.class);
                Reflect.on(exerciseReviewFragment).call("setExerciseList", exerciseReview.exercises);
                f = exerciseReviewFragment;
            } else {
                exerciseReviewFragment = (BaseFragment) f;
            }
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.exercise_fragment, f, TAG_EXERCISE_FRAGMENT)
                    .commitAllowingStateLoss();
        }
    }

    private ViewGroup addContentView(int layoutId) {
        // Inflates with the frame as parent so the root gets the frame's layout params, but with
        // attachToRoot false so the inflated root itself is returned; it is then added explicitly.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(tabContentLayout.getContext())
                .inflate(layoutId, tabContentLayout, false);
        tabContentLayout.addView(viewGroup);
        return viewGroup;
    }

    private ViewGroup addContentView2(int layoutId) {
        // Same as addContentView, for the overlay frame; every PK, rank and MVP screen is added
        // through here.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(tabContentLayout2.getContext())
                .inflate(layoutId, tabContentLayout2, false);
        tabContentLayout2.addView(viewGroup);
        return viewGroup;
    }

    private void getClassScore() {
        // Requests the class score only if none is cached. onNext stores the response and logs it
        // as JSON; onComplete renders the current tab, filling the score page if it is still
        // shown. An error leaves classScoreData null, so the next visit to the tab tries again.
        if (classScoreData == null) {
            api.getClassScore(activity.getHttpUrls().get("class_score"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ClassScore>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            classScoreDisposable = d;
                        }

                        @Override
                        public void onNext(ClassScore classScore) {
                            classScoreData = classScore;
                            Logger.d(new Gson().toJson(classScore));
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getClassScore onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    private void getPkInfo(final int index) {
        // One PK request serves the PK, rank and MVP screens; index names the screen to render
        // when the data arrives. Once data is cached no further request is made and the screens
        // render from the cache.
        if (pkInfoData == null){
            api.getPkInfo(activity.getHttpUrls().get("pk_info"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<PkInfo>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            pkInfoDisposable = d;
                        }

                        @Override
                        public void onNext(PkInfo pkInfo) {
                            // A result without two groups leaves pkInfoData null, so every PK, rank
                            // and MVP layout keeps returning early.
                            if (pkInfo.groups_results == null || pkInfo.groups_results.size() < 2){
                                return;
                            }
                            pkInfoData = pkInfo;
                            // The local user's group is group 1 if the user is ranked there,
                            // otherwise group 0, so a user ranked in neither group sees group 0 as
                            // the local side.
                            if (isRanked(activity.welcome.id, pkInfoData.groups_results.get(1))){
                                myPkResult = pkInfoData.groups_results.get(1);
                                opponentPkResult = pkInfoData.groups_results.get(0);
                            }else{
                                myPkResult = pkInfoData.groups_results.get(0);
                                opponentPkResult = pkInfoData.groups_results.get(1);
                            }
                            // Calls the same renderer as the screen's case in selectBtn, with the
                            // school variant for school instructors.
                            if (index == INDEX_PK){
                                if (activity.isSchoolInstructor){
                                    updateLayputPkSchool();
                                }else{
                                    updateLayoutPk();
                                }
                            }else if (index == INDEX_RANK){
                                updateLayoutRank();
                            }else if (index == INDEX_MVP){
                                if (activity.isSchoolInstructor){
                                    updateLayoutMvpSchool();
                                }else{
                                    updateLayoutMvp();
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getPkInfo onError");
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    private void getExerciseReview() {
        // Requests the exercise review only if none is cached; onComplete renders the current tab,
        // which hands the list to the exercise fragment if tab 0 is still shown. On error the
        // field stays null and the next visit retries.
        if (exerciseReview == null) {
            api.getExerciseReview(activity.getHttpUrls().get("exercises_review"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ExerciseReview>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            exerciseReviewDisposable = d;
                        }

                        @Override
                        public void onNext(ExerciseReview exerciseReview) {
                            KeHouFragment.this.exerciseReview = exerciseReview;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getExerciseReview onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    private void getNextLesson() {
        // Requests the next lesson only if none is cached; onComplete renders the current tab. On
        // error the field stays null and the next visit retries.
        if (nextLesson == null) {
            api.getNextLesson(activity.getHttpUrls().get("next_lesson"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NextLesson>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            nextLessonDisposable = d;
                        }

                        @Override
                        public void onNext(NextLesson nextLesson) {
                            KeHouFragment.this.nextLesson = nextLesson;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getNextLesson onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    private void getZuoye() {
        // Requests the Zuoye list only if none is cached, logging its URL first; onComplete
        // renders the current tab. On error the field stays null and the next visit retries.
        if (zuoye == null) {
            Logger.d("zuoye url:" + activity.getHttpUrls().get("exercise"));
            api.getKehouZuoYe(activity.getHttpUrls().get("exercise"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Zuoye>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            zuoyeDisposable = d;
                        }

                        @Override
                        public void onNext(Zuoye zuoye) {
                            KeHouFragment.this.zuoye = zuoye;
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(e, "getZuoye onError");
                        }

                        @Override
                        public void onComplete() {
                            updateLayout(false);
                        }
                    });
        }
    }

    @Override
    public void playStateChange(boolean isPlaying, int playstatus) {
        super.playStateChange(isPlaying, playstatus);
        if (exerciseReviewFragment != null) {
            exerciseReviewFragment.playStateChange(isPlaying, playstatus);
        }
    }

    /**
     * Returns the first tab bar (tab_layout), not the second one (tab_layout2).
     */
    public View getKeHouView() {
        return tabLayout;
    }

    /**
     * Receives screen-mode changes on the main thread; the empty body means they have no effect on
     * this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event) {

    }

}
