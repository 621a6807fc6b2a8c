/*
 * Shows a full-screen medal award screen in which the user taps a button to claim a medal from a
 * server URL and then shares a screenshot of the result. Data arrives through the launching Intent
 * as either one medal image and URL or a serialized list of medals that are stepped through with
 * index. onGetMedal switches between claiming and sharing on the medalGot flag, and resetUI,
 * judgeCurrentMedal and onBackPressed read or clear that flag. A successful claim swaps the
 * unclaimed frame for the claimed one with chained transitions, starts a rotating background and
 * posts EventBus events. Sound effects are loaded from assets into a SoundPool on an IO thread and
 * looked up by file name.
 */
package com.jalrorix.wangxiao;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.event.MedalEvent;
import com.jalrorix.commonlib.view.CircleImageView;
import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.MedalInfo;
import com.jalrorix.wangxiao.bean.MedalQueryInfo;
import com.jalrorix.wangxiao.util.BitmapUtil;
import com.jalrorix.wangxiao.util.WxUtils;
import com.tarek360.instacapture.Instacapture;
import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.extra.Scale;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

public class GetMedalActivity extends AbsFunctionActivity {
    CircleImageView header;
    TextView tvName;
    ImageView ivMedalBg;
    TextView tvMedalTitle;
    TextView tvClass;
    TextView tvScore;
    TextView tvGetMedal;
    ImageView ivClose;
    ImageView ivMedalUnGot;
    ImageView ivMedalGot;
    FrameLayout flMedalGot;
    FrameLayout flMedalUnGot;
    private String userName;
    private String userHeadImg;
    private String medalImg;
    private String getMedalUrl;
    private boolean medalGot;

    /**
     * Only set when the Intent carries the "medal_msg" extra; a null value means single-medal
     * mode, and judgeCurrentMedal then finishes on close instead of advancing.
     */
    private List<MedalQueryInfo.MedalMsg> medalMsgs; //一次获得多个勋章

    /**
     * Position of the next medal to show, not the current one: it is incremented after each medal
     * is loaded, so after the first medal it is 1.
     */
    private int index;
    /**
     * Kept so onDestroy can cancel a claim request still in flight.
     */
    private Disposable medalDisposable;

    /**
     * When true, a claimed medal hides the button instead of turning it into the share action.
     */
    private boolean hideShare;
    private ObjectAnimator animatorRotate;
    /**
     * Posted to EventBus after a successful claim; stays null in single-medal mode, so nothing is
     * posted there.
     */
    private MedalQueryInfo.MedalMsg currentMedalMsg;

