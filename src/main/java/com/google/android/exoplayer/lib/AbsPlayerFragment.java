package com.google.android.exoplayer.lib;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base for player fragments; callers talk to the player through these abstract methods and
 * listeners.
 */
public abstract class AbsPlayerFragment extends Fragment {

    protected String title;
    protected String thumbnail;
    protected Uri uri;
    protected View.OnClickListener navigationListener;
    protected View.OnClickListener fullScreenListener;
    /**
     * Only stored here; null until setPlayerListener is called, so subclasses must check before
     * firing events.
     */
    protected PlayerEventListener playerListener;
    protected boolean autoPlay;
    /**
     * Starts true, so isSuccess reports success until a subclass clears it.
     */
    protected boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public Uri getUri() {
        return uri;
    }

    public void setNavigationOnClickListener(View.OnClickListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void setFullScreenListener(View.OnClickListener fullScreenListener) {
        this.fullScreenListener = fullScreenListener;
    }

    public void setPlayerListener(PlayerEventListener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public abstract void setFullScreenViewVisibility(int visibility);

    public abstract void setPlayWhenReady(boolean playWhenReady);

    //屏幕旋转
    public abstract void changeScreenState(boolean fullscreen);
    //获取当前画面截图
    public abstract Bitmap getScreenShot();
    //播放器状态
    public abstract boolean isPlaying();
    //是否在开锁屏
    public abstract boolean getVideoLocked();
    //获取时间进度
    public abstract long getTime();
    //总时长
    public abstract long getDuration();

    public abstract boolean isEnded();

    public abstract void setProgressData(boolean[] progressData);

    /**
     * What a player fragment tells its host. MediaPlayerFragment and ExoPlayerFragment report the
     * same events under these names.
     */
    public interface PlayerEventListener {
        /** The user tapped the mute icon and sound is on again. */
        void onUnmute();

        /** Playback reached the end. */
        void onPlayCompleted();

        /** The user started (true) or paused (false) playback. */
        void onPlayStateChanged(boolean playing);

        /** The user asked for customer service from the error page. */
        void onContactService();

        /**
         * The media is ready to play; durationMs is its length in milliseconds.
         */
        void onPrepared(long durationMs);

        /** The user tapped retry on the error page. */
        void onRetry();

        void onBuffering(boolean buffering);

        void onPlayError(Exception e);
    }

}
