/*
 * Plays one video chosen by intent extras in an embedded player fragment and can pause it at set
 * moments to show an embedded web page on top. onCreate builds the overlay views first, then the
 * player, then the overlay's web fragment, because later steps use the views and the player. When
 * a notify URL is given, a handler tick runs every 100 ms. Each tick marks which second of the
 * video was seen and checks whether playback just crossed an interrupt time. On back press, the
 * seen seconds are turned into a percentage and a list of ranges that go back to the caller as the
 * result.
 */
package com.valletix.appteacher.web;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.animation.DynamicAnimation;
import android.support.animation.SpringAnimation;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.exoplayer.lib.AbsPlayerFragment;
import com.google.android.exoplayer.lib.MediaPlayerFragment;
import com.google.android.exoplayer.lib.ValueListener;
import com.google.gson.Gson;
import com.valletix.appteacher.R;
import com.jalrorix.commonlib.fragment.AbsFragment;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;

/**
 * 视频播放页. 处理中断
 */
@Route(path = "/jalrorix/openVideoPlayer")
public class VideoPlayerActivity extends SimpleWebViewActivity implements Handler.Callback {

    private MediaPlayerFragment playerFragment;
    /**
     * One slot per second of media, set true when a tick sees playback inside that second; stays
     * null unless the player reports a positive duration and a notify URL is present.
     */
    private boolean[] watchedSeconds;
    /**
     * Read from the "duration" extra and used only to scale slot indexes into the range values
     * sent back in the result.
     */
    private int duration;
    private static final String FRAGMENT_TAG = "video_fragment";
    private boolean buffering = false;
    private String videoUri;
    private Handler handler = new Handler(this);
    /**
     * Playback time seen on the previous tick; starting at -1 lets a first tick at time 0 still
     * count as crossing an interrupt set at time 0.
     */
    private long lastPosition = -1;
    private String notifyUrl;
    private long lastTipTime;
    private String localPath;
    private AudioManager audioManager;
    /**
     * Set to -1 in initVideo before it is passed to the player fragment and read by ratioForType.
     */
    private int interruptType;
    private AbsWebViewFragment interruptFragment;
    private boolean interruptShown;
    /**
     * Size of the overlay's fragment container in dp, not pixels, filled in by the global layout
     * listener and handed to the web page with each interrupt.
     */
    private int interruptWidth;
    private int interruptHeight;
    private View interruptLayout;
    private View interruptView;
    private View interruptFragmentContainer;
    private View interruptClose;
    private Cmd.Interrupt interrupt;
    /**
     * Guards the page listener so that only the first page load can start autoplay.
     */
    private boolean pageFinished;
    private boolean autoPlay;
    private TextView titleView;
    /**
     * On permanent focus loss, focus is given back; transient losses and gains are only logged.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("VideoPlayerActivity", "audio focus change: " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                abandonFocus();
            }
        }
    };

    private boolean requestFocus() {
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Log.i("VideoPlayerActivity", "requestFocus:" + result);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private int abandonFocus() {
        int result = audioManager.abandonAudioFocus(audioFocusListener);
        Log.i("VideoPlayerActivity", "abandonFocus:" + result);
        return result;
    }

    /**
     * Keeps the screen on and takes audio focus before any view exists. The no-network dialog only
     * offers a way out and does not stop setup, so the player is still built beneath it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        requestFocus();
        setOrientation(getIntent().getBooleanExtra("need_portrait", false));
        setContentView(R.layout.activity_video_play);
        boolean local = getIntent().getBooleanExtra("local_file", false);
        if (!NetworkUtil.isNetworkConnected(this) &&
                !local) {
            showErrorDialog("当前无网络，请检查网络连接", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        // Must run before initInterrupt, which sets the visibility of interruptLayout, and before
        // ticks can call setInterruptVisible.
        initInterruptViews();
        initVideo();
        initInterrupt();
        findViewById(R.id.video_fragment).setBackgroundColor(0xff000000);
    }

    /**
     * Caches the overlay views and applies the horizontal margins from resources to the card. The
     * card's size is measured once layout gives it a real size.
     */
    private void initInterruptViews() {
        interruptLayout = findViewById(R.id.interrupt_layout);
        interruptView = findViewById(R.id.interrupt_view);
        interruptFragmentContainer = findViewById(R.id.interrupt_fragment);
        interruptClose = findViewById(R.id.interrupt_close);
        titleView = findViewById(R.id.interrupt_title);
        int marginLeft = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_left);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_top);
        int marginRight = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_right);
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.interrupt_h_margin_bottom);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)interruptView.getLayoutParams();
        params.topMargin = marginTop;
        params.bottomMargin = marginBottom;
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        interruptView.setLayoutParams(params);
        interruptClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInterrupt();
            }
        });
        // This listener stays registered until the container has both dimensions non-zero. For
        // example, 900x600 px at density 3 gives 300x200 dp, after which it removes itself. It
        // does nothing while no interrupt was parsed.
        interruptFragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (interrupt == null) {
                    return;
                }
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                interruptWidth = (int)(interruptFragmentContainer.getWidth() / metrics.density);
                interruptHeight = (int)(interruptFragmentContainer.getHeight() / metrics.density);
                Logger.d("OnGlobalLayout " + interruptWidth + "x" + interruptHeight);
                if (interruptWidth == 0 || interruptHeight == 0) {
                    return;
                }
                interruptFragmentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Used by the close button. Unlike the page's own hide callback, it also tells the web
     * fragment that the overlay went away, then resumes playback.
     */
    private void hideInterrupt() {
        if (interruptShown) {
            setInterruptVisible(false);
            interruptFragment.notifyInterruptHide();
            playerFragment.setPlayWhenReady(true);
        }
    }

    /**
     * The show path resets scale to 0.9 each time, because the hide path leaves the card at 0.2.
     * On show, the backdrop fades in over 200 ms while springs pull the card to full size. The
     * close button appears only when the X spring ends, so it cannot be tapped mid-bounce.
     */
    private void setInterruptVisible(boolean show) {
        Logger.d("showInterrupt:" + show);
        interruptShown = show;
        ObjectAnimator animator;
        ObjectAnimator alphaAnimiator;
        if (interruptShown) {
            interruptView.setScaleX(0.9f);
            interruptView.setScaleY(0.9f);
            interruptLayout.setVisibility(View.VISIBLE);
            interruptLayout.setAlpha(0);
            ViewCompat.animate(interruptLayout).alpha(1).setDuration(200).setListener(null).start();
            // spring scale back to full size on both axes
            SpringAnimation scaleAnim = new SpringAnimation(interruptView, SpringAnimation.SCALE_X, 1);
            scaleAnim.getSpring().setStiffness(200);
            scaleAnim.getSpring().setDampingRatio(0.5f);
            scaleAnim.start();
            SpringAnimation scaleYAnim = new SpringAnimation(interruptView, SpringAnimation.SCALE_Y, 1);
            scaleYAnim.getSpring().setStiffness(200);
            scaleYAnim.getSpring().setDampingRatio(0.5f);
            scaleYAnim.start();
            scaleAnim.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                    interruptClose.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The close button goes away at once, then the card shrinks to 0.2 while the backdrop
            // fades to 0, both over 200 ms. The layout becomes INVISIBLE only when the scale
            // animation ends.
            interruptClose.setVisibility(View.GONE);
            animator = ObjectAnimator.ofPropertyValuesHolder(interruptView,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.2f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.2f));
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.removeAllListeners();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    interruptLayout.setVisibility(View.INVISIBLE);
                }
            });
            alphaAnimiator = ObjectAnimator.ofPropertyValuesHolder(interruptLayout,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0));
            alphaAnimiator.setDuration(200);
            alphaAnimiator.removeAllListeners();
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(animator).with(alphaAnimiator);
            animatorSet.start();
        }
    }

    /**
     * Parses the "interrupt" extra from JSON; with no extra, interrupt stays null and
     * findInterruptId never finds a point. A fragment already restored under the tag is reused,
     * and only a newly made one is switched to embedded mode and added.
     */
    private void initInterrupt() {
        String interruptStr = getIntent().getStringExtra("interrupt");
        if (TextUtils.isEmpty(interruptStr)) {
            return;
        }
        interrupt = new Gson().fromJson(interruptStr, Cmd.Interrupt.class);
        interruptLayout.setVisibility(View.INVISIBLE);
        AbsWebViewFragment fragment = (AbsWebViewFragment)getSupportFragmentManager().findFragmentByTag("interrupt_fragment");
        if (fragment == null) {
            interruptFragment = new AbsWebViewFragment();
            interruptFragment.setMode(AbsWebViewFragment.MODE_EMBEDDED);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.interrupt_fragment, interruptFragment, "interrupt_fragment")
                    .commit();
        } else {
            interruptFragment = fragment;
        }
        interruptFragment.setOriginUrl(interrupt.web_url);
        interruptFragment.setPageListener(new AbsWebViewFragment.PageListener() {
            @Override
            public void onPageFinished() {
                // Autoplay waits for the overlay page to finish loading, so the video does not
                // start before its interrupt page is ready.
                if (!pageFinished) {
                    if (autoPlay) {
                        playerFragment.enableAutoPlay();
                    }
                    pageFinished = true;
                }
            }
        });
        interruptFragment.setInterruptListener(new AbsFragment.InterruptListener() {
            @Override
            public void onHideInterrupt() {
                setInterruptVisible(false);
                playerFragment.setPlayWhenReady(true);
            }

            @Override
            public void onTitleChanged(String title) {
                titleView.setText(title);
            }
        });
    }

    /**
     * Reads the playback extras and builds the player fragment, or reuses one restored under
     * FRAGMENT_TAG. It then starts the tick loop 1.5 s later, but only when a notify URL exists.
     */
    private void initVideo() {
        Intent intent = getIntent();
        autoPlay = intent.getBooleanExtra("auto_play", false);
        boolean canSave = intent.getBooleanExtra("can_save", false);
        int seekTime = intent.getIntExtra("seek_time", 0);
        duration = intent.getIntExtra("duration", 0);
        long size = intent.getLongExtra("size", 0L);
        String videoName = intent.getStringExtra("title");
        videoUri = intent.getStringExtra("video_uri");
        if (!TextUtils.isEmpty(videoUri)) {
            // A URI containing "/api/app/video" is kept whole as localPath; any other URI is
            // reduced to its path part.
            if (videoUri.contains("/api/app/video")) {
                localPath = videoUri;
            } else {
                localPath = Uri.parse(videoUri).getPath();
            }
        }
        interruptType = -1;
        notifyUrl = intent.getStringExtra("notify_url");
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = MediaPlayerFragment.newInstance(autoPlay, seekTime, duration, size, videoName,
                    videoUri, null, canSave, interruptType, notifyUrl);
        }
        playerFragment = (MediaPlayerFragment) fragment;
        playerFragment.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.video_fragment, fragment, FRAGMENT_TAG).commit();
        if (!TextUtils.isEmpty(notifyUrl)) {
            handler.sendEmptyMessageDelayed(0, 1500);
        }
        initPlayerListener();
    }

    /**
     * On each resume, puts the player back into full-screen state and hides its full-screen
     * toggle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playerFragment != null) {
            playerFragment.changeScreenState(true);
            playerFragment.setFullScreenViewVisibility(View.GONE);
        }
    }

    /**
     * Returns RESULT_OK with the player's state and time, the notify URL, the watched share as a
     * percentage and the watched ranges. For example, 45 of 60 seen slots gives a result_complete
     * of 75.0.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        data.putExtra("result_state", playerFragment.isSuccess());
        data.putExtra("result_duration", String.valueOf(playerFragment.getTime()));
        data.putExtra("notify_url", notifyUrl);
        data.putExtra("result_complete", watchedRatio() * 100);
        data.putExtra("integrity", watchedRanges());
        super.onBackPressed();
    }

    private void initPlayerListener() {
        playerFragment.setPlayerListener(new AbsPlayerFragment.PlayerEventListener() {
            @Override
            public void onUnmute() {

            }

            @Override
            public void onPlayCompleted() {

            }

            @Override
            public void onPlayStateChanged(boolean playWhenReady) {
                Logger.i("VideoPlayerActivity", "playPauseClicked: play=" + playWhenReady);
            }

            @Override
            public void onContactService() {

            }

            // Sizes the slot array from the reported duration only once. A later prepare, such as
            // after a retry, keeps the seconds already marked.
            @Override
            public void onPrepared(long durationMs) {
                if (durationMs > 0 && !hasWatchData() && !TextUtils.isEmpty(notifyUrl)) {
                    initWatchedSeconds(durationMs);
                }
            }

            @Override
            public void onRetry() {

            }

            // Stores the buffering flag in a field.
            @Override
            public void onBuffering(boolean isBuffering) {
                buffering = isBuffering;
                Logger.i("VideoPlayerActivity", "bufferUpdate: " + isBuffering);
            }

            @Override
            public void onPlayError(Exception ex) {
            }

        });
    }

    /**
     * Handles message 0 on each tick and always reschedules itself 100 ms later until the activity
     * finishes or the player is gone. Player time is taken as milliseconds, so 12 345 marks slot
     * 12. The bounds check drops times at or past the array end.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            if (playerFragment == null || isFinishing()) {
                return true;
            }
            long curTime = playerFragment.getTime();
            long now = System.currentTimeMillis();
            if (now - lastTipTime > 10000) {
                lastTipTime = now;
            }
            if (playerFragment.isPlaying() && hasWatchData()) {
                int pos = (int) (curTime / 1000);
                if (pos >= 0 && pos < watchedSeconds.length) {
                    watchedSeconds[pos] = true;
                }
            }
            if (-1 != interruptType) {
                float ratio = watchedRatio();
                if (ratio >= 0.27f && ratio < 0.54f) {
                    if (heartListener != null) {
                        heartListener.onValue(1);
                    }
                } else if (ratio >= 0.54f && ratio < 0.8f) {
                    if (heartListener != null) {
                        heartListener.onValue(2);
                    }
                } else if (ratio >= 0.8f) {
                    if (heartListener != null) {
                        heartListener.onValue(3);
                    }
                }
            }
            // lastPosition is updated even while paused, so after an interrupt pauses the video
            // the next crossing test starts from the paused time.
            int dataId = findInterruptId(curTime, lastPosition);
            // An interrupt fires only while playing: it shows the overlay, pauses the video and
            // passes the point's id and the dp size to the web page.
            if (dataId != -1 && playerFragment.isPlaying()) {
                setInterruptVisible(true);
                int[] size = new int[] { interruptWidth, interruptHeight };
                playerFragment.setPlayWhenReady(false);
                interruptFragment.notifyInterrupt(dataId, size);
            }
            lastPosition = curTime;
            handler.sendEmptyMessageDelayed(0, 100);
        }
        return true;
    }

    /**
     * Finds the first interrupt point, in list order, whose time lies in the half-open span
     * (lastPos, curTime]. For example, lastPos 4950 and curTime 5050 match a point at 5000. A
     * backwards move or a gap over 200 ms is treated as a seek and matches nothing, so skipping
     * past a point does not fire it. Normal 100 ms ticks stay under that limit.
     */
    private int findInterruptId(long curTime, long lastPos) {
        if (interrupt == null || interrupt.data == null) {
            return -1;
        }
        if (curTime < lastPos || curTime - lastPos > 200) {//可能是发生了拖动
            return -1;
        }
        for (Cmd.InterruptData data : interrupt.data) {
            if (lastPos < data.interrupt_time && curTime >= data.interrupt_time) {
                return data.data_id;
            }
        }
        return -1;
    }

    /**
     * Forwards a level from 1 to 3 to the player's heart views.
     */
    private ValueListener heartListener = new ValueListener() {
        @Override
        public void onValue(int value) {
            playerFragment.updateHeartViews(value);
        }
    };

    private boolean hasWatchData() {
        return watchedSeconds != null && watchedSeconds.length > 0;
    }

    /**
     * Returns the seen share in [0, 1] as marked slots over all slots, and 0 before the array
     * exists.
     */
    private float watchedRatio() {
        if (hasWatchData()) {
            int count = 0;
            for (boolean f : watchedSeconds) {
                if (f) count++;
            }
            return count * 1.0f / watchedSeconds.length;
        } else {
            return 0;
        }
    }

    /**
     * Maps interrupt types 1, 2 and 3 to the share of slots counted as already seen; any other
     * type gives 0.
     */
    private float ratioForType() {
        switch (interruptType) {
            case 1:
                return 0.27f;
            case 2:
                return 0.54f;
            case 3:
                return 0.8f;
            default:
                return 0;
        }
    }

    /**
     * Walks the slots and emits one "(start,end)" pair per run of consecutive true slots, with no
     * separator between pairs. For example, true slots 0, 1 and 5 give two pairs, and a run of one
     * slot gives equal start and end. It returns an empty string when no array exists.
     */
    private String watchedRanges() {
        if (watchedSeconds == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int min = -1;
        for (int i = 0; i < watchedSeconds.length; i++) {
            if (watchedSeconds[i] && (i == 0 || !watchedSeconds[i - 1])) {
                min = i;
            }
            if (watchedSeconds[i] && (i == watchedSeconds.length - 1 ||
                    !watchedSeconds[i + 1]) && min != -1 && i != -1) {
                sb.append('(');
                // Slot indexes are scaled by duration over slot count; duration 60 with 62 slots
                // turns slot 31 into 60*1000*31/62 = 30000. The product is computed as a long so
                // it stays in range for long videos.
                sb.append(duration * 1000L * min / watchedSeconds.length);
                sb.append(',');
                sb.append(duration * 1000L * i / watchedSeconds.length);
                sb.append(')');
                min = -1;
            }
        }
        return sb.toString();
    }

    /**
     * Uses one slot per started second, so 61 500 ms gives 62 slots. It then pre-marks the first
     * len * ratioForType() slots as seen; with interruptType at -1 the ratio is 0 and nothing is
     * pre-marked.
     */
    private void initWatchedSeconds(long durationMs) {
        int len = (int) (durationMs / 1000);
        if (durationMs % 1000 != 0) {
            len++;
        }
        watchedSeconds = new boolean[len];
        float ratio = ratioForType();
        int mark = (int) (len * ratio);
        for (int i = 0; i < mark; i++) {
            watchedSeconds[i] = true;
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (playerFragment == null) {
            return;
        }
    }

    /**
     * Pending ticks are removed only when a notify URL exists, the same condition under which they
     * were first sent. This stops the loop from touching the player after destroy. Audio focus is
     * released last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!TextUtils.isEmpty(notifyUrl)) {
            handler.removeMessages(0);
        }
        abandonFocus();
    }
}
