/*
 * Plays one video, given as a local file, progressive HTTP stream or HLS stream, inside a fragment
 * using ExoPlayer, with settings passed in through newInstance and read back in onCreate.
 * initializePlayer creates the player and releasePlayer frees it, tied to onStart/onStop above SDK
 * 23 and to onResume/onPause otherwise. releasePlayer saves play-when-ready, position and duration
 * so the next player resumes from them. On a non-WIFI network, tryPreparePlayer shows a data-usage
 * hint instead of loading a remote source, and a connectivity receiver shows or hides that hint as
 * the network changes. A playback error sets needRetrySource, which shows the retry view and makes
 * the next prepare path rebuild the media source.
 */
package com.google.android.exoplayer.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.util.network.NetWorkHelper;

import io.reactivex.Observable;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Also serves as its own Player.EventListener, registered on every new player in initializePlayer.
 */
public class ExoPlayerFragment extends AbsPlayerFragment implements Player.EventListener {
    private static final String TAG = "ExoPlayerFragment";
    protected PlayerView simpleExoPlayerView;
    protected DefaultBandwidthMeter bandwidthMeter;
    protected EventLogger eventLogger;
    protected Handler mainHandler;

    protected SimpleExoPlayer player;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private int duration; // 视频时长（单位：秒）
    private boolean needRetrySource; // 是否需要重试加载视频，默认播放失败后需要重试
    private boolean isPlayerPrepared; // 检查播放器是否已经调用prepare
    private long totalLength; // 视频总大小
    /**
     * Milliseconds: onCreate multiplies the seconds argument by 1000, releasePlayer stores the
     * current position, and preparePlayer seeks here when nonzero.
     */
    private long seekTime; // 跳转位置
    private boolean isHls;
    private boolean canSave;
    private boolean showLock;
    private View rootView;
    private Toolbar toolbar;
    private DataSource.Factory httpDataSourceFactory;
    private DataSource.Factory dataSourceFactory;
    private DataSource.Factory cacheDataSourceFactory;
    /**
     * Static, so all instances share one cache over the same directory; buildMediaSource creates
     * it lazily the first time a cached source is requested.
     */
    private static Cache cache;
    private View retryView;
    private TextView bufferTextView;
    /**
     * Lets the READY branch send onBuffering(false) only after a BUFFERING state has been
     * reported.
     */
    private boolean isBuffering;
    private View flNoWifiHint;
    private TextView tvVideoInfo;
    private TextView tvRetryBtn;
    /**
     * Duration saved at release and given to the next player's controller so it can show a length
     * before the new source reports one; it stays 0 until the first release.
     */
    private long defaultDuration;

