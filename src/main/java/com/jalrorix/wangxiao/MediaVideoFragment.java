/*
 * Plays the class video in a SurfaceView through AndroidMediaPlayer and keeps playback aligned
 * with the activity's clock: the expected position is the current time minus the current stage's
 * start_at plus video_start_at. The player is created and prepared when the surface appears.
 * onPrepared starts it with a seek to that position, and rendering-start events and periodic stage
 * ticks seek again when the drift exceeds one second. Stage changes, resume, pause and
 * WsErrorEvent go through resumeVideoPlay or pauseVideoPlay, which play only during the two video
 * stages and only in the foreground. Player errors are retried up to three times before the error
 * layout appears, and the player is released in onDestroy.
 */
package com.jalrorix.wangxiao;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer.lib.AndroidMediaPlayer;
import com.jakewharton.rxbinding2.view.RxView;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.WsErrorEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 使用AndroidMediaPlayer播放视频
 */

public class MediaVideoFragment extends VideoFragment implements SurfaceHolder.Callback {
    private static final String TAG = "MediaVideoFragment";

    private static final int MSG_BUFFER_PERCENT = 100;
    private static final int MSG_FIRST_FRAME = 101;

    private SurfaceView mSurfaceView;
    private String url;
    private AndroidMediaPlayer mediaPlayer;
    private boolean isLoading;
    private View errorLayout;
    private TextView loadingLayout;
    private View loadingProgress;
    /**
     * Counts player errors since the error layout was last shown; it is cleared only when that
     * layout appears, not when playback succeeds.
     */
    private int errorCount;
    // 视频起始偏移，与阶段已进行的时间相加得到应播放的位置
    private int video_start_at;
    /**
     * Mirrors whether the loading overlay is showing. showLoading skips calls that would not
     * change it, and drift checks in onStageTimeTick pause while it is true.
     */
    private boolean isBufferingShow;
    private int bufferPercent;
    private boolean isBuffered;
    private long bufferStart;
    /**
     * True between onPause and onResume; while it is set, resumeVideoPlay pauses instead of
     * playing.
     */
    private boolean isBackground = false;
    private TextView countTime;
    /**
     * Time in ms of the last drift check in onStageTimeTick; surfaceCreated sets it to 0 so the
     * next tick checks at once.
     */
    private long syncTime;
    /**
     * Set before a seek that should end in playback; onSeekComplete clears it and starts the
     * player if the player is not playing.
     */
    private boolean playSeek;
    /**
     * One-shot text for the next loading overlay, cleared by showLoading(false).
     */
    private String loadingText;

    /**
     * url and start_at are stored in the arguments and read back in onCreate, so they survive
     * fragment re-creation.
     */
    public static MediaVideoFragment newInstance(String url, int start_at, boolean backUp) {
        MediaVideoFragment mediaVideoFragment = new MediaVideoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("video_start_at", start_at);
        mediaVideoFragment.setArguments(args);
        return mediaVideoFragment;
    }

    private AndroidMediaPlayer.PlayerEventListener mCallback = new AndroidMediaPlayer.PlayerEventListener() {
        @Override
        public void onBufferingUpdate(int percent) {
            Logger.d(TAG, "onBufferingUpdate:" + percent);
            bufferPercent = percent;
        }

        @Override
        public void onCompletion() {
            Logger.d(TAG, "onCompletion");
        }

        // The player is reset before counting. Example: errors one to three call retry unless the
        // error layout is already visible. The fourth sets errorCount back to 0 and shows the
        // error layout, leaving the player reset until the retry button is pressed.
        @Override
        public void onError(int codec, int extra) {
            Logger.e(TAG, "onError: " + codec + ", " + extra);
            mediaPlayer.reset();
            errorCount++;
            if (errorCount > 3) {
                errorCount = 0;
                showError(true);
            } else {
                if (errorLayout.getVisibility() != View.VISIBLE) {
                    retry();
                }
            }
        }

        @Override
        public void onInfo(int codec, int extra) {
            Logger.w(TAG, "onInfo: " + codec + ", " + extra);
            switch (codec) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    isLoading = true;
                    showLoading(true);
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // Target position in ms = now − stage start + video_start_at. For example,
                    // 30000 − 10000 + 5000 = 25000. A gap of more than 1s from
                    // mediaPlayer.getCurrentPosition() triggers a seek.
                    long startVideo = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at + video_start_at;
                    long delta = startVideo - mediaPlayer.getCurrentPosition();
                    if (delta > 1000 || delta < -1000) {
                        Logger.d("delay: " + delta);
                        playSeek = true;
                        // The seek lands 200 ms past the target. playSeek makes onSeekComplete
                        // resume playback if the seek left the player stopped.
                        seekTo(video_start_at + getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at + 200);
                    }
                // The rendering-start case has no break, so it runs these steps too. After either
                // event, the overlay is hidden and MSG_FIRST_FRAME is posted for one second later,
                // where handleMessage consumes it without further work.
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    handler.sendEmptyMessageDelayed(MSG_FIRST_FRAME, 1000);
                    isLoading = false;
                    showLoading(false);
                    break;
            }
        }

