package com.jalrorix.wangxiao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCache;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.event.ChangeLineEvent;
import com.jalrorix.wangxiao.event.ChangePlayerEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;
import com.tencent.qcloud.timchat.utils.TimUtils;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observer;
import java.math.BigDecimal;
import okhttp3.HttpUrl;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {
    private ImageView ivCountDown;

    private ViewGroup rootLayout;
    private MainFragment mainFragment;
    private ViewGroup liveLayout;
    private BaseFragment fullscreenFragment;
    private BaseFragment liveFragment;
    private boolean needUploadLog;
    private VideoFragment videoFragment;
    public boolean useSysCache;
    private ChangeLineHelper changeLineHelper;
    private Video first_video;
    private long changeLineTime;
    private int fixTimes;
    boolean isConnected;
    private int race_state = 0;
    private TextView tvScoreExplain;
    private BaseNiceDialog baseNiceDialog;
    private FrameLayout viewCountDownLayout;

    @Override
    protected Bitmap getScreenBitmap() {
        Bitmap screenShot;
        // Preference order for the screenshot: the fullscreen answer fragment during the "中断答题中"
        // stage, then the live layout if a live fragment exists, and otherwise a frame grabbed
        // from the video fragment.
        if (isCurrentStage("中断答题中")&&fullscreenFragment!=null) {
            screenShot = fullscreenFragment.getScreenShot();
        } else if (liveFragment!=null){
            liveLayout.setDrawingCacheEnabled(true);
            screenShot = Bitmap.createBitmap(liveLayout.getDrawingCache());
            // Copy the cached drawing before turning the cache off, because disabling it drops the
            // cache bitmap the copy is made from.
            liveLayout.setDrawingCacheEnabled(false);
        } else {
            screenShot=videoFragment.captureVideoShot();
        }
        return screenShot;
    }

    @Override
    protected void addScreenShotLayout(View screenShotView) {
        // The screenshot preview is 200dp wide and anchored 8dp from the parent's left edge and
        // from the bottom of content_layout.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(Utils.dp2px(this, 200), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = Utils.dp2px(this, 8);
        layoutParams.bottomMargin = Utils.dp2px(this, 8);
        layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = R.id.content_layout;
        rootLayout.addView(screenShotView, layoutParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("退到后台");
        // Camera, volume and background music are paused here and restored in the same order in
        // onResume.
        this.stopCamera();
        setVolumeAll(0);
        stopAllBgMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("回到前台");
        this.startCamera();
        setVolumeAll(1);
        startBgMusic();
    }

    protected void handleFlowerDelay() {
        // Debounce: each call cancels the pending flower runnable, so it runs only once, 500 ms
        // after the last call.
        handler.removeCallbacks(flowerRunnable);
        handler.postDelayed(flowerRunnable, 500);
    }

    public void checkShowGuide() {
        // The guide needs a connection and loaded lesson data, because it is keyed by the lesson
        // id.
        if (!isConnected || room == null || room.lesson == null) {
            return;
        }
        // No guide during the interrupted-answer stage or while race_state is 1 to 4. Only state 0
        // or values above 4 allow it.
        if (isCurrentStage("中断答题中") || race_state == 1 || race_state == 2
                || race_state == 3 || race_state == 4) {
            return;
        }
        GuideHelper.showWxGuide(this, room.lesson.id);
    }

    public MainFragment getMainFragment() {
        return mainFragment;
    }

    public void changeLine() {
        if (!isCurrentStage("视频授课") && !isCurrentStage("课间休息")) {
            toast("仅在课程直播中可切换线路");
            return;
        }
        // Ten-second throttle. changeLineTime is stamped by the private changeVideoUrl each time a
        // line switch actually runs, so a refused request does not restart the window.
        if (System.currentTimeMillis() - changeLineTime < 10000) {
            toast("请不要频繁切换线路");
            return;
        }
        changeLineHelper.changeLine(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoChangeLine(ChangeLineEvent event) {
        // Automatic line changes are ignored while fullscreen is forced.
        if (forceFullscreen) {
            return;
        }
        // For an automatic change, the downloaded length is checked against the expected size
        // before any line switch. A stored size of 0 means it was never cached, so both sizes are
        // fetched from the server first.
        if (event.autoChange) {
            // The preference cache is keyed by the "video" query parameter of the first video's
            // URL, not by the full URL.
            String videoId = HttpUrl.parse(first_video.url).queryParameter("video");
            final long videoSize = PreferenceUtil.getVideoSize(this, videoId);
            final long videoSizeHD = PreferenceUtil.getVideoSizeHD(this, videoId);
            if (videoSize == 0 || videoSizeHD == 0) {
                getVideoSize(event, videoId);
            } else {
                checkVideoSize(event, videoSize, videoSizeHD);
            }
        } else {
            changeVideoUrl(event.useSysCache);
        }
    }

    private void checkVideoSize(ChangeLineEvent event, long videoSize, long videSizeHD) {
        // URLs containing "vga=HD" are checked against the HD size and all others against the
        // normal size. A switch is forced only on a mismatch; equal lengths just log.
        long validSize = event.url.contains("vga=HD") ? videSizeHD : videoSize;
        if (event.length != validSize) {
            Logger.d(WxUtils.format("视频文件大小不符，应为：%d，实际：%d", validSize, event.length));
            // A forced switch also sets needUploadLog so the size mismatch is reported.
            needUploadLog = true;
            changeLineHelper.changeLine(true);
        } else {
            Logger.d("视频文件大小一致");
        }
    }

    private void getVideoSize(final ChangeLineEvent event, final String videoId) {
        // retry(3) allows up to four attempts in total. If all of them fail, onError only logs, so
        // no line change follows.
        ApiHandler.getBaseApi().commonJsonGet(Utils.getBaseUrl(this) + "/api/app/video-size?video=" + videoId)
                .retry(3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        try {
                            long videoSize = jsonObject.get("size").getAsLong();
                            long videoSizeHD = jsonObject.get("hd_size").getAsLong();
                            // The sizes are cached under the video_id returned by the server,
                            // which is the key autoChangeLine reads back on the next event.
                            String videoId = jsonObject.get("video_id").getAsString();
                            PreferenceUtil.saveVideoSize(WangXiaoActivity.this, videoId, videoSize);
                            PreferenceUtil.saveVideoSizeHD(WangXiaoActivity.this, videoId, videoSizeHD);
                            Logger.d(WxUtils.format("视频大小：%d，hd大小：%d", videoSize, videoSizeHD));
                            checkVideoSize(event, videoSize, videoSizeHD);
                        } catch (Exception e) {
                            Logger.e(e, "getVideoSize");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("获取视频大小失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void startAutoFix() {
        // fixTimes counts every auto-fix attempt during this activity's life and is passed on, so
        // AutoFixActivity can tell repeated attempts apart.
        fixTimes++;
        Intent it = new Intent(this, AutoFixActivity.class);
        it.putExtra("origin_url", first_video.url);
        it.putExtra("fix_times", fixTimes);
        startActivity(it);

        VideoCache.clearCache();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The video fragment is removed and the field is cleared. The next changeVideoUrl(boolean)
        // call therefore always rebuilds the player instead of skipping it as unchanged.
        transaction.remove(videoFragment);
        transaction.commitAllowingStateLoss();
        videoFragment = null;
    }

    public boolean changeVideoUrl(boolean useSysCache) {
        // Compare with the old setting before overwriting it. The field is updated even when no
        // switch follows.
        boolean isSameParam = (this.useSysCache == useSysCache);
        this.useSysCache = useSysCache;
        Video video = null;
        // During a lesson or break the video comes from the current stage's content. Before class
        // it is the first video. In any other stage nothing is switched, yet true is still
        // returned.
        if (isCurrentStage("视频授课") || isCurrentStage("课间休息")) {
            video = new Gson().fromJson(currentStage.content, Video.class);
        } else if (isCurrentStage("课前预习") || isCurrentStage("课程准备中")) {
            video = first_video;
        }
        if (video != null) {
            video_url = ChangeLineHelper.getRealVideoUrl(this, video.url);
            // False is returned only when the cache setting, the resolved URL and an existing
            // fragment all match.
            if (isSameParam && videoFragment != null && video_url.equals(videoFragment.getUrl())) {
                Logger.d("url未改变，参数未改变，不需要切换: " + video_url);
                return false;
            }
            changeVideoUrl(video_url, video.video_start_at, useSysCache);
        }
        return true;
    }

    private void changeVideoUrl(String url, int startTime, boolean useSysCache) {
        Logger.d("切换线路: " + url + ", 使用系统下载=" + useSysCache);
        changeLineTime = System.currentTimeMillis();
        // The cache is cleared before the new fragment is created so the new line does not reuse
        // data from the old one.
        VideoCache.clearCache();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment is built from the video_url field, not the url parameter, so callers must
        // set video_url first.
        videoFragment = createVideoFragment(false, video_url, startTime, useSysCache);
        videoFragment.changeLoadingText("直播线路切换中...");
        transaction.replace(R.id.video_frame, videoFragment);
        transaction.commitAllowingStateLoss();
    }

    private VideoFragment createVideoFragment(boolean useSystemPlayer, String url, int startTime, boolean useSysCache) {
        return useSystemPlayer ? MediaVideoFragment.newInstance(url, startTime, useSysCache) :
                ExoVideoFragment.newInstance(url, startTime, useSysCache);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void autoChangePlayer(ChangePlayerEvent event) {
        if (isCurrentStage("视频授课") || isCurrentStage("课间休息")) {
            Logger.d("切换播放器, useSystemPlayer=" + event.useSystemPlayer);
            Video video = new Gson().fromJson(currentStage.content, Video.class);
            video_url = ChangeLineHelper.getRealVideoUrl(this, video.url);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // A player switch always uses the system cache and does not stamp changeLineTime, so
            // it does not count toward the line-change throttle.
            videoFragment = createVideoFragment(event.useSystemPlayer, video_url, video.video_start_at, true);
            videoFragment.changeLoadingText("播放器切换中...");
            transaction.replace(R.id.video_frame, videoFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public void showUserDetail(final Room.User user) {
        // Any open dialog is closed first, so only one detail dialog shows at a time. The new one
        // is kept in baseNiceDialog.
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_fenzu_user_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        final TextView userName = holder.getView(R.id.user_name);
                        final TextView userScore = holder.getView(R.id.user_score);
                        final ImageView userHead = holder.getView(R.id.user_head);
                        TextView currentScore = holder.getView(R.id.tvCurrentScore);
                        TextView currentRank = holder.getView(R.id.tvCurrentRank);
                        holder.getView(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideIMDialog();
                            }
                        });
                        userName.setText(user.name);
                        userScore.setText(WxUtils.format("勋章 %d枚    学分 %d分", user.achieve_count, user.class_score));
                        currentScore.setText(WxUtils.format("%d分", user.current_score));
                        // rank_in_group is zero-based and -1 means unranked. For example, 0 shows
                        // as "第1", and -1 shows as "--".
                        currentRank.setText(user.rank_in_group == -1 ? "--" : WxUtils.format("第%s", WxUtils.formatInteger(user.rank_in_group + 1)));
                        GlideUtil.loadImage(WangXiaoActivity.this, user.head_img, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 4, userHead);
                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    public void showZhuJiaoDetail(int zhuJiaoIdentity) {
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_zhujiao_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        TextView zhuJiaoName = (TextView) holder.getView(R.id.zhujiao_name);
                        ImageView zhuJiaoHead = (ImageView) holder.getView(R.id.zhujiao_head);
                        TextView zhuJiaoSign = (TextView) holder.getView(R.id.zhujiao_title);
                        TextView tvZhuJiaoInfo = (TextView) holder.getView(R.id.tvZhuJiaoInfo);
                        tvZhuJiaoInfo.setMovementMethod(new ScrollingMovementMethod());
                        ImageView ivZhuJiaoBg = (ImageView) holder.getView(R.id.ivZhuJiaoBg);
                        TextView tvFavorRate = (TextView) holder.getView(R.id.tvFavorRate);
                        TextView tvFlowerCount = (TextView) holder.getView(R.id.tvFlowerCount);
                        holder.getView(R.id.ivZhuJiaoClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideIMDialog();
                            }
                        });
                        Room roomData = getRoomData();
                        if (roomData != null && roomData.lesson != null) {
                            String fullBodyShot;
                            String nickName;
                            String headImg;
                            String info;
                            String title;
                            BigDecimal goodRate;
                            int flowerCount = 0;
                            // 0: AI instructor, 1: instructor, otherwise: teacher
                            if (zhuJiaoIdentity == 0) {
                                Room.User user = room.getUser(room.lesson.AI_instructor_id);
                                flowerCount = user != null ? user.flower_count : 0;
                                fullBodyShot = roomData.lesson.AI_instructor_full_body_shot;
                                nickName = roomData.lesson.AI_instructor_name;
                                // BigDecimal is built from the rate field as given and then
                                // rounded for display.
                                goodRate = new BigDecimal(roomData.lesson.AI_instructor_favorable_good_rate);
                                info = roomData.lesson.AI_instructor_introduction;
                                title = roomData.lesson.AI_instructor_sign;
                                headImg = roomData.lesson.AI_instructor_head_img;
                            } else if (zhuJiaoIdentity == 1) {
                                Room.User user = room.getUser(room.lesson.instructor_id);
                                flowerCount = user != null ? user.flower_count : 0;
                                fullBodyShot = roomData.lesson.instructor_full_body_shot;
                                nickName = roomData.lesson.instructor_name;
                                goodRate = new BigDecimal(roomData.lesson.instructor_favorable_good_rate);
                                info = roomData.lesson.instructor_introduction;
                                title = roomData.lesson.instructor_sign;
                                headImg = roomData.lesson.instructor_head_img;
                            } else {
                                Room.User user = room.getUser(room.lesson.teacher_id);
                                flowerCount = user != null ? user.flower_count : 0;
                                fullBodyShot = roomData.lesson.teacher_full_body_shot;
                                nickName = roomData.lesson.teacher_name;
                                goodRate = new BigDecimal(roomData.lesson.teacher_favorable_good_rate);
                                info = roomData.lesson.teacher_introduction;
                                title = roomData.lesson.teacher_sign;
                                headImg = roomData.lesson.teacher_head_img;
                            }

                            GlideUtil.loadImage(WangXiaoActivity.this, fullBodyShot, R.drawable.wx_zhujiao_alert_ai_bg, R.drawable.wx_zhujiao_alert_ai_bg, false, 1, ivZhuJiaoBg);

                            zhuJiaoName.setText(nickName);
                            tvFlowerCount.setText(WxUtils.format("%s朵", Utils.formatCount(WangXiaoActivity.this, flowerCount)));
                            // One decimal place, half-up rounding, with "%%" printing a literal
                            // percent sign. For example, 96.25 shows as "96.3%".
                            tvFavorRate.setText(WxUtils.format("%s%%", String.valueOf(goodRate.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue())));
                            tvZhuJiaoInfo.setText(info);
                            zhuJiaoSign.setText(title);
                            GlideUtil.loadImage(WangXiaoActivity.this, headImg, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 4, zhuJiaoHead);
                        }
                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    public void showScoreExplain() {
        // Drop any pending hide (message 106) first, so a repeated tap restarts the full 2-second
        // display instead of hiding early.
        handler.removeMessages(106);
        tvScoreExplain.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(106, 2000L);
    }

    private void hideScoreExplain() {
        tvScoreExplain.setVisibility(View.GONE);
    }

    public void showCountDownTime(int time) {
        // The countdown views are looked up lazily on the first call and reused after that.
        if(viewCountDownLayout == null){
            viewCountDownLayout  = findViewById(R.id.viewCountdownLayout);
            ivCountDown = viewCountDownLayout.findViewById(R.id.wx_iv_count_down);
        }
        // Only 1 to 10 shows a digit, mapped to COUNT_DOWN_NUMBER[time - 1] (10 uses index 9). Any
        // other value hides the layout.
        if (time > 0 && time <= 10) {
            viewCountDownLayout.setVisibility(View.VISIBLE);
            // The image is hidden before the transition starts and shown after it, so the
            // scale-and-fade animates its appearance.
            ivCountDown.setVisibility(View.GONE);
            playSound("05抢红包-倒计时.mp3");
            ivCountDown.setImageResource(COUNT_DOWN_NUMBER[time-1]);
            // 不是低端机型才有动画
            if (!isOldDevice()) {
                TransitionSet transition = new TransitionSet().addTransition(new Scale(3.5f)).addTransition(new Fade()).setInterpolator(new FastOutLinearInInterpolator());
                TransitionManager.beginDelayedTransition(viewCountDownLayout, transition);
            }
            ivCountDown.setVisibility(View.VISIBLE);
        } else {
            viewCountDownLayout.setVisibility(View.GONE);
        }
    }

    private void showAbuseReasonDialog(final String messageId, final String msgContent, final Room.User user) {
        baseNiceDialog = TimUtils.showChooseAbuseReasonDialog(this, new TimUtils.AbuseListener() {
            @Override
            public void onReportAbuse(String reason) {
                reportAbuse(String.valueOf(user.id), messageId, msgContent, reason);
            }
        });
    }

}
