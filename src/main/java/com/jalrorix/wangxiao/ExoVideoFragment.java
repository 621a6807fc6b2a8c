/*
 * Plays a lesson video with ExoPlayer inside a fragment and keeps its position in step with the
 * classroom's stage clock. The player is built once in onCreate. Media is prepared when the
 * TextureView's surface first becomes available, or when a stage change finds the player idle, and
 * it may be routed through a caching proxy whose progress is reported back. Player state callbacks
 * keep one playbackState field, which the loading overlay, error retry and delay correction all
 * read. Stage ticks compare expected and actual positions and then pause, seek or resume. Vertical
 * swipes change media volume on the right half and window brightness on the left half.
 */
package com.jalrorix.wangxiao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer.lib.EventLogger;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.gson.Gson;
import com.jakewharton.rxbinding2.view.RxView;
import com.jalrorix.tools.EventUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.videocache.CacheListener;
import com.jalrorix.videocache.VideoCacheProxy;
import com.jalrorix.videocache.VideoCacheUtils;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.event.ChangeLineEvent;
import com.jalrorix.wangxiao.event.ChangePlayerEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.WsErrorEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives TextureView surface callbacks and ExoPlayer events itself, so the surface lifecycle and
 * player state changes both drive the same prepare, resume and pause paths.
 */