    private BandwidthMeter.EventListener eventListener = new BandwidthMeter.EventListener() {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
            // Speed is bytes per second divided by 1024, e.g. 512000 bytes in 500 ms gives
            // 512000*1000/(500*1024) = 1000 kb/s.
            Logger.d("onBandwidthSample:" + "elapsedMs=" + elapsedMs + ", " +
                    "bytes=" + bytesTransferred + ", speed=" + 1f * bytesTransferred * 1000 / (elapsedMs * 1024) + "kb/s");

        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also runs between onStop and
     * onStart while no player exists, which the null check below handles.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (player == null) {
                    return;
                }
                // A remote video on mobile data shows the hint only while it is still buffering;
                // once it is 100% buffered it keeps playing.
                if (NetworkUtil.isMobile(context) && !Util.isLocalFileUri(uri)) {
                    if (player != null && player.getBufferedPercentage() < 100) {
                        showNoWiFiHint(true);
                        if (isPlayerPrepared) {
                            setPlayWhenReady(false); // 停止播放
                        }
                    }
                } else {
                    // Only a player paused behind the hint resumes; one the user paused stays paused.
                    boolean hintShown = flNoWifiHint.getVisibility() == View.VISIBLE;
                    showNoWiFiHint(false);
                    // If the player was never prepared or a load failed, the source is prepared
                    // now; otherwise only the play state is restored.
                    if (isPlayerPrepared && !needRetrySource) {
                        if (hintShown) {
                            setPlayWhenReady(true);
                        }
                    } else {
                        preparePlayer();
                    }
                }
            }
        }
    };

    /**
     * Showing the hint also refreshes the size and duration text on it.
     */
    private void showNoWiFiHint(boolean show) {
        if (show) {
            flNoWifiHint.setVisibility(View.VISIBLE);
            updateVideoInfo();
        } else {
            flNoWifiHint.setVisibility(View.GONE);
        }
    }

    /**
     * Appends only the parts that are known. For example, a size above 0 with duration 90 gives
     * size text, " | ", then the time formatted from 90000 ms. With neither part known the view
     * becomes INVISIBLE, which keeps its layout space.
     */
    private void updateVideoInfo() {
        StringBuilder sb = new StringBuilder();
        if (totalLength > 0) {
            sb.append("视频流量").append(" 约").append(FormatUtil.formatSize(totalLength));
        }
        if (duration > 0) {
            if (totalLength > 0) {
                sb.append(" | ");
            }
            sb.append("视频时长").append(" ").append(FormatUtil.formatTime(duration * 1000));
        }
        if (sb.length() > 0) {
            tvVideoInfo.setText(sb.toString());
            tvVideoInfo.setVisibility(View.VISIBLE);
        } else {
            tvVideoInfo.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * seekTime and duration are in seconds and size is in bytes. The uri must not be null because
     * it is stored as a string. The thumbnail key is written only when non-empty, so onCreate
     * reads null otherwise.
     */
    public static ExoPlayerFragment newInstance(boolean isPlaying, boolean isHls, int seekTime, int duration, long size, String title, Uri uri, String thumbnail, boolean canSave, boolean showLock) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isHls", isHls);
        bundle.putBoolean("autoPlay", isPlaying);
        bundle.putInt("seekTime", seekTime);
        bundle.putInt("duration", duration);
        bundle.putLong("size", size);
        bundle.putString("title", title);
        bundle.putString("uri", uri.toString());
        bundle.putBoolean("canSave", canSave);
        bundle.putBoolean("showLock", showLock);
        if (!TextUtils.isEmpty(thumbnail)) {
            bundle.putString("thumbnail", thumbnail);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public long getTime() {
        // Position in milliseconds, or 0 while no player exists between release and the next
        // initializePlayer.
        if (player !=null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        // Returns the player's raw duration, which ExoPlayer reports as an unset negative constant
        // until the source is known.
        if (player !=null) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean isPlaying() {
        // Buffering or idle counts as not playing even when play-when-ready is set.
        return player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
    }

    @Override
    public boolean isEnded() {
        return player != null && player.getPlaybackState() == Player.STATE_ENDED;
    }

    @Override
    public boolean getVideoLocked() {
        return simpleExoPlayerView != null && simpleExoPlayerView.isVideoLocked();
    }

    @Override
    public void changeScreenState(boolean visible) {
        if (simpleExoPlayerView != null)
            simpleExoPlayerView.changeScreenState(visible);
        if (toolbar != null)
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setFullScreenViewVisibility(int viewVisibility) {
        if (simpleExoPlayerView != null)
            simpleExoPlayerView.getController().setFullScreenViewVisibility(viewVisibility);
    }

    @Override
    public Bitmap getScreenShot() {
        // Needs onViewCreated to have run, since the view field is set there.
        return simpleExoPlayerView.getScreenShot();
    }

    public PlayerView getSimpleExoPlayerView() {
        return simpleExoPlayerView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments built by newInstance; the uri string is required, and the other keys
        // fall back to false, 0 or null.
        Bundle arguments = getArguments();
        isHls = arguments.getBoolean("isHls");
        autoPlay = arguments.getBoolean("autoPlay");
        title = arguments.getString("title");
        uri = Uri.parse(arguments.getString("uri"));
        thumbnail = arguments.getString("thumbnail");
        seekTime = arguments.getInt("seekTime", 0) * 1000;
        duration = arguments.getInt("duration", 0);
        totalLength = arguments.getLong("size", 0);
        canSave = arguments.getBoolean("canSave");
        showLock = arguments.getBoolean("showLock");
        // Created on the main thread, so player and bandwidth events are posted back to it.
        mainHandler = new Handler();
        // One meter per fragment; it survives player releases and is shared by every track
        // selector and HTTP data source factory built later.
        bandwidthMeter = new DefaultBandwidthMeter(mainHandler, eventListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(receiver, filter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exoplayer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view.findViewById(R.id.controls_root);
        toolbar = view.findViewById(R.id.toolbar);
        retryView = view.findViewById(R.id.retry_layout);
        bufferTextView = view.findViewById(R.id.buffer_text);
        flNoWifiHint = view.findViewById(R.id.fl_noWiFi_hint);
        tvVideoInfo = view.findViewById(R.id.tv_video_info);
        TextView connectKefu = view.findViewById(R.id.connect_kefu);
        tvRetryBtn = view.findViewById(R.id.retry_button);
        // The user accepts mobile data here: playback resumes, and the source is prepared only if
        // it never was or the last load failed.
        view.findViewById(R.id.tv_continue_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoWiFiHint(false);
                setPlayWhenReady(true);
                if (!isPlayerPrepared || needRetrySource) {
                    preparePlayer();
                    tvRetryBtn.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.tv_exit_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        connectKefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerListener != null) {
                    playerListener.onContactService();
                }
            }
        });

        // Always rebuilds the media source through preparePlayer, even when no error is pending.
        tvRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerListener != null) {
                    playerListener.onRetry();
                }
                preparePlayer();
            }
        });

        TextView saveTv = view.findViewById(R.id.save);
        if (canSave) {
            saveTv.setVisibility(View.VISIBLE);
            saveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        } else {
            saveTv.setVisibility(View.GONE);
        }
        simpleExoPlayerView = view.findViewById(R.id.player_view);
        // Keeps the overlay root, with the toolbar and retry views, in step with the player
        // controller's visibility.
        simpleExoPlayerView.setVisibilityListener(new PlayerView.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean v) {
                rootView.setVisibility(v ? View.VISIBLE : View.GONE);
            }
        });
        simpleExoPlayerView.setShowLock(showLock);
        simpleExoPlayerView.getController().setFullScreenClickListener(fullScreenListener);
        simpleExoPlayerView.getController().setPlayPauseClickListener(new PlayControlView.PlayPauseListener() {
            @Override
            public void onPlayPauseClick() {
                // After the end, setting seekTime to 0 makes preparePlayer reset to the start, and
                // needRetrySource forces a fresh source. tryPreparePlayer may show the mobile-data
                // hint instead. In IDLE the click changes nothing but is still reported.
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    seekTime = 0;
                    player.setPlayWhenReady(true);
                    needRetrySource = true;
                    tryPreparePlayer();
                } else if (player.getPlaybackState() != Player.STATE_IDLE) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                if (playerListener != null) {
                    playerListener.onPlayStateChanged(player.getPlayWhenReady());
                }
            }
        });
        simpleExoPlayerView.requestFocus();
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(navigationListener);
        // Hidden until changeScreenState(true) shows it.
        toolbar.setVisibility(View.GONE);
        // Glide loads the thumbnail into the shutter view, which covers the video surface until
        // frames render; memory cache is skipped for it.
        if (!TextUtils.isEmpty(thumbnail)) {
            simpleExoPlayerView.getShutterView().setVisibility(View.VISIBLE);
            RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.default_video_thumbnail).skipMemoryCache(true);
            Glide.with(getActivity().getApplicationContext()).load(thumbnail).apply(options).into(simpleExoPlayerView.getShutterView());
        }
    }

    public ImageView getShutterView() {
        return simpleExoPlayerView.getShutterView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24, multi-window lets a paused fragment stay visible, so the player follows
        // start/stop there and resume/pause on older versions.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On newer SDKs this also covers the case where no player exists at resume.
        // initializePlayer leaves an existing player alone unless a retry is pending.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver must not outlive the fragment.
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Each call builds new factories: HTTP with 8000 ms connect and read timeouts and
     * cross-protocol redirects allowed, wrapped by a factory that also handles local and content
     * URIs.
     */
    protected MediaSource buildMediaSource() {
        httpDataSourceFactory = new DefaultHttpDataSourceFactory(NetWorkHelper.getInstance().getUa(), bandwidthMeter,
                8000, 8000, true);
        dataSourceFactory = new DefaultDataSourceFactory(getActivity(), null, httpDataSourceFactory);
        // HLS sources always bypass the disk cache.
        if (isHls) {
            return new HlsMediaSource(uri, dataSourceFactory, mainHandler, eventLogger);
        }
        // The cache is used only when the query parameter is exactly "true", e.g.
        // ".../v.mp4?cache=true"; any other value or a missing one streams directly.
        String cache = uri.getQueryParameter("cache");
        if (cache != null && cache.equals("true")) {
            if (ExoPlayerFragment.cache == null) {
                // Least recently used entries are evicted once the cache passes 200*1024*1024 =
                // 209715200 bytes.
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024);
                ExoPlayerFragment.cache = new SimpleCache(new File(getActivity().getExternalCacheDir(), "media_cache"), evictor);
            }
            // 1: block on cache
            cacheDataSourceFactory = new CacheDataSourceFactory(ExoPlayerFragment.cache, dataSourceFactory, 1, 512 * 1024 * 1024);
            return new ExtractorMediaSource(uri, cacheDataSourceFactory,
                    new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory(), mainHandler, eventLogger);
        } else {
            return new ExtractorMediaSource(uri, dataSourceFactory,
                    new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory(), mainHandler, eventLogger);
        }
    }

    private void initializePlayer() {
        // A player that already exists is kept; only a pending retry re-prepares it.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity(), null,
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);
            // One logger receives player, audio, video and metadata events, so it is cast to each
            // listener type below.
            eventLogger = new EventLogger(trackSelector);
            player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);
            player.addListener(this);
            player.addListener((Player.EventListener) eventLogger);
            player.setAudioDebugListener((com.google.android.exoplayer2.audio.AudioRendererEventListener) eventLogger);
            player.setVideoDebugListener((com.google.android.exoplayer2.video.VideoRendererEventListener) eventLogger);
            player.setMetadataOutput((com.google.android.exoplayer2.metadata.MetadataRenderer.Output) eventLogger);
            simpleExoPlayerView.setPlayer(player);
            if (!getVideoLocked()) {
                simpleExoPlayerView.getController().show();
            }
            if (defaultDuration > 0) {
                simpleExoPlayerView.getController().setDefaultDuration(defaultDuration);
            }
            // autoPlay starts as the argument and later holds the value saved by releasePlayer.
            player.setPlayWhenReady(autoPlay);
        }
        if (needNewPlayer || needRetrySource) {
            tryPreparePlayer();
        }
    }

    private void tryPreparePlayer() {
        // The hint appears only for a remote URI on a network that is available but not WIFI. With
        // no network available, the source is prepared directly.
        if (!"WIFI".equals(FormatUtil.getNetworkType(getActivity()))
                && !Util.isLocalFileUri(uri)
                && NetworkUtil.isNetworkAvailable(getActivity())) {
            showNoWiFiHint(true);
        } else {
            preparePlayer();
        }
    }

    private void preparePlayer() {
        if (player == null) {
            return;
        }
        // Seeking before prepare and passing resetPosition false keeps that position. For example,
        // seekTime 30000 gives seekTo(30000) then prepare(source, false, false), and seekTime 0
        // starts from the default position.
        boolean haveSeekTime = seekTime != 0;
        if (haveSeekTime) {
            player.seekTo(seekTime);
        }
        boolean resetPosition = !haveSeekTime;
        player.prepare(buildMediaSource(), resetPosition, false);
        // Clearing the flag here hides the retry view in the call below.
        needRetrySource = false;
        isPlayerPrepared = true;
        updateButtonVisibilities();
    }

    private void releasePlayer() {
        if (player != null) {
            // These three values are what the next initializePlayer and preparePlayer use to
            // resume in the same state.
            autoPlay = player.getPlayWhenReady();
            seekTime = player.getCurrentPosition();
            defaultDuration = player.getDuration();
            // Marks that the next player needs a prepare before the receiver or the continue
            // button may just resume it.
            isPlayerPrepared = false;
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.d("onLoadingChanged: " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Logger.d("onPlayerStateChanged: " + "playbackState=" + playbackState + ", playWhenReady=" + playWhenReady);
        // ExoPlayer calls this when either argument changes, so onPrepared is reported again each
        // time play-when-ready toggles while READY, not just once.
        if (playbackState == Player.STATE_ENDED) {
            showControls();
            if (playerListener != null) {
                playerListener.onPlayCompleted();
            }
            bufferTextView.setVisibility(View.GONE);
        } else if (playbackState == Player.STATE_BUFFERING) {
            isBuffering = true;
            if (playerListener != null) {
                playerListener.onBuffering(true);
            }
            bufferTextView.setVisibility(View.VISIBLE);
        } else if (playbackState == Player.STATE_READY) {
            if (playerListener != null) {
                playerListener.onPrepared(player.getDuration());
            }
            if (isBuffering) {
                if (playerListener != null) {
                    playerListener.onBuffering(false);
                }
                bufferTextView.setVisibility(View.GONE);
            }
            isBuffering = false;
        }
        updateButtonVisibilities();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // The success flag is inherited; setting needRetrySource makes the next initialize,
        // continue click or Wi-Fi return rebuild the source.
        success = false;
        needRetrySource = true;
        tvRetryBtn.setVisibility(View.VISIBLE);
        updateButtonVisibilities();
        showControls();
        if (playerListener != null) {
            playerListener.onPlayError(e);
        }
        bufferTextView.setVisibility(View.GONE);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        updateButtonVisibilities();
    }

    private void updateButtonVisibilities() {
        // Depends only on needRetrySource, so it is refreshed after every change of that flag and
        // after state or track events.
        retryView.setVisibility(needRetrySource ? View.VISIBLE : View.GONE);
    }

    private void showControls() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void save() {
        // The copy runs on the io scheduler and the result toast on the main thread. The name is
        // the last path segment plus ".mp4", e.g. path /x/abc becomes abc.mp4 in the public Movies
        // folder. It returns false if that folder cannot be created, and any exception from the
        // copy reaches onError as a failure toast.
        Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File file = new File(uri.getPath());
                String fileName = file.getName() + ".mp4";
                File downloadPath = Environment.
                        getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!downloadPath.exists()) {
                    boolean mkdirs = downloadPath.mkdirs();
                    if (!mkdirs) {
                        return false;
                    }
                }
                FileUtil.copyFile(file, downloadPath, fileName);
                // Asks the media scanner to index the new file so gallery apps can list it.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + downloadPath.getAbsolutePath() + File.separator + fileName)));
                return true;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        Utils.toast(getActivity(), "保存失败");
                    }

                    @Override
                    public void onNext(Boolean okay) {
                        Utils.toast(getActivity(), okay ? "保存成功" : "保存失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void setProgressData(boolean[] progressData) {
        // Passed straight to the controller; the view must already exist.
        simpleExoPlayerView.getController().setProgressData(progressData);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    public void onRepeatModeChanged(int repeatMode) {

    }
}