    private SoundPool soundPool;
    /**
     * Written on the IO thread by initSoundPool; playSound only plays names found here, so a sound
     * asked for before loading has reached it is skipped.
     */
    private Map<String, Integer> soundIds = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the volume keys adjust the music stream, the same stream the SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // On KitKat the status bar is made translucent by flag; Lollipop and above lay content
        // behind a transparent status bar instead. Older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Views must be bound before initSoundPool and initData, because initData writes text and
        // images into them.
        setContentView(R.layout.activity_get_medal);
        initView();
        initSoundPool();
        tvClass.setSelected(true);
        initData();
    }

    private void initView() {
        header = findViewById(R.id.header);
        tvName = findViewById(R.id.tvName);
        ivMedalBg = findViewById(R.id.ivMedalBg);
        tvMedalTitle = findViewById(R.id.tvMedalTitle);
        tvClass = findViewById(R.id.tvClass);
        tvScore = findViewById(R.id.tvScore);
        tvGetMedal = findViewById(R.id.tvGetMedal);
        tvGetMedal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGetMedal();
            }
        });
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                judgeCurrentMedal();
            }
        });
        ivMedalUnGot = findViewById(R.id.ivMedalUnGot);
        ivMedalGot = findViewById(R.id.ivMedalGot);
        flMedalGot = findViewById(R.id.flMedalGot);
        flMedalUnGot = findViewById(R.id.flMedalUnGot);
        header = findViewById(R.id.header);
    }

    /**
     * Creates the pool and loads both assets off the main thread; the result array is unused and
     * the subscription has no callbacks.
     */
    protected void initSoundPool() {
        Observable.fromCallable(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                // Allows up to 50 simultaneous streams on the music stream; the last argument is
                // the sample-rate quality value.
                soundPool = new SoundPool(50, AudioManager.STREAM_MUSIC,0);
                String[] sounds=new String[]{
                  "06领取勋章-点击领取.mp3","06领取勋章-勋章点亮.mp3"
                };
                for (String sound:sounds){
                    // Each file name is used both as the asset path suffix and as the key that
                    // playSound callers pass.
                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd("wx_sounds/"+sound);
                    int soundId = soundPool.load(assetFileDescriptor, 1);
                    soundIds.put(sound,soundId);
                }
                return sounds;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    public void playSound(String note){
        if(soundIds.containsKey(note)){
            // Full left and right volume, priority 0, no loop and normal playback rate. The id may
            // still be loading, since SoundPool.load is asynchronous.
            soundPool.play(soundIds.get(note), 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // The list extra is cast without a type check, so the sender must pass a Serializable List
        // of MedalMsg.
        Serializable serializableExtra = intent.getSerializableExtra("medal_msg");
        userName = intent.getStringExtra("user_name");
        userHeadImg = intent.getStringExtra("user_headimg");
        hideShare = intent.getBooleanExtra("hide_share", false);
        if (serializableExtra != null) { //获得多个勋章
            medalMsgs = (List<MedalQueryInfo.MedalMsg>) serializableExtra;
            // index is 0 here, so the first medal is shown and index becomes 1; with an empty list
            // medalImg and getMedalUrl stay null.
            if (index < medalMsgs.size()) {
                MedalQueryInfo.MedalMsg msg = medalMsgs.get(index);
                currentMedalMsg = msg;
                medalImg = msg.medal_img;
                getMedalUrl=msg.url;
                index++;
            }
        } else {
            medalImg = intent.getStringExtra("medal_img");
            getMedalUrl = intent.getStringExtra("url");
        }
        SimplifySpanBuild build = new SimplifySpanBuild(this, tvName);
        // The user name is drawn in opaque colour 0xff00d1a4 before the plain congratulation text.
        build.appendSpecialUnit(new SpecialTextUnit(userName, 0xff00d1a4))
                .appendNormalText("恭喜你获得新勋章");
        tvName.setText(build.build());
        Glide.with(this).load(userHeadImg).into(header);
        Glide.with(this).load(medalImg).into(ivMedalUnGot);
    }

    /**
     * Runs from the close icon and after a successful share. Example: with three medals, index is
     * 1 after initData, the first close shows medal two (index 2), the second shows medal three
     * (index 3), and the third close finishes because 3 is not less than 3.
     */
    private void judgeCurrentMedal() {
        if (animatorRotate != null){
            // Stops the infinite background rotation so it does not keep turning while the next,
            // unclaimed medal is shown.
            animatorRotate.end();
        }
        if (medalGot) {
            // Tells listeners a medal was claimed before leaving or moving on; unclaimed medals
            // post nothing.
            EventBus.getDefault().post(new MedalEvent());
        }
        if (medalMsgs != null) { //获得多个勋章
            if (index < medalMsgs.size()) {
                MedalQueryInfo.MedalMsg msg = medalMsgs.get(index);
                currentMedalMsg = msg;
                medalImg = msg.medal_img;
                getMedalUrl = msg.url;
                // resetUI must run after medalImg and getMedalUrl are updated, because it loads
                // medalImg into the unclaimed view.
                resetUI();
                index++;
            } else {
                finish();
            }
        }else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors judgeCurrentMedal so leaving with the back key still reports a claimed medal,
        // but it closes the screen even when more medals remain in the list.
        if (medalGot) {
            EventBus.getDefault().post(new MedalEvent());
        }
        super.onBackPressed();
    }

    /**
     * Returns the screen to the unclaimed state; clearing medalGot makes the button claim again
     * instead of share.
     */
    private void resetUI() {
        medalGot = false;
        tvGetMedal.setText("领取勋章");
        tvGetMedal.setVisibility(View.VISIBLE);
        Glide.with(GetMedalActivity.this)
                .load(medalImg)
                .into(ivMedalUnGot);
        flMedalUnGot.setVisibility(View.VISIBLE);
        flMedalGot.setVisibility(View.INVISIBLE);
        tvMedalTitle.setText("");
        // GONE rather than INVISIBLE, so these lines take no layout space until a claim succeeds.
        tvClass.setVisibility(View.GONE);
        tvScore.setVisibility(View.GONE);
    }

    /**
     * Acts as claim while medalGot is false and as share once it is true, so the same button
     * serves both steps.
     */
    void onGetMedal() {
        if (!medalGot) {
            playSound("06领取勋章-点击领取.mp3");
            tvGetMedal.setText("正在领取中");
            // Request runs on an IO thread and the result is handled on the main thread, where
            // views are updated.
            ApiHandler.getBaseApi().getMedalInfo(getMedalUrl)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<MedalInfo>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            medalDisposable = d;
                        }

                        @Override
                        public void onNext(MedalInfo value) {
                            // error_code 0 means the claim succeeded; any other code shows a
                            // failure toast and resets the screen.
                            if (value.error_code == 0) {
                                Glide.with(GetMedalActivity.this)
                                        .load(value.medal_msg.medal_img)
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                TransitionSet set = new TransitionSet()
                                                        .addTransition(new Scale(0f))
                                                        .addTransition(new Fade())
                                                        .setDuration(500)
                                                        .addListener(new Transition.TransitionListener() {
                                                            @Override
                                                            public void onTransitionStart(Transition transition) {

                                                            }

                                                            @Override
                                                            public void onTransitionEnd(Transition transition) {
                                                                TransitionSet set = new TransitionSet()
                                                                        .addTransition(new Scale(0f))
                                                                        .addTransition(new Fade())
                                                                        .setDuration(500)
                                                                        .setInterpolator(new FastOutLinearInInterpolator());
                                                                // beginDelayedTransition must be called before the
                                                                // visibility change so that change is animated.
                                                                TransitionManager.beginDelayedTransition(flMedalGot, set);
                                                                flMedalGot.setVisibility(View.VISIBLE);
                                                                playSound("06领取勋章-勋章点亮.mp3");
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
                                                        })
                                                        .setInterpolator(new FastOutLinearInInterpolator());
                                                TransitionManager.beginDelayedTransition(flMedalUnGot, set);
                                                flMedalUnGot.setVisibility(View.INVISIBLE);
                                                // Returning false lets Glide still set the drawable
                                                // into ivMedalGot.
                                                return false;
                                            }
                                        })
                                        .into(ivMedalGot);
                                tvMedalTitle.setText(value.medal_msg.medal_name);
                                tvClass.setText("在《" + value.medal_msg.course_name +
                                        "》班级中");
                                tvScore.setText(value.medal_msg.task_comment);
                                if (hideShare){
                                    tvGetMedal.setVisibility(View.GONE);
                                }else {
                                    tvGetMedal.setText("炫耀一下");
                                }
                                tvClass.setVisibility(View.VISIBLE);
                                tvScore.setVisibility(View.VISIBLE);
                                // Set only on success, which switches the button to sharing and
                                // makes closing or back post a MedalEvent.
                                medalGot = true;
                                if (currentMedalMsg!=null){
                                    EventBus.getDefault().post(currentMedalMsg);
                                }
                                // The animator is created once and reused for later medals. A full
                                // turn takes 20000 ms at a linear rate, about 18 degrees per
                                // second, restarting forever.
                                if (animatorRotate == null) {
                                    animatorRotate = ObjectAnimator
                                            .ofFloat(ivMedalBg, "rotation", 0, 360);
                                    animatorRotate.setRepeatMode(ValueAnimator.RESTART);
                                    animatorRotate.setRepeatCount(ValueAnimator.INFINITE);
                                    animatorRotate.setInterpolator(new LinearInterpolator());
                                    animatorRotate.setDuration(20000);
                                }
                                animatorRotate.start();
                            } else {
                                toast("勋章领取失败，任务尚未达成");
                                resetUI();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A network or parsing error lands here, and resetUI restores the
                            // claim button so the user can retry.
                            toast("领取勋章失败");
                            resetUI();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            // Share mode: the two views passed last, the button and the close icon, are left out
            // of the captured image.
            Instacapture.capture(this, new SimpleScreenCapturingListener() {
                @Override
                public void onCaptureStarted() {

                }

                @Override
                public void onCaptureFailed(Throwable e) {

                }

                @Override
                public void onCaptureComplete(final Bitmap bitmap) {
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bdc_share_bmp");
                    // Removes the previous share image so the fixed file name always holds the
                    // latest capture.
                    file.delete();
                    if (bitmap != null) {
                        try {
                            // Writes the bitmap at quality 100; it is recycled only after writing
                            // and must not be used afterwards.
                            ImageUtil.compressBmpToFile(bitmap, 100, file);
                            bitmap.recycle();
                            WxUtils.showShareDialog(GetMedalActivity.this,
                                    BitmapUtil.getScreenShareFile(GetMedalActivity.this, file));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.d("领取勋章", e.getMessage());
                        }
                    }
                }
            }, tvGetMedal, ivClose);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending claim so its callbacks do not update views or start animations on a
        // destroyed activity.
        if (medalDisposable != null && !medalDisposable.isDisposed()) {
            medalDisposable.dispose();
        }
        // getExoUtil comes from the base activity; when it returns a player, playback is stopped
        // as the screen closes.
        if (getExoUtil() != null) {
            getExoUtil().setPlayWhenReady(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 800 with RESULT_OK counts as a finished share; the toast only
        // shows when Utils.isDev is true, then the screen advances to the next medal or finishes.
        if (requestCode == 800 && resultCode == RESULT_OK) {
            if (Utils.isDev(this)) {
                toast("分享成功");
            }
            judgeCurrentMedal();
        }
    }
}
