/*
 * Plays one video URI on a TextureView through a player wrapper, with a controller overlay, a hint
 * that holds back playback on mobile data, error retry, saving to the gallery and a row of up to
 * three hearts. onCreate reads the arguments into fields, creates the player and registers a
 * connectivity receiver; onViewCreated wires the views and installs the surface listener. Each
 * time the texture becomes available, the data source is set and prepareAsync runs, but only when
 * the network check passes. onPrepared then binds the controller, and startVideoPlayback seeks and
 * decides whether to start. onPause, onResume and surface destruction share resumePosition and
 * isPlayWhenPause so that playback can continue where it stopped, and onDestroy releases the
 * player and unregisters the receiver.
 */
package com.google.android.exoplayer.lib;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.lib.AndroidMediaPlayer.State;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCacheServer;
import com.jalrorix.videocache.VideoCacheUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class MediaPlayerFragment extends AbsPlayerFragment {
    private static final String TAG = "MediaPlayerFragment";

    /**
     * When true, the surface callback sets the volume to zero and shows the mute icon, and
     * startVideoPlayback starts playback even without autoPlay.
     */
    private boolean muted;
    /**
     * Set in onPause to true only if the player was in the started state. onResume and the
     * surface-recreation path read it to decide whether to start again.
     */
    private boolean isPlayWhenPause;
    /**
     * True from onPause until onResume. It stops startVideoPlayback from starting and stops the
     * receiver from continuing automatically.
     */
    private boolean isPaused;
    private boolean showLock;

    /**
     * Position in milliseconds. It starts as the seekTime argument times 1000 (12 becomes 12000),
     * is updated on pause and on surface destruction, and is set back to 0 when a completed video
     * is restarted.
     */
    private int resumePosition;
    /**
     * Seconds. It is used only for the text of the no-Wi-Fi hint.
     */
    private int durationSeconds;
    /**
     * Shown in the no-Wi-Fi hint only when greater than 0.
     */
    private long fileSize;
    /**
     * -1, also the default when the argument is absent, hides the heart row. Values 0 to 3 fill
     * that many hearts.
     */
    private int heartNum;
    /**
     * Number of times the heart guide has finished, persisted in preferences. The guide is skipped
     * once it exceeds 2.
     */
    private int heartGuideCount;
    /**
     * When true, the save button appears and disappears along with the controller.
     */
    private boolean canSave;
    /**
     * Read from an "isTest" argument that neither newInstance overload puts. When true, it
     * disables the control bar and skips the cache proxy.
     */
    private boolean isTest;

    /**
     * Last percent from onBufferingUpdate. The receiver interrupts playback on a disallowed
     * network only while this is below 100.
     */
    private int bufferPercent;

    private AspectRatioFrameLayout surfaceLayout;
    private TextureView textureView;
    private View muteIcon;
    private MediaController mediaController;
    private AndroidMediaPlayer mediaPlayer;
    private View retryLayout;
    private View noWifiHintLayout;
    private TextView videoInfoText;
    private TextView saveButton;
    private View anchorView;

    /**
     * Set by prepareDataSource for remote URIs only and null before that, so onError and the save
     * path check it before use.
     */
    private VideoCacheServer cacheStore;
    /**
     * Set when the texture is destroyed. On the next availability, autoPlay is replaced by
     * isPlayWhenPause.
     */
    private boolean surfaceDestroyed;
    private RelativeLayout heartLayout;
    private ImageView heartImageOne;
    private ImageView heartImageTwo;
    private ImageView heartImageThree;
    /**
     * Timer subscription that hides the heart guide. It is disposed in onDestroy.
     */
    private Disposable heartGuideDisposable;

    /**
     * Reacts to connectivity changes. It is registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The player is null after releasePlayer, so late broadcasts are ignored.
                if (mediaPlayer == null) {
                    return;
                }
                // Also true when no network is available at all, so losing connectivity does not
                // raise the hint.
                if (canPlayOnCurrentNetwork(context, uri)) {
                    //網絡變成Wi-Fi,繼續往下播放
                    if (!isPaused && noWifiHintLayout != null && noWifiHintLayout.getVisibility() == View.VISIBLE) {
                        // Resumes only when the hint is currently on screen and the fragment is
                        // not paused.
                        continuePlayback();
                    }
                } else if (bufferPercent < 100) {
                    //移動網絡和缺少緩沖,中斷播放,提示用戶
                    setNoWifiHintVisible(true);
                    // Pauses only while buffering is below 100. A fully buffered video keeps
                    // playing on mobile data.
                    setPlayWhenReady(false);
                }
            }
        }
    };

    /**
     * Texture availability drives every preparation, including the first one and each one after
     * the surface is recreated.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture s, int width, int height) {
            Logger.d(TAG, "onSurfaceTextureAvailable");
            Surface mSurface = new Surface(s);

            retryLayout.setVisibility(View.GONE);
            // The data source must be set before prepareAsync. The player was reset when the
            // surface was destroyed, so it needs the source again every time.
            prepareDataSource();
            mediaPlayer.setSurface(mSurface);
            if (surfaceDestroyed) {
                Logger.d(TAG, "surface销毁重建，autoPlay=" + isPlayWhenPause);
                // After recreation, playback starts again only if it was playing when the fragment
                // paused, whatever the original autoPlay was.
                autoPlay = isPlayWhenPause;
            }

            if (canPlayOnCurrentNetwork(getActivity(), uri)) {
                if (muted) {
                    muteIcon.setVisibility(View.VISIBLE);
                    muteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            unmute();
                            playerListener.onUnmute();
                        }
                    });
                    // Muted playback starts silently until unmute is called from the icon.
                    mediaPlayer.setVolume(0f, 0f);
                }
                mediaController.setBufferTextVisible(true);
                // Preparation continues asynchronously in onPrepared.
                mediaPlayer.prepareAsync();
            } else {
                if (!TextUtils.isEmpty(thumbnail)) {
                    mediaController.setThumbnail(thumbnail);
                }
                // Preparation is deferred: continuePlayback later calls prepareAsync from the
                // initialized state.
                setNoWifiHintVisible(true);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture s, int width, int height) {
            Logger.d(TAG, "onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.d(TAG, "onSurfaceTextureDestroyed");
            // Saves the position, then detaches, stops and resets the player. The next texture
            // availability sets the source again and startVideoPlayback seeks back to
            // resumePosition.
            surfaceDestroyed = true;
            if (mediaPlayer != null) {
                resumePosition  = mediaPlayer.getCurrentPosition();
                mediaPlayer.setSurface((Surface) null);
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private AndroidMediaPlayer.PlayerEventListener playerEventListener = new AndroidMediaPlayer.PlayerEventListener() {
        @Override
        public void onBufferingUpdate(int percent) {
            Logger.d(TAG, "onBufferingUpdate:" + percent);
            bufferPercent = percent;
        }

        @Override
        public void onCompletion() {
            Logger.w(TAG, "onCompletion");

            // The completion callback to the listener is skipped while looping.
            if (!mediaPlayer.isLooping() && playerListener != null) {
                playerListener.onPlayCompleted();
            }
            //播放完成,顯示播放按鈕
            mediaController.updatePlayButton(false);
            mediaController.show(0);
        }

        @Override
        public void onError(int what, int extra) {
            Logger.e(TAG, "onError: " + what + ", " + extra);
            // Marks the attempt as failed. onPrepared sets it back to true.
            success = false;
            // Deletes the cached copy of a remote URI, so a retry fetches it through the proxy
            // again instead of reading the cached file.
            if (cacheStore != null && !Util.isLocalFileUri(uri)) {
                //移除緩存文件
                File file = cacheStore.getCacheFile(uri.toString());
                if (file.exists()) {
                    Logger.e("delete cache file: " + file);
                    file.delete();
                }
            }

            if (playerListener != null) {
                playerListener.onPlayError(new PlayException(what, extra));
            }

            // The player is reset, so the retry button's retryPlayback can set the data source and
            // prepare again.
            mediaPlayer.reset();
            mediaController.hide();
            retryLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onInfo(int what, int extra) {
            Logger.w(TAG, "onInfo: " + what + ", " + extra);
            // The buffering text and the listener's buffering state follow the start and end info
            // codes. Other codes are only logged.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    mediaController.setBufferTextVisible(true);
                    if (playerListener != null) {
                        playerListener.onBuffering(true);
                    }
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mediaController.setBufferTextVisible(false);
                    if (playerListener != null) {
                        playerListener.onBuffering(false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPrepared() {
            Logger.d(TAG, "onPrepared");
            // Binds the controller to mediaPlayerControl and the root view. startVideoPlayback
            // then decides whether to actually start.
            success = true;
            mediaController.setMediaPlayer(mediaPlayerControl);
            mediaController.setAnchorView(anchorView);
            mediaController.setBufferTextVisible(false);
            mediaController.show();
            startVideoPlayback();
            if (playerListener != null) {
                // The duration comes from the player in milliseconds.
                playerListener.onPrepared(getDuration());
            }
        }

        @Override
        public void onSeekComplete() {
            Logger.d(TAG, "onSeekComplete");
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            Logger.d(TAG, "onVideoSizeChanged(" + width + "x" + height + ") ");
            // Guards against a zero height. For example, 1280x720 gives about 1.78, and a 0 height
            // gives a square ratio of 1.
            surfaceLayout.setAspectRatio(height == 0 ? 1 : (float) width / height);
        }
    };

    /**
     * Adapts the player to the controller's play, pause, seek and progress queries. Most queries
     * return neutral values once the player is null.
     */
    private MediaPlayerControl mediaPlayerControl = new MediaPlayerControl() {

        @Override
        public void start() {
            // After completion, the player is reset and prepared again from position 0, and
            // autoPlay is set so that onPrepared starts it. Otherwise the player simply resumes.
            if (mediaPlayer.getState() == State.STATE_COMPLETED) {
                //播放完成,從頭開始初始化
                Logger.d(TAG, "播放完成，从头开始初始化");
                resumePosition = 0;
                mediaPlayer.reset();
                autoPlay = true;
                retryPlayback();
            } else {
                setPlayWhenReady(true);
            }
            if (playerListener != null) {
                playerListener.onPlayStateChanged(true);
            }
        }

        @Override
        public void pause() {
            setPlayWhenReady(false);
            if (playerListener != null) {
                playerListener.onPlayStateChanged(false);
            }
        }

        @Override
        public int getDuration() {
            if (mediaPlayer != null) {
                return mediaPlayer.getDuration();
            }
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            if (mediaPlayer != null) {
                // Reports the full duration once completed, so the progress bar stays at the end.
                if (mediaPlayer.getState() == State.STATE_COMPLETED) {
                    return mediaPlayer.getDuration();
                }
                return mediaPlayer.getCurrentPosition();
            }
            return 0;
        }

        @Override
        public void seekTo(int time) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(time);
            }
        }

        @Override
        public boolean isPlaying() {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
            return false;
        }

        @Override
        public int getBufferPercentage() {
            return bufferPercent;
        }

        @Override
        public boolean canPause() {
            if (mediaPlayer != null) {
                // Only the started, paused and completed states count as pausable. Idle or
                // preparing states do not.
                return mediaPlayer.getState() == State.STATE_STARTED
                        || mediaPlayer.getState() == State.STATE_PAUSED
                                || mediaPlayer.getState() == State.STATE_COMPLETED;
            }
            return false;
        }

        @Override
        public boolean canSeekBackward() {
            // Live streams cannot be seeked in either direction.
            return mediaPlayer != null && !mediaPlayer.isLive();
        }

        @Override
        public boolean canSeekForward() {
            return mediaPlayer != null && !mediaPlayer.isLive();
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }

    };

    /**
     * Carries the two error codes from onError to the listener's onPlayError.
     */
    public class PlayException extends Exception {
        public int what;
        public int extra;

        public PlayException(int what, int extra) {
            this.what = what;
            this.extra = extra;
        }
    }

    /**
     * True on Wi-Fi, for local file URIs, or when no network is available. For example, a remote
     * URL on mobile data gives false.
     */
    private static boolean canPlayOnCurrentNetwork(Context context, Uri uri) {
        return "WIFI".equals(FormatUtil.getNetworkType(context)) || Util.isLocalFileUri(uri) || !NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * Hides the hint and thumbnail. A paused player resumes, an initialized or stopped one is
     * prepared, and any other state only has the hint hidden.
     */
    private void continuePlayback() {
        setNoWifiHintVisible(false);
        mediaController.hideThumbnail();
        if (mediaPlayer.getState() == State.STATE_PAUSED) {
            setPlayWhenReady(true);
        } else if (mediaPlayer.getState() == State.STATE_INITIALIZED || mediaPlayer.getState() == State.STATE_STOPPED) {
            mediaController.setBufferTextVisible(true);
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * Refreshes the size and duration text each time the hint is shown.
     */
    private void setNoWifiHintVisible(boolean visible) {
        if (visible) {
            noWifiHintLayout.setVisibility(View.VISIBLE);
            updateVideoInfo();
        } else {
            noWifiHintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Joins size and duration with " | " when both are positive; for example, durationSeconds 90
     * is formatted as 90000 ms. With neither, the text goes INVISIBLE and keeps its layout space.
     */
    private void updateVideoInfo() {
        StringBuilder sb = new StringBuilder();
        if (fileSize > 0) {
            sb.append("视频流量 约").append(FormatUtil.formatSize(fileSize));
        }
        if (durationSeconds > 0) {
            if (fileSize > 0) {
                sb.append(" | ");
            }
            sb.append("视频时长 ").append(FormatUtil.formatTime(durationSeconds * 1000));
        }

        if (sb.length() > 0) {
            videoInfoText.setText(sb.toString());
            videoInfoText.setVisibility(View.VISIBLE);
        } else {
            videoInfoText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Convenience overload that always plays unmuted and shows the lock.
     */
    public static MediaPlayerFragment newInstance(boolean autoPlay, int seekTime, int durationSeconds,
                                                  long fileSize, String title, String uri, String thumbnail, boolean canSave, int heartNum, String notifyUrl) {
        return newInstance(false, autoPlay, seekTime, durationSeconds, fileSize, title, uri, thumbnail, canSave, heartNum, notifyUrl, true);
    }

    /**
     * The keys here must match those read in onCreate. The thumbnail key is omitted when the
     * thumbnail is empty, so onCreate reads null.
     */
    public static MediaPlayerFragment newInstance(boolean muted, boolean autoPlay, int seekTime, int durationSeconds,
                                                  long fileSize, String title, String uri, String thumbnail, boolean canSave, int heartNum, String notifyUrl, boolean showLock) {
        MediaPlayerFragment instance = new MediaPlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("mute_play", muted);
        args.putBoolean("autoPlay", autoPlay);
        args.putInt("seekTime", seekTime);
        args.putString("title", title);
        args.putString("uri", uri);
        if (!TextUtils.isEmpty(thumbnail)) {
            args.putString("thumbnail", thumbnail);
        }
        args.putInt("duration", durationSeconds);
        args.putLong("size", fileSize);
        args.putBoolean("canSave", canSave);
        args.putInt("heartNum", heartNum);
        args.putString("notifyUrl", notifyUrl);
        args.putBoolean("showLock", showLock);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void changeScreenState(boolean isFullScreen) {
        // Null check because this can be called before onViewCreated has found the controller.
        if( mediaController != null)
            mediaController.setFullScreen(isFullScreen);
    }

    @Override
    public void setFullScreenViewVisibility(int v){
        if( mediaController != null)
            mediaController.setFullScreenViewVisibility(v);
    }

    @Override
    public long getTime() {
        // Milliseconds, and 0 once the player has been released.
        return mediaPlayer == null? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void setPlayWhenReady(boolean autoPlay) {
        if (autoPlay) {
            mediaPlayer.start();
            mediaController.updatePlayButton(true);
        } else {
            mediaPlayer.pause();
            mediaController.updatePlayButton(false);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public boolean isEnded() {
        // True only while the player is in the completed state.
        return mediaPlayer.getState() == State.STATE_COMPLETED;
    }

    @Override
    public Bitmap getScreenShot() {
        // Captures the frame currently shown on the texture.
        return textureView.getBitmap();
    }

    @Override
    public boolean getVideoLocked(){
        return (null != mediaController && mediaController.isLocked());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        autoPlay = args.getBoolean("autoPlay");
        muted = args.getBoolean("mute_play");
        title = args.getString("title");
        uri = Uri.parse(args.getString("uri"));
        thumbnail = args.getString("thumbnail");
        resumePosition = args.getInt("seekTime", 0) * 1000;
        durationSeconds = args.getInt("duration", 0);
        heartNum = args.getInt("heartNum", -1);
        fileSize = args.getLong("size", 0);
        canSave = args.getBoolean("canSave");
        isTest = args.getBoolean("isTest");
        showLock = args.getBoolean("showLock");
        // The player exists before any view, so the lifecycle callbacks and the surface listener
        // can use it.
        mediaPlayer = new AndroidMediaPlayer(AudioManager.STREAM_MUSIC, playerEventListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(connectivityReceiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        surfaceLayout = view.findViewById(R.id.surface_layout);
        textureView = view.findViewById(R.id.texture_view);
        muteIcon = view.findViewById(R.id.ic_mute);
        mediaController = view.findViewById(R.id.media_controller);
        retryLayout = view.findViewById(R.id.retry_layout);
        noWifiHintLayout = view.findViewById(R.id.fl_noWiFi_hint);
        videoInfoText = view.findViewById(R.id.tv_video_info);
        heartLayout = view.findViewById(R.id.heart_layout);
        heartImageOne = view.findViewById(R.id.heart_img_one);
        heartImageTwo = view.findViewById(R.id.heart_img_two);
        heartImageThree = view.findViewById(R.id.heart_img_three);
        // A heartNum of -1 hides the hearts. Any other value shows them and may run the guide.
        if (-1 == heartNum) {
            heartLayout.setVisibility(View.GONE);
        } else {
            heartLayout.setVisibility(View.VISIBLE);
            updateHeartViews(heartNum);
            showHeartGuide(view);
        }
        view.findViewById(R.id.tv_continue_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continuePlayback();
            }
        });
        view.findViewById(R.id.tv_exit_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves playback by finishing the host activity.
                getActivity().finish();
            }
        });
        view.findViewById(R.id.connect_kefu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerListener != null) {
                    playerListener.onContactService();
                }
            }
        });
        view.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifies the listener first, then reprepares from the current source.
                if (playerListener != null) {
                    playerListener.onRetry();
                }
                retryPlayback();
            }
        });
        saveButton = view.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideoToGallery();
            }
        });
        // Test mode turns off the control bar.
        if (isTest) {
            mediaController.disableControlBar();
        }
        mediaController.setShowLock(showLock);
        mediaController.setActivity(getActivity());
        mediaController.setNavigationOnClickListener(navigationListener);
        mediaController.setFullScreenViewOnClickListener(fullScreenListener);
        mediaController.setTitle(title);
        // Shows the thumbnail only when playback will not start by itself. startVideoPlayback
        // hides it only when autoPlay or muted is set.
        if (!muted && !autoPlay && !TextUtils.isEmpty(thumbnail)) {
            mediaController.setThumbnail(thumbnail);
        }
        mediaController.setVisibilityListener(new MediaController.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (canSave) {
                    saveButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
        // Installing the listener is what triggers preparation once the texture becomes available.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // The root view becomes the controller's anchor when onPrepared runs.
        anchorView = view;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        if (mediaPlayer.getState() == State.STATE_STARTED) {
            resumePosition  = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            isPlayWhenPause = true;
        } else {
            isPlayWhenPause = false;
        }
        Logger.d(TAG, "onPause, isPlayWhenPause==" + isPlayWhenPause);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        isPaused = false;
        //播放界面暂停之后，回到界面继续播放
        if(mediaPlayer.getState() == State.STATE_PAUSED && isPlayWhenPause){
            Logger.d(TAG, "暂停状态，isPlayWhenPause==true，继续播放");
            mediaPlayer.start();
            mediaController.show(3000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (heartGuideDisposable != null) {
            heartGuideDisposable.dispose();
        }
        releasePlayer();
        getContext().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Expects a reset player, because it sets the data source again before preparing.
     */
    private void retryPlayback() {
        Logger.d(TAG, "retry");
        retryLayout.setVisibility(View.GONE);
        mediaController.hide();
        prepareDataSource();
        mediaController.setBufferTextVisible(true);
        mediaPlayer.prepareAsync();
    }

    /**
     * Remote URIs are played through the cache proxy's local URL, so cacheStore can later locate
     * the cached file. Local files and test mode use the URI directly.
     */
    private void prepareDataSource() {
        if (!Util.isLocalFileUri(uri) && !isTest) {
            cacheStore = VideoCacheUtils.getProxy(getActivity());
            String proxyUrl = cacheStore.getProxyUrl(uri.toString());
            mediaPlayer.setDataSource(proxyUrl);
        } else {
            mediaPlayer.setDataSource(uri.toString());
        }
    }

    /**
     * Detaches the surface before releasing, and nulls the field so that the null-guarded paths
     * stop using the player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface((Surface) null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts at once if the player is already prepared, paused or completed. Otherwise onPrepared
     * picks up the flag.
     */
    public void enableAutoPlay() {
        Logger.v(TAG, "setAutoPlay");
        autoPlay = true;
        if (mediaPlayer.getState() == State.STATE_PREPARED || mediaPlayer.getState() == State.STATE_PAUSED
                || mediaPlayer.getState() == State.STATE_COMPLETED) {
            startVideoPlayback();
        }
    }

    /**
     * Restores full volume and hides the mute icon.
     */
    public void unmute() {
        muted = false;
        muteIcon.setVisibility(View.GONE);
        mediaPlayer.setVolume(1f, 1f);
    }

    /**
     * Does nothing while the fragment is paused. It seeks to a positive resumePosition, for
     * example 12000 ms, then starts only when autoPlay or muted is set; otherwise it waits for the
     * controller's play.
     */
    private void startVideoPlayback() {
        Logger.v(TAG, "startVideoPlayback");
        if (isPaused) {
            return;
        }
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        if (autoPlay || muted) {
            mediaController.hide();
            mediaController.hideThumbnail();
            Logger.v(TAG, "start");
            mediaPlayer.start();
        }
    }

    /**
     * Copies the video on an io thread into the public Movies directory, named after the last path
     * segment plus ".mp4" (a path ending in "abc" gives "abc.mp4"). Remote URIs copy the cache
     * file. A media scan broadcast announces the file, and the result is toasted on the main
     * thread.
     */
    private void saveVideoToGallery() {
        Observable.fromCallable(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                File file = new File(uri.getPath());
                String name = file.getName() + ".mp4";
                if (cacheStore != null && !Util.isLocalFileUri(uri)) {
                    file = cacheStore.getCacheFile(uri.toString());
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                // If the directory neither exists nor can be created, the result is false and the
                // failure toast is shown.
                if (dir.exists() || dir.mkdirs()) {
                    FileUtil.copyFile(file, dir, name);
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + dir.getAbsolutePath() + File.separator + name)));
                    return true;
                } else {
                    return false;
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        // A true result shows the success toast, and a false result shows the
                        // failure toast.
                        Utils.toast(getActivity(), aBoolean ? "保存成功" : "保存失败");
                    }

                    @Override
                    public void onError(Throwable t) {
                        Utils.toast(getActivity(), "保存失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Fills the first num hearts with the selected drawable and the rest with the normal one.
     * Values outside 0 to 3 leave the hearts unchanged.
     */
    public void updateHeartViews(int num) {
        switch (num) {
            case 0:
                heartImageOne.setBackgroundResource(R.drawable.ic_heart_normal);
                heartImageTwo.setBackgroundResource(R.drawable.ic_heart_normal);
                heartImageThree.setBackgroundResource(R.drawable.ic_heart_normal);
                break;
            case 1:
                heartImageOne.setBackgroundResource(R.drawable.ic_heart_selected);
                heartImageTwo.setBackgroundResource(R.drawable.ic_heart_normal);
                heartImageThree.setBackgroundResource(R.drawable.ic_heart_normal);
                break;
            case 2:
                heartImageOne.setBackgroundResource(R.drawable.ic_heart_selected);
                heartImageTwo.setBackgroundResource(R.drawable.ic_heart_selected);
                heartImageThree.setBackgroundResource(R.drawable.ic_heart_normal);
                break;
            case 3:
                heartImageOne.setBackgroundResource(R.drawable.ic_heart_selected);
                heartImageTwo.setBackgroundResource(R.drawable.ic_heart_selected);
                heartImageThree.setBackgroundResource(R.drawable.ic_heart_selected);
                break;
        }
    }

    /**
     * Reads the persisted count, and if it is 2 or less, shows the guide after a 3000 ms delay and
     * pulses it. 3 seconds later it hides the guide and stores the count plus one, so counts 0, 1
     * and 2 show it and 3 or more skip it.
     */
    private void showHeartGuide(View view) {
        heartGuideCount = PreferenceUtil.get(getActivity())
                .getSP("guide")
                .getInt("heart_guide", 0);
        if (heartGuideCount > 2) {
            return;
        }
        final TextView guideView = view.findViewById(R.id.tv_guide);
        guideView.postDelayed(new Runnable() {
            @Override
            public void run() {
                guideView.setVisibility(View.VISIBLE);
                pulseView(guideView);
                heartGuideDisposable = Observable.timer(3, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                guideView.setVisibility(View.GONE);
                                heartGuideCount++;
                                PreferenceUtil
                                        .get(getActivity())
                                        .getSP("guide")
                                        .edit()
                                        .putInt("heart_guide", heartGuideCount)
                                        .apply();
                            }
                        });
            }
        }, 3000);
    }

    /**
     * Scales the view from 1 to 1.05 and back over 1500 ms. A repeat count of 2 makes three runs,
     * about 4.5 seconds in total.
     */
    private void pulseView(final View view) {
        ValueAnimator animatorScale = ValueAnimator.ofFloat(1f, 1.05f, 1f);
        animatorScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
        animatorScale.setRepeatCount(2);
        animatorScale.setDuration(1500).start();
    }

	@Override
    public void setProgressData(boolean[] progress){
    	mediaController.setProgressData(progress);
    }
}