        @Override
        public void onPrepared() {
            // Preparation is started by initPlayerData. startVideoPlayback then seeks to the clock
            // position and starts, or pauses when the current stage is not a video stage.
            showLoading(false);
            startVideoPlayback();
        }

        @Override
        public void onSeekComplete() {
            Logger.d("onSeekComplete");
            if (playSeek) {
                playSeek = false;
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {

        }
    };

    /**
     * True for either of the two named stage types, the only stages in which this fragment plays.
     */
    private boolean isVideoStage() {
        return activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息");
    }

    @Override
    public void preSeek() {
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void setVideoStart(int video_start_at) {
        this.video_start_at = video_start_at;
    }

    private void pauseVideoPlay() {
        if (mediaPlayer != null) {
            Logger.d("暂停视频");
            mediaPlayer.pause();
        }
    }
    /**
     * Priority 100 delivers this before lower-priority main-thread subscribers of the same event;
     * playback is then re-evaluated for the new stage.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent stageChangeEvent) {
        resumeVideoPlay();
    }

    /**
     * Outside a video stage or while backgrounded, this pauses. Otherwise a playing player is left
     * alone, one that is preparing, prepared, paused or completed starts, and any other is
     * reinitialised.
     */
    protected void resumeVideoPlay() {
        if (!isVideoStage() || isBackground) {
            pauseVideoPlay();
            return;
        }
        // With no player yet, nothing happens; playback begins later from surfaceCreated once the
        // surface exists.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                return;
            }
            AndroidMediaPlayer.State state = mediaPlayer.getState();
            if (state == AndroidMediaPlayer.State.STATE_PREPARED || state == AndroidMediaPlayer.State.STATE_PREPARING
                    || state == AndroidMediaPlayer.State.STATE_PAUSED || state == AndroidMediaPlayer.State.STATE_COMPLETED) {
                Logger.d("播放视频");
                startVideoPlayback();
            } else {
                Logger.d("初始化视频");
                showError(false);
                initPlayerData();
            }
        }
    }

    /**
     * Pauses without setting isBackground, so the next resumeVideoPlay, for example on a stage
     * change, plays again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWsError(WsErrorEvent event){
        pauseVideoPlay();
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int currentTime) {
        super.onStageTimeTick(stage, currentTime);
        // During the break stage the timer label shows an icon, currentTime formatted in bold and
        // a suffix; during the video stage it is hidden. countTime stays null until onViewCreated.
        if (stage.name.equals("课间休息")) {
            if (countTime != null) {
                countTime.setVisibility(View.VISIBLE);
                Spanny spanny = new Spanny("ICON", getWxActivity().centerImageSpan)
                        .append(WxUtils.makeTimeString(currentTime), new StyleSpan(Typeface.BOLD))
                        .append(" 后上课");
                countTime.setText(spanny);
            }
        } else if (stage.name.equals("视频授课")) {
            if (countTime != null) {
                countTime.setVisibility(View.GONE);
            }
        }
        // The drift check runs at most once every 6000 ms and only while playing with no loading
        // overlay. Example: expected position 25000 and actual 26500 give delta 1500, so playback
        // pauses and seeks to 25200.
        if ((mediaPlayer != null) && getWxActivity() != null && mediaPlayer.isPlaying()
                && !isBufferingShow
                && (System.currentTimeMillis() - syncTime > 6000)) {
            syncTime = System.currentTimeMillis();
            long startVideo = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at + video_start_at;
            long delta = mediaPlayer.getCurrentPosition() - startVideo;
            // The seek runs only when mediaPlayer.isLive() is false and the drift is over 1s
            // either way. Playback pauses first, then resumes in onSeekComplete.
            if (!mediaPlayer.isLive() && (delta > 1000 || delta < -1000)) {
                playSeek = true;
                pauseVideoPlay();
                seekTo(video_start_at + getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at + 200);
            }
        }
    }

    @Override
    public long getVideoLeft() {
        // Example: duration 60000 and position 45000 give 15000 ms. With no player, or with a
        // position at or past the duration, it returns 0.
        long left = 0;
        if (mediaPlayer != null) {
            long current = mediaPlayer.getCurrentPosition();
            long duration = mediaPlayer.getDuration();
            Logger.d("getVideoLeft(ms): " + current + "/" + duration);
            if (duration > current) {
                left = duration - current;
            }
        }
        return left;
    }

    @Override
    public long getVideoCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Negative targets are dropped; one occurs when the clock is behind the stage start by more
     * than video_start_at + 200 ms. The long is narrowed to int milliseconds, and mediaPlayer must
     * be non-null because it is not checked here.
     */
    public void seekTo(long to) {
        Logger.d("seekTo:" + to);
        if (to >= 0) {
            mediaPlayer.seekTo((int) to);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            url = arguments.getString("url");
            video_start_at = arguments.getInt("video_start_at");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_media_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        countTime = view.findViewById(R.id.timer_text);
        mSurfaceView = view.findViewById(R.id.surface_view);
        mSurfaceView.getHolder().addCallback(MediaVideoFragment.this);
        errorLayout = view.findViewById(R.id.error_layout);
        loadingLayout = view.findViewById(R.id.loading_layout);
        loadingProgress = view.findViewById(R.id.loading_progress);
        View retry = view.findViewById(R.id.retry_btn);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });

        // Any tap on the fragment's root view toggles the host's control bar, at most once per
        // second.
        RxView.clicks(view)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        activity.toggleControlBar();
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Both of this fragment's message codes are consumed with no action; any other code goes
        // to the base class handler.
        switch (msg.what) {
            case MSG_BUFFER_PERCENT:
                return true;
            case MSG_FIRST_FRAME:
                return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public int getDownloadPercent() {
        return 0;
    }

    @Override
    public void changeLoadingText(String text) {
        loadingText = text;
    }

    /**
     * When getWxActivity() is null it returns before isBufferingShow changes, so a later call with
     * the same value still takes effect. Example: after changeLoadingText("A"), showLoading(true)
     * shows "A"; after hiding, the default text is used again.
     */
    private void showLoading(boolean show) {
        if (isBufferingShow == show) {
            return;
        }
        Logger.i("showLoading " + show);
        if (getWxActivity() == null) {
            return;
        }
        loadingProgress.setVisibility(show? View.VISIBLE: View.GONE);
        loadingLayout.setText(show&&loadingText!=null?loadingText:"上课画面加载中...");
        loadingLayout.setVisibility(show? View.VISIBLE: View.GONE);
        if (!show) {
            loadingText = null;
        }
        isBufferingShow = show;
    }

    private void showError(boolean show) {
        errorLayout.setVisibility(show? View.VISIBLE: View.GONE);
    }

    private void initPlayerData() {
        Logger.d("initPlayerData: " + url);
        if (TextUtils.isEmpty(url)) {
            activity.toast("视频地址异常");
            return;
        }
        // Resetting first lets the player take a new data source from any state; preparation is
        // asynchronous and ends in onPrepared or onError.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
    }

    /**
     * Called by the retry button and by the automatic retries in onError.
     */
    private void retry() {
        showError(false);
        initPlayerData();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // Detaches the surface before mediaPlayer.release() is called. The field is then
            // nulled, so every later null check skips player work.
            mediaPlayer.setDisplay((SurfaceHolder) null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startVideoPlayback() {
        if (!isVideoStage()) {
            Logger.w("not in video stage");
            pauseVideoPlay();
            return;
        }

        showError(false);
        // Example: current time 70000, stage start 60000 and video_start_at 5000 give a seek to
        // 15200 before start(); playSeek lets onSeekComplete restart playback if the seek leaves
        // the player stopped.
        long seek = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at;
        playSeek = true;
        seekTo(video_start_at + seek + 200);
        Logger.d("startVideoPlayback");
        mediaPlayer.start();
    }

    @Override
    public Bitmap captureVideoShot() {
        // A SurfaceView's video is not in its drawing cache, so the frame at the playing position
        // is read from the video itself; onScreenCut calls this off the main thread.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            // getFrameAtTime takes microseconds, so the millisecond position is multiplied by
            // 1000.
            return retriever.getFrameAtTime(getVideoCurrentPosition() * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            Logger.e(e, "captureVideoShot");
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.e(e, "captureVideoShot release");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isBackground must be cleared before resumeVideoPlay runs, or that call would pause
        // instead of play.
        isBackground = false;
        resumeVideoPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        isBackground = true;
        pauseVideoPlay();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d("surfaceCreated:");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The player is created once and reused when the surface is re-created, but each new
        // holder is attached and the source is prepared again; the overlay stays until onPrepared
        // or a buffering-end event hides it.
        if (mediaPlayer == null) {
            mediaPlayer = new AndroidMediaPlayer(3, mCallback);
        }
        mediaPlayer.setDisplay(holder);
        initPlayerData();
        showLoading(true);
        // Resetting syncTime lets the first tick after playback starts run a drift check straight
        // away.
        syncTime = 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.i("surfaceChanged:" + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d("surfaceDestroyed:");
        if (mediaPlayer != null) {
            // mediaPlayer.stop() is called and the surface detached only when
            // mediaPlayer.isPlaying() is true. Otherwise the old holder stays attached until the
            // next surfaceCreated.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.setDisplay((SurfaceHolder) null);
            }
        }
    }
}