public class ExoVideoFragment extends VideoFragment implements TextureView.SurfaceTextureListener,
        Player.EventListener {
    private static final String TAG = "ExoVideoFragment";
    /**
     * Message codes for the inherited handler, dispatched in handleMessage; MSG_SHOW_LOADING
     * carries 1 or 0 in arg1.
     */
    private static final int MSG_BUFFER_PERCENT = 100;  //视频缓存进度
    private static final int MSG_FIRST_FRAME = 101;
    private static final int MSG_SHOW_FIX = 102;
    private static final int MSG_SHOW_LOADING = 103;
    /**
     * Gesture direction lock: it stays SCROLL_NONE until the first onScroll of a gesture picks
     * horizontal or vertical, and only vertical changes anything.
     */
    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_V = 1;
    private static final int SCROLL_H = 2;

    private String url;
    /**
     * Offset in ms into the video that matches the start of the current stage, so the expected
     * position is (current time - stage start_at) + video_start_at.
     */
    private int video_start_at;
    private EventLogger eventLogger;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer exoPlayer;
    private TextView volumeTitle;
    private ProgressBar volumeProgress;
    private View volumeLayout;
    private View rootView;
    private View loadingProgress;
    private TextView loadingLayout;
    private View errorLayout;
    private View firstFrameView;
    private TextureView textureView;
    private TextView errorText;
    private TextView autoFixText;
    private TextView autoFixText2;
    private TextView countTime;
    private boolean useSysPlayer;   //为true时不使用缓存代理
    private VideoCacheProxy proxy; //视频缓存代理
    private File cachedFile;
    private String loadingText; //重设加载提示，loadingText=null时采用默认提示

    private boolean isLoading;
    /**
     * The last player state handled in onPlayerStateChanged; onPlayerError also forces it to IDLE.
     */
    private int playbackState = Player.STATE_IDLE;
    /**
     * True from onPause until the next onResume; while set, resumeVideoPlay pauses instead of
     * playing.
     */
    private boolean isBackground = false;
    private boolean isBufferingShow;//播放器是否正在缓冲中
    private boolean isBuffered; //是否之前已经缓冲过
    private long bufferStart;   //buffer开始时间
    private AudioManager am;
    /**
     * -1 means brightness has not been read yet; scrollBrightness then loads the system value once
     * before stepping.
     */
    private int mBrightness = -1;

    private GestureDetector gestureDetector;
    /**
     * Counts player errors: errors one to three retry automatically, the fourth shows the error
     * layout and resets the count to zero.
     */
    private int errorCount; //exo播放错误次数
    /**
     * On OTT devices, once this exceeds 2, tapping the error text posts ChangePlayerEvent instead
     * of retrying.
     */
    private int showErrorCount; //显示错误次数
    /**
     * Also serves as the lower bound of the "wait instead of seek" window and as the cap on
     * longestSeekSpendTimeMs.
     */
    private int LONGEST_SEEK_OFFSET = 1500; //最长seek偏移时间,ms
    /**
     * Longest observed time for a correcting seek to reach READY; it is added to the next seek
     * target so playback lands in sync once the seek completes.
     */
    private long longestSeekSpendTimeMs;    //最长seek耗时,ms
    /**
     * True while a correcting seek is in flight, so that the next READY re-runs fixPlayerDelay
     * instead of plainly resuming.
     */
    private boolean fixingDelay = false;
    /**
     * Consecutive correcting seeks; fixPlayerDelay resets it to 0 when the delay falls inside the
     * tolerated window.
     */
    private int seekCount = 0;
    private long lastSeektime = 0L; //上次调整时间
    private long lastExoPisition = 0L;  //上次调整后的位置
    private ViewConfiguration viewConfiguration;
    private int downloadPercent;    //视频缓存进度
    private boolean reported;   //是否已上报缓存完成
    /**
     * Wall-clock time of the last sync check; setting it to 0 forces a check on the next stage
     * tick.
     */
    private long syncTime;   //播放同步时间点

    /**
     * 监测下载速度
     */
    private BandwidthMeter.EventListener eventListener = new BandwidthMeter.EventListener() {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
            Logger.d("onBandwidthSample:elapsedMs=" + elapsedMs + ", bytes=" + bytes + ", speed="
                    + bytes * 1000.0F / (elapsedMs * 1024) + "kb/s");
        }
    };
    /**
     * Posted by fixPlayerDelay when the video runs ahead; after waiting out the lead it ends the
     * correction and resumes playback.
     */
    private Runnable fixRunnable = new Runnable() {
        @Override
        public void run() {
            fixFinish();
        }
    };
    /**
     * The arguments are read back in onCreate under the same keys.
     */
    public static ExoVideoFragment newInstance(String url, int video_start_at, boolean useSysPlayer) {
        ExoVideoFragment fragment = new ExoVideoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("video_start_at", video_start_at);
        args.putBoolean("use_sys_player", useSysPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the first-frame event is acted on; the other callbacks are empty.
     */
    private VideoRendererEventListener videoRendererEventListener = new VideoRendererEventListener() {
        @Override
        public void onVideoEnabled(DecoderCounters counters) {

        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        }

        @Override
        public void onVideoInputFormatChanged(Format format) {

        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
            Logger.d("onRenderedFirstFrame");
            // Hides the first-frame cover one second after the first frame renders, through
            // MSG_FIRST_FRAME.
            handler.sendEmptyMessageDelayed(MSG_FIRST_FRAME, 1000);
        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {

        }
    };

    /**
     * Last percentage from the cache listener, or 100 as soon as initPlayerData finds the url
     * already cached.
     */
    @Override
    public int getDownloadPercent() {
        return downloadPercent;
    }

    /**
     * Receives proxy cache progress. A message is sent only when the percentage changes, and any
     * pending one is removed first so at most one is queued; handleMessage reports completion when
     * it reaches 100.
     */
    private CacheListener cacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File file, String url, int percentsAvailable) {
            cachedFile = file;
            if (downloadPercent != percentsAvailable) {
                Logger.d("缓存中: " + percentsAvailable + ", cacheFile=" + file);
                downloadPercent = percentsAvailable;
                handler.removeMessages(MSG_BUFFER_PERCENT);
                Message msg = handler.obtainMessage(MSG_BUFFER_PERCENT);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onContentLength(long contentLength) {
            // Passes the total content length, together with the source url, to other components
            // through a ChangeLineEvent.
            EventUtil.postEvent(new ChangeLineEvent(url, contentLength));
        }
    };

    /**
     * Both the lecture stage and the break stage count as video stages, so the player keeps
     * running during breaks while the countdown shows.
     */
    private boolean isVideoStage() {
        return activity.isCurrentStage("视频授课") || activity.isCurrentStage("课间休息");
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Only changes the offset used by later delay calculations; it does not seek by itself.
     */
    @Override
    public void setVideoStart(int video_start_at) {
        this.video_start_at = video_start_at;
    }

    /**
     * Clears playWhenReady but keeps the player prepared, so startVideoPlayback can resume without
     * reloading.
     */
    private void pauseVideoPlay() {
        if (exoPlayer != null) {
            Logger.d("暂停视频");
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Subscribed at priority 100 on the main thread; every stage change re-evaluates whether the
     * video should play.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        resumeVideoPlay();
    }

    /**
     * Outside a video stage, or in the background, it pauses. Otherwise: a READY player that is
     * paused starts; READY or BUFFERING that reaches the middle branch is left alone; IDLE or
     * ENDED hides the error and prepares the media again. It does nothing when the player is null.
     */
    protected void resumeVideoPlay() {
        if (isVideoStage() && !isBackground) {
            if (exoPlayer != null) {
                if (isPaused()) { //暂停状态需要继续播放
                    Logger.d("播放视频");
                    startVideoPlayback();
                } else if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                    //已经在播放状态，不需要操作
                } else { //其他状态
                    Logger.d("初始化视频");
                    showError(false);
                    initPlayerData();
                }
            }
        } else {
            pauseVideoPlay();
        }
    }

    /**
     * A WsErrorEvent pauses playback; startVideoPlayback also refuses to start while the activity
     * reports isConnected false.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWsError(WsErrorEvent event) {
        pauseVideoPlay();
    }

    /**
     * Each tick updates the break countdown and, while the video is playing, may start a sync
     * correction.
     */
    @Override
    public void onStageTimeTick(Schedule.Stage stage, int leftTime) {
        super.onStageTimeTick(stage, leftTime);
        if (stage.name.equals("课间休息")) {
            if (countTime != null) {
                countTime.setVisibility(View.VISIBLE);
                Spanny spanny = new Spanny("ICON", getWxActivity().centerImageSpan)
                        .append(WxUtils.makeTimeString(leftTime), new StyleSpan(Typeface.BOLD))
                        .append(" 后上课");
                countTime.setText(spanny);
            }
        } else if (stage.name.equals("视频授课")) {
            if (countTime != null) {
                countTime.setVisibility(View.GONE);
            }
        }
        // Sync is checked only while actually playing, meaning READY with playWhenReady set.
        if (exoPlayer != null && getWxActivity() != null && isPlaying()) {   //播放中定时校正
            long position = exoPlayer.getCurrentPosition();
            // Positive means the video lags. E.g. current time 100000, start_at 40000,
            // video_start_at 5000, position 64000 gives 1000 ms behind. The value is only logged;
            // fixPlayerDelay computes it again.
            int delay = (int) (getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at
                    + video_start_at - position);
            // Throttles corrections to at most one every 5 s, and none while the buffering overlay
            // is shown.
            if (!isBufferingShow && System.currentTimeMillis() - syncTime > 5000) {
                syncTime = System.currentTimeMillis();
                Logger.d(WxUtils.format("stage index:%d, getCurrentTime:%d, start_at:%d, video_start_at:%d, 视频延迟:%d",
                        activity.getCurrentStage().index, getWxActivity().getCurrentTime(), activity.getCurrentStage().start_at, video_start_at, delay));
                fixPlayerDelay();
            }
        }
    }

    /**
     * Remaining ms, clamped to 0. An unknown duration, which ExoPlayer reports as a large negative
     * constant, also yields 0.
     */
    @Override
    public long getVideoLeft() {
        if (exoPlayer != null) {
            long position = exoPlayer.getCurrentPosition();
            long duration = exoPlayer.getDuration();
            Logger.d("getVideoLeft(ms): " + position + "/" + duration);
            return duration > position ? duration - position : 0;
        } else {
            return 0;
        }
    }

    @Override
    public long getVideoCurrentPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
    }

    /**
     * delay = expected - actual position. From -1500 to -200 ms (video ahead), it pauses and waits
     * that long. Above 500 or at -1500 and below, it seeks. In between it counts as in sync. If
     * the activity is missing, the stage is not a video stage, the fragment is in the background
     * or the connection is down, it only clears fixingDelay.
     */
    private void fixPlayerDelay() {
        if (getWxActivity() == null || !isVideoStage() || isBackground || !getWxActivity().isConnected) {
            fixingDelay = false;
            return;
        }
        long stageStart = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at;
        long position = exoPlayer.getCurrentPosition();
        long delay = stageStart + video_start_at - position;
        if (-LONGEST_SEEK_OFFSET < delay && delay < -200) {  //等待，不seek
            Logger.i(TAG, "校正：等待" + delay);
            fixingDelay = false;
            // Waits out the lead, e.g. delay -800 waits 800 ms before fixRunnable resumes.
            handler.postDelayed(fixRunnable, -delay);
            pauseVideoPlay();
        } else if (delay > 500 || delay <= -LONGEST_SEEK_OFFSET) { //seek
            // E.g. position 60000, delay 3000 and longest seek 800 give 63800, so that after the
            // seek delay the video is at the expected time.
            long newPos = position + delay + longestSeekSpendTimeMs;    //位置偏移，加上最长seek耗时
            seekCount++;
            lastSeektime = System.currentTimeMillis();
            lastExoPisition = position;
            fixingDelay = true;
            Logger.i(TAG, "校正: delay=" + delay + " seekTo=" + newPos + ", seekCount=" + seekCount);
            seekTo(newPos);
            // After seven consecutive correcting seeks, non-OTT users are offered the one-tap fix.
            if (!activity.isOtt && seekCount > 6) {     //显示一键修复按钮，让用户点击
                autoFixText2.setVisibility(View.VISIBLE);
            }
        } else {
            seekCount = 0;
            autoFixText2.setVisibility(View.GONE);
            fixFinish();
        }
    }

    /**
     * Negative targets are ignored, leaving the position unchanged.
     */
    public void seekTo(long newPos) {
        if (newPos >= 0) {
            exoPlayer.seekTo(newPos);
        }
    }

    /**
     * Ends a correction: resumeVideoPlay restarts playback (startVideoPlayback may still catch up
     * a lag over 500 ms), then the loading overlay is hidden.
     */
    private void fixFinish() {
        fixingDelay = false;
        resumeVideoPlay();
        showLoading(false);
    }

    /**
     * Creates the player before any view exists so that onSurfaceTextureAvailable can attach its
     * surface immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(activity, gestureListener);
        viewConfiguration = ViewConfiguration.get(activity);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            video_start_at = args.getInt("video_start_at");
            useSysPlayer = args.getBoolean("use_sys_player");
        }
        // Creates the player only if none exists yet.
        initPlayer();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        //设置声音亮度手势操作
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    stopScroll();
                }
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        //第一帧渲染层初始化
        firstFrameView = view.findViewById(R.id.first_frame_bg);
        //声音调节布局初始化
        volumeLayout = view.findViewById(R.id.volume_layout);
        volumeProgress = view.findViewById(R.id.volume);
        volumeTitle = view.findViewById(R.id.volume_title);
        //倒计时
        countTime = view.findViewById(R.id.timer_text);
        //设置播放视频组件
        textureView = view.findViewById(R.id.texture_view);
        // Surface callbacks drive preparation: the first available surface triggers
        // initPlayerData.
        textureView.setSurfaceTextureListener(this);
        //视频播放异常提示布局
        errorLayout = view.findViewById(R.id.error_layout);
        //视频播放加载提示布局
        loadingLayout = view.findViewById(R.id.loading_layout);
        loadingProgress = view.findViewById(R.id.loading_progress);
        //一键修复提示
        autoFixText = view.findViewById(R.id.auto_fix_text);
        autoFixText2 = view.findViewById(R.id.auto_fix_text2);
        autoFixText.setText(new Spanny("画面加载不出来？试试")
                .append("一键修复", new UnderlineSpan(), new ForegroundColorSpan(0xFF00B9FF)));
        autoFixText2.setText(new Spanny("视频卡顿？\n试试")
                .append("一键修复", new UnderlineSpan(), new ForegroundColorSpan(0xFF00B9FF)));
        autoFixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fix prompts trigger the same activity-level fix.
                getWxActivity().startAutoFix();
            }
        });
        autoFixText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWxActivity().startAutoFix();
            }
        });
        //视频播放异常提示文字
        errorText = view.findViewById(R.id.retry_btn);
        if (activity.isOtt) {
            errorText.setTextSize(26);
        }
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On OTT devices, after more than two error displays, switches to another player
                // through ChangePlayerEvent instead of retrying this one.
                if (activity.isOtt && showErrorCount > 2)
                    EventUtil.postEvent(new ChangePlayerEvent(true));
                else
                    retry();
            }
        });
        // throttleFirst drops taps within one second of an accepted tap, so a quick double tap
        // does not toggle the control bar twice.
        RxView.clicks(view).throttleFirst(1, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                activity.toggleControlBar();
            }
        });
    }

    /**
     * Handles this class's message codes and returns true; any other code goes to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_BUFFER_PERCENT:    //视频缓存进度
                // Reports a completed cache once per fragment instance: reported is only ever set
                // to true, and the proxy must confirm the url is fully cached.
                if (!reported && downloadPercent == 100 && proxy != null && proxy.isCached(url) && getWxActivity() != null) {
                    reported = true;
                    getWxActivity().reportVideoCached(getWxActivity().getCurrentTime());
                }
                return true;
            case MSG_FIRST_FRAME:   //画面加载
                firstFrameView.setVisibility(View.GONE);
                return true;
            case MSG_SHOW_FIX:
                autoFixText.setVisibility(View.VISIBLE);
                return true;
            case MSG_SHOW_LOADING:
                // arg1 is 1 to show and 0 to hide, as set by showLoading(boolean).
                showLoading(msg.arg1);
                return true;
        }
        return super.handleMessage(msg);
    }

    /**
     * Replacement text for the next time the loading overlay appears; hiding the overlay sets it
     * back to null.
     */
    @Override
    public void changeLoadingText(String text) {
        loadingText = text;
    }

    /**
     * Debounces the overlay: each call cancels the pending toggle and posts a new one 100 ms
     * later. E.g. BUFFERING followed by READY 50 ms later delivers only "hide", so the overlay
     * never flashes.
     */
    private void showLoading(boolean isShow) {
        handler.removeMessages(MSG_SHOW_LOADING);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_LOADING, isShow ? 1 : 0, 0), 100);
    }

    private void showLoading(final int isShow) {
        boolean isLoadCache = isShow > 0;
        // No-op when the requested visibility already matches, so buffering episodes are not
        // reported twice.
        if (isBufferingShow == isLoadCache)
            return;
        Logger.i("showLoading: " + isLoadCache);

        if (getWxActivity() == null)
            return;

        loadingProgress.setVisibility(isLoadCache ? View.VISIBLE : View.GONE);
        loadingLayout.setText(isLoadCache && loadingText != null ? loadingText : "上课画面加载中...");
        loadingLayout.setVisibility(isLoadCache ? View.VISIBLE : View.GONE);
        // On non-OTT devices, offers the one-tap fix if loading is still shown after 10 s; hiding
        // cancels that timer.
        if (isLoadCache) {
            if (!activity.isOtt)
                handler.sendEmptyMessageDelayed(MSG_SHOW_FIX, 10000);
        } else {
            handler.removeMessages(MSG_SHOW_FIX);
            //隐藏一键修复按钮
            if (errorLayout.getVisibility() != View.VISIBLE)
                autoFixText.setVisibility(View.GONE);
            //清空缓冲提示
            loadingText = null;
        }

        // Starts a buffering episode, recording when it began and whether data was likely already
        // available. E.g. ExoPlayer buffered 40% with 60% downloaded marks it as buffered.
        if (isLoadCache) {
            boolean cached = proxy != null && proxy.isCached(url);
            //buffer之前已经缓存完毕，或返回的缓存进度大于当前进度
            int position = exoPlayer.getBufferedPercentage();
            isBuffered = cached || position <= downloadPercent ? true : false;
            bufferStart = getWxActivity().getCurrentTime();
        } else {
            // Reports the episode from bufferStart to now only if the overlay was actually shown
            // and the stage plays video.
            if (isBufferingShow && isVideoStage()) {
                getWxActivity().reportVideoLoading(bufferStart, getWxActivity().getCurrentTime(), isBuffered);
            }
        }
        // Updated last so that the checks above see the previous state.
        isBufferingShow = isLoadCache;
    }

    /**
     * Each showing increments showErrorCount. OTT devices focus the retry text for remote
     * navigation; other devices show the fix prompt.
     */
    private void showError(boolean isShow) {
        Logger.i("showError: " + isShow + ", count=" + showErrorCount);
        errorLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            showErrorCount++;
            if (activity.isOtt) {
                errorText.requestFocus();
            } else {
                autoFixText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adaptive track selection uses a bandwidth meter whose samples reach eventListener on the
     * main thread. Extension renderers are off. One EventLogger serves as the player, audio and
     * metadata listener. playWhenReady starts false so preparing never starts playback;
     * startVideoPlayback decides that.
     */
    private void initPlayer() {
        boolean needNewPlayer = exoPlayer == null;
        if (needNewPlayer) {
            Handler mainHandler = new Handler();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, eventListener);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity(), null,
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            eventLogger = new EventLogger(trackSelector);
            exoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);
            exoPlayer.addListener(this); //播放监听
            exoPlayer.addListener((Player.EventListener) eventLogger); //播放监听
            exoPlayer.setAudioDebugListener((AudioRendererEventListener) eventLogger); //音频信息监听
            exoPlayer.setVideoDebugListener(videoRendererEventListener);//视频信息监听
            exoPlayer.setMetadataOutput((MetadataRenderer.Output) eventLogger); //视频metadata监听
            exoPlayer.setPlayWhenReady(false);//播放状态
        }
    }

    /**
     * An empty url shows a toast and prepares nothing. Otherwise it shows loading, chooses the
     * direct or proxied url, registers for cache progress and prepares.
     */
    private void initPlayerData() {
        Logger.d("initPlayerData: " + url);
        if (TextUtils.isEmpty(url)) {
            activity.toast("视频地址异常");
            return;
        }
        showLoading(true);
        //获得视频播放url
        String proxyUrl;
        if (useSysPlayer) {
            proxyUrl = url;
            Logger.d("不使用proxy进行缓存");
        } else {
            if (proxy == null)
                proxy = VideoCacheUtils.getProxy(getActivity());
            // An already-cached video jumps straight to 100% and posts the progress message, so
            // the completion report can fire.
            if (proxy.isCached(url) && activity != null) {
                downloadPercent = 100;//已缓存过的视频直接显示进度100
                handler.removeMessages(MSG_BUFFER_PERCENT);
                Message msg = handler.obtainMessage(MSG_BUFFER_PERCENT);
                handler.sendMessage(msg);
            }
            proxyUrl = proxy.getProxyUrl(url);
            proxy.registerCacheListener(cacheListener, url);
        }
        //生成视频data源
        MediaSource mediaSource = buildMediaSource(proxyUrl);
        //加载视频
        exoPlayer.prepare(mediaSource, false, false);
    }

    /**
     * Builds a progressive ExtractorMediaSource with the app's user agent and its own bandwidth
     * meter. With a null handler and listener, no load events are delivered from here.
     */
    private MediaSource buildMediaSource(String url) {
        // Measures bandwidth during playback. Can be null if not required.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity,
                NetWorkHelper.getInstance().getUa(), bandwidthMeter);
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        return new ExtractorMediaSource(Uri.parse(url),
                dataSourceFactory, extractorsFactory, null, null);
    }

    private void retry() {
        showError(false);
        initPlayerData();
    }

    /**
     * Nulls the player and its helpers so later null checks skip all player calls.
     */
    private void releaseMediaPlayer() {
        if (exoPlayer != null) {
            exoPlayer.clearVideoSurface();
            exoPlayer.release();
            exoPlayer = null;
            eventLogger = null;
            trackSelector = null;
        }
    }

    /**
     * Acts only when READY and not yet playing, and only while connected. In a video stage it
     * catches up if behind by more than 500 ms. E.g. stage elapsed 20000, video_start_at 5000,
     * position 23000: 2000 behind, so it seeks to 25000. Being ahead is left to fixPlayerDelay.
     */
    private void startVideoPlayback() {
        if (playbackState == Player.STATE_READY && !isPlaying()) {
            if (getWxActivity().isConnected) {
                if (isVideoStage()) {
                    showError(false);
                    //进入视频授课阶段后调整播放器位置
                    long stageStart = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at;
                    long position = exoPlayer.getCurrentPosition();
                    if (video_start_at + stageStart - position > 500) { //落后超过500ms时跳到应播放的位置
                        seekTo(video_start_at + stageStart);
                    }
                    exoPlayer.setPlayWhenReady(true);
                } else {
                    Logger.w("not in video stage");
                    exoPlayer.setPlayWhenReady(false);
                }
            } else {
                Logger.w("ws not connected");
            }
        }
    }

    /**
     * Both checks require READY, so a buffering or idle player is neither paused nor playing.
     */
    protected boolean isPaused() {
        return playbackState == Player.STATE_READY && !exoPlayer.getPlayWhenReady();
    }

    protected boolean isPlaying() {
        return playbackState == Player.STATE_READY && exoPlayer.getPlayWhenReady();
    }

    /**
     * On the first surface (player still IDLE) it prepares the media. Otherwise, for example after
     * the view is recreated, it resumes and forces a sync on the next tick.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.i(TAG, "onSurfaceTextureAvailable: playbackState=" + getStateString(playbackState));
        final Surface s = new Surface(surface);
        exoPlayer.setVideoSurface(s);
        if (playbackState == Player.STATE_IDLE) {
            initPlayerData();
        } else {
            resumeVideoPlay();
            syncTime = 0;   //进入页面校正
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, final int width, final int height) {
        Logger.i("onSurfaceTextureSizeChanged:" + width + "x" + height);
    }

    /**
     * Pauses and detaches the surface before it goes away. Returning true lets the TextureView
     * release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.i(TAG, "onSurfaceTextureDestroyed: ");
        if (exoPlayer == null)
            return false;
        pauseVideoPlay();
        exoPlayer.clearVideoSurface();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Current frame of the TextureView; the framework returns null when no surface is available.
     */
    @Override
    public Bitmap captureVideoShot() {
        return textureView.getBitmap();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Resumes only if onPause set isBackground, so the first resume does not trigger playback.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isBackground) {
            isBackground = false;
            resumeVideoPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isBackground = true;
        pauseVideoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the player, then detaches the cache listener from the proxy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
        if (proxy != null)
            proxy.unregisterCacheListener(cacheListener);
    }

    @Override   //媒体时间线变化时回调
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override   //音频视频轨道切换时回调，如音轨切换，字幕切换
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        this.isLoading = isLoading;
        Logger.i("onLoadingChanged: isLoading=" + isLoading);
    }

    /**
     * From IDLE to any other state that returns to IDLE, it hides loading and re-prepares. Newly
     * READY either continues a correction or hides loading and resumes. Every other report,
     * including READY while already READY, shows the overlay only for a freshly entered BUFFERING.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, final int state) {
        Logger.d("onPlayerStateChanged: playbackState=" + getStateString(state) + ", playWhenReady=" + playWhenReady);
        if (state == Player.STATE_IDLE && playbackState != Player.STATE_IDLE) {
            showLoading(false);
            playbackState = Player.STATE_IDLE;
            retry();
        } else if (state == Player.STATE_READY && playbackState != Player.STATE_READY) {    //播放中，没暂停
            playbackState = Player.STATE_READY;
            if (fixingDelay) {
                //计算最长seek耗时
                if (seekCount > 0) {
                    long seekSpendTimeMs = System.currentTimeMillis() - lastSeektime;
                    Logger.i(TAG, "校正: seek耗时" + seekSpendTimeMs + "," + longestSeekSpendTimeMs);
                    if (seekSpendTimeMs > longestSeekSpendTimeMs) {
                        longestSeekSpendTimeMs = seekSpendTimeMs;
                        if (longestSeekSpendTimeMs > LONGEST_SEEK_OFFSET) {
                            longestSeekSpendTimeMs = LONGEST_SEEK_OFFSET;   //最长耗时不超过LONGEST_SEEK_OFFSET
                        }
                    }
                }
                // Re-checks after the seek: it may seek again, wait, or finish the correction.
                fixPlayerDelay();
            } else {
                showLoading(false);
                resumeVideoPlay();
            }
        } else {    //播放中，要暂停 or 合法停止, 或从合法停止状态继续播放
            boolean isBuffering = playbackState != state && state == Player.STATE_BUFFERING;
            showLoading(isBuffering);
            playbackState = state;
        }
    }

    /**
     * Readable state names for log lines only.
     */
    private static String getStateString(int state) {
        switch (state) {
            case Player.STATE_IDLE:
                return "Idle";
            case Player.STATE_BUFFERING:
                return "Buffering";
            case Player.STATE_READY:
                return "Ready";
            case Player.STATE_ENDED:
                return "Ended";
            default:
                return "?";
        }
    }

    //播放模式切换时回调
    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    /**
     * For source errors with a proxy in use, deletes every file in the cache folder whose name
     * starts with this url's cache file name, then drops the proxy so the next prepare gets a
     * fresh one.
     */
    @Override   //处理异常回调
    public void onPlayerError(ExoPlaybackException error) {
        Logger.e(TAG, error, "onPlayerError");
        if (proxy != null && error.type == ExoPlaybackException.TYPE_SOURCE) {//视频异常，仅在使用proxy代理类情况下处理
            //删除异常视频
            File cacheFile = proxy.getCacheFile(url);
            File[] files = cacheFile.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(cacheFile.getName());
                }
            });
            if (files != null) {
                for (File file : files) {
                    if (file.exists()) {
                        Logger.d("delete cache File(" + file.length() + "): " + file);
                        file.delete();
                    }
                }
            }
        }
        VideoCacheUtils.release();
        proxy = null;
        //重置播放状态
        exoPlayer.stop();
        // Setting IDLE here means a later IDLE report does not take the retry branch of
        // onPlayerStateChanged, so an error triggers at most the retry below.
        playbackState = Player.STATE_IDLE;

        // Errors one to three retry silently unless the error layout is already shown; the fourth
        // shows the error and starts the count again.
        errorCount++;
        if (errorCount > 3) {
            errorCount = 0;
            showError(true);
        } else if (errorLayout.getVisibility() != View.VISIBLE) {
            retry();
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Index of the stage most recently pre-seeked to, so each upcoming stage is pre-seeked at most
     * once.
     */
    private int preSeekIndex = 0;
    /**
     * Finds the first later video stage and seeks to its start plus 200 ms ahead of time. E.g.
     * current index 2, with stage 3 non-video and stage 4 video, seeks using stage 4's parsed
     * content and records 4. A second call stops early.
     */
    @Override
    public void preSeek() {
        if (activity == null || activity.isFinishing())
            return;
        Schedule scheduleData = getWxActivity().getScheduleData();
        if (scheduleData == null)
            return;
        List<Schedule.Stage> stages = scheduleData.stages;
        if (stages == null || stages.size() == 0)
            return;
        int curIndex = activity.getCurrentStage().index;
        for (Schedule.Stage stage : stages) {
            if (stage.index <= curIndex || !stage.isVideoStage())
                continue;
            if (stage.index <= preSeekIndex)
                return;
            if (stage.content != null) {
                Video video = new Gson().fromJson(stage.content, Video.class);
                if (exoPlayer != null) {
                    seekTo(video.video_start_at + 200);
                    preSeekIndex = stage.index;
                    return;
                }
            }
        }
    }

    /**
     * scrollIndex counts onScroll events since the gesture's direction was locked.
     */
    private int scrollState = SCROLL_NONE;
    private int scrollIndex = 0;
    /**
     * onDown returns true because GestureDetector only reports later scrolls and double taps when
     * the down is accepted.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        // Toggles fullscreen only on tablets in a non-portrait mode, and not while controls are
        // locked or fullscreen is forced. Every double tap is consumed.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (activity.getScreenMode() == WangXiaoActivity.MODE_PORTRAIT) {
                //竖屏
                return true;
            }
            if (!WxUtils.isTablet(activity)) {
                return true;
            }
            if (activity.isControlBarLocked() || activity.forceFullscreen) {
                //控件锁定或者强制全屏时不能切换模式
                return true;
            } else {
                //切换全屏
                activity.changeFullscreen();
                return true;
            }
        }

        // The first scroll event of a gesture only locks its direction. Later vertical events
        // adjust levels; horizontal ones are ignored.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (activity != null && activity.isControlBarLocked()) { //锁定时
                return true;
            }
            if (scrollState == SCROLL_NONE) {
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    scrollState = SCROLL_H;
                } else {
                    scrollState = SCROLL_V;
                }
                startScroll();
            } else if (scrollState == SCROLL_V) {
                doScroll(e1, distanceY);
            }
            return true;
        }
    };

    private void startScroll() {
        scrollIndex = 0;
    }

    /**
     * Skips every eighth event (indices 0, 8, 16…) and any movement smaller than a quarter of the
     * touch slop. The side comes from e1, where the gesture began; distanceY is positive when the
     * finger moves up, which raises the level.
     */
    private void doScroll(MotionEvent event, float distanceY) {
        int i = scrollIndex % 8;
        scrollIndex++;
        if (i == 0) {
            return;
        }
        int mMinY = viewConfiguration.getScaledTouchSlop() / 4;
        if (Math.abs(distanceY) < mMinY || scrollState != SCROLL_V) {
            return;
        }
        float x = event.getX();
        if (x > rootView.getWidth() / 2) {
            scrollVolume(distanceY > 0);
        } else {
            scrollBrightness(distanceY > 0);
        }
    }

    /**
     * Resets the direction lock so the next gesture picks its direction again.
     */
    private void stopScroll() {
        scrollState = SCROLL_NONE;
        if (volumeLayout.isShown()) {
            volumeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Steps the music stream one notch without system UI (flags 0), then shows the resulting level
     * and a muted icon at 0.
     */
    private void scrollVolume(boolean b) {
        Logger.d(TAG, "scrollVolume: " + b);
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                b ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                0);
        if (!volumeLayout.isShown()) {
            volumeLayout.setVisibility(View.VISIBLE);
        }
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeProgress.setMax(maxVolume);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeProgress.setProgress(volume);
        int resId = volume <= 0 ? R.drawable.ic_volume_off : R.drawable.ic_volume_up;
        volumeTitle.setText("音量");
        volumeTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * Steps window brightness by 10 within 0 to 255. Icons switch at 85 and 170 (integer 255/3 and
     * 85*2); e.g. 100 shows the medium icon.
     */
    private void scrollBrightness(boolean b) {
        Logger.d(TAG, "scrollBrightness: " + b);
        if (!volumeLayout.isShown()) {
            volumeLayout.setVisibility(View.VISIBLE);
        }
        if (mBrightness < 0 || mBrightness > 255) {
            mBrightness = getSystemBrightness();
        }
        mBrightness = mBrightness + (b ? 10 : -10);
        if (mBrightness < 0) mBrightness = 0;
        if (mBrightness > 255) mBrightness = 255;
        setScreenBrightness(mBrightness);
        volumeProgress.setMax(255);
        volumeProgress.setProgress(mBrightness);
        int resId = R.drawable.ic_brightness_low;
        if (mBrightness < 255 / 3) {
            resId = R.drawable.ic_brightness_low;
        } else if (mBrightness < 255 / 3 * 2) {
            resId = R.drawable.ic_brightness_medium;
        } else {
            resId = R.drawable.ic_brightness_high;
        }
        volumeTitle.setText("亮度");
        volumeTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * Sets a window-only override of value/255, e.g. 128 gives about 0.50. Values below 1 return
     * early, leaving the previous window brightness.
     */
    private void setScreenBrightness(int value) {
        if (value < 1)
            return;
        if (activity != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = (float) value / 255f;
            window.setAttributes(lp);
        }
    }

    /**
     * Reads the system brightness setting and returns 0 if the read throws.
     */
    private int getSystemBrightness() {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

}
