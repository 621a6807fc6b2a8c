/*
 * Wraps one android.media.MediaPlayer and tracks its state machine in the state field. Each public
 * call checks that field first, then either forwards to the player or logs and returns. The state
 * advances from the public calls (setDataSource to INITIALIZED, prepareAsync to PREPARING, start,
 * pause, stop) and from the MediaPlayer callbacks set in the constructor (PREPARED, COMPLETED,
 * ERROR). A caller therefore goes setDataSource, prepareAsync, waits for onPrepared, then calls
 * start. Failures thrown by setDataSource or prepareAsync reach the listener through the same
 * onError call as the player's own errors.
 */
package com.google.android.exoplayer.lib;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalrorix.util.Logger;

import java.io.IOException;

/**
 * android.media.MediaPlayer with its state kept in {@link State}: calls that MediaPlayer does not
 * allow in the current state are skipped (logged) instead of throwing, and the player's callbacks go
 * to one {@link PlayerEventListener}.
 */
public class AndroidMediaPlayer {
    /**
     * Tag on every warning and error written by this class.
     */
    private static final String TAG = "AndroidMediaPlayer";

    /**
     * STATE_END is set only by release; once there, every method returns early or leaves the
     * player alone.
     */
    public enum State {
        STATE_IDLE,
        STATE_INITIALIZED,
        STATE_PREPARING,
        STATE_PREPARED,
        STATE_STARTED,
        STATE_PAUSED,
        STATE_STOPPED,
        STATE_COMPLETED,
        STATE_ERROR,
        STATE_END
    }

    /**
     * Gets each MediaPlayer callback with the MediaPlayer argument dropped; failures caught by
     * this class's own try blocks also arrive through onError.
     */
    public interface PlayerEventListener {
        void onBufferingUpdate(int percent);

        void onCompletion();

        void onError(int what, int extra);

        void onInfo(int what, int extra);

        void onPrepared();

        void onSeekComplete();

        void onVideoSizeChanged(int width, int height);
    }

    /**
     * Made once in the constructor and never replaced, so a released instance cannot be used
     * again; reset is the way to load another source.
     */
    private final MediaPlayer player;
    private final PlayerEventListener listener;
    /**
     * Starts as IDLE to match a fresh MediaPlayer; it changes only through this class's calls and
     * the callbacks below.
     */
    private State state = State.STATE_IDLE;
    /**
     * Set on every onPrepared and never cleared by reset, so it keeps the last prepared source's
     * value until the next preparation.
     */
    private boolean live;

    /**
     * The stream type goes onto the fresh player before any source, and every callback is
     * installed here, before any call that could trigger one.
     */
    public AndroidMediaPlayer(int streamType, PlayerEventListener listener) {
        this.listener = listener;
        player = new MediaPlayer();
        player.setAudioStreamType(streamType);
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                AndroidMediaPlayer.this.listener.onBufferingUpdate(percent);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // MediaPlayer also calls this after an error it did not get an answer for.
                if (state != State.STATE_ERROR) {
                    state = State.STATE_COMPLETED;
                    AndroidMediaPlayer.this.listener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled; ERROR then stays until reset, and the
                // completion guard keeps it from being overwritten.
                state = State.STATE_ERROR;
                AndroidMediaPlayer.this.listener.onError(what, extra);
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                AndroidMediaPlayer.this.listener.onInfo(what, extra);
                // Returning false reports the info as not handled; the listener only observes it.
                return false;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The only path into PREPARED; prepareAsync leaves the state at PREPARING until
                // this callback runs.
                state = State.STATE_PREPARED;
                // Live streams have no duration.
                live = mp.getDuration() <= 0;
                AndroidMediaPlayer.this.listener.onPrepared();
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                AndroidMediaPlayer.this.listener.onSeekComplete();
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                AndroidMediaPlayer.this.listener.onVideoSizeChanged(width, height);
            }
        });
    }

    /**
     * Last tracked state, which can trail the player between a call and its callback, e.g.
     * PREPARING until onPrepared.
     */
    public State getState() {
        return state;
    }

    /**
     * A second call returns without touching the already released player.
     */
    public void release() {
        if (state == State.STATE_END) {
            return;
        }
        player.release();
        state = State.STATE_END;
    }

    /**
     * Allowed from any state but END, and the only way from ERROR back to IDLE, where
     * setDataSource works again.
     */
    public void reset() {
        if (state == State.STATE_END) {
            return;
        }
        player.reset();
        state = State.STATE_IDLE;
    }

    public void prepareAsync() {
        // Only INITIALIZED and STOPPED may prepare, so a stopped player must go through here again
        // before start.
        if (state != State.STATE_INITIALIZED && state != State.STATE_STOPPED) {
            Logger.w(TAG, "prepareAsync in " + state);
            return;
        }
        // Set before the call; if the call throws, the catch moves the state to ERROR instead.
        state = State.STATE_PREPARING;
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Logger.e(TAG, e, "prepareAsync");
            state = State.STATE_ERROR;
            // Reported with extra 0, which tells it apart from the setDataSource failure.
            listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start() {
        // COMPLETED is accepted, so start after the end plays again and moves to STARTED.
        if (state != State.STATE_PREPARED && state != State.STATE_STARTED
                && state != State.STATE_PAUSED && state != State.STATE_COMPLETED) {
            Logger.w(TAG, "start in " + state);
            return;
        }
        player.start();
        state = State.STATE_STARTED;
    }

    public void stop() {
        // STOPPED is accepted, so a repeated stop is passed on and leaves the state unchanged.
        if (state != State.STATE_PREPARED && state != State.STATE_STARTED && state != State.STATE_PAUSED
                && state != State.STATE_COMPLETED && state != State.STATE_STOPPED) {
            Logger.w(TAG, "stop in " + state);
            return;
        }
        player.stop();
        state = State.STATE_STOPPED;
    }

    public void pause() {
        // Pausing while already PAUSED is passed on and keeps PAUSED; any other state is logged
        // and ignored.
        if (state != State.STATE_STARTED && state != State.STATE_PAUSED) {
            Logger.w(TAG, "pause in " + state);
            return;
        }
        player.pause();
        state = State.STATE_PAUSED;
    }

    public boolean isPlaying() {
        // The tracked state is checked first, so a released or failed player is never asked.
        return state == State.STATE_STARTED && player.isPlaying();
    }

    public boolean isLooping() {
        // False once released, without querying the released player.
        return state != State.STATE_END && player.isLooping();
    }

    /** True for a prepared stream without a duration. */
    public boolean isLive() {
        return live;
    }

    /**
     * Returns 0 where the position cannot be asked; INITIALIZED, PREPARED and later states go to
     * the player.
     */
    public int getCurrentPosition() {
        if (state == State.STATE_IDLE || state == State.STATE_ERROR || state == State.STATE_END
                || state == State.STATE_PREPARING) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    /**
     * Only states after preparation ask the player; IDLE, INITIALIZED, PREPARING, ERROR and END
     * give 0.
     */
    public int getDuration() {
        if (state != State.STATE_PREPARED && state != State.STATE_STARTED && state != State.STATE_PAUSED
                && state != State.STATE_STOPPED && state != State.STATE_COMPLETED) {
            return 0;
        }
        return player.getDuration();
    }

    /**
     * Only from IDLE, meaning a new instance or one after reset.
     */
    public void setDataSource(String path) {
        if (state != State.STATE_IDLE) {
            Logger.w(TAG, "setDataSource in " + state);
            return;
        }
        try {
            player.setDataSource(path);
            // Moves to INITIALIZED only if the call returned without throwing.
            state = State.STATE_INITIALIZED;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Logger.e(TAG, e, "setDataSource " + path);
            state = State.STATE_ERROR;
            // Extra MEDIA_ERROR_IO marks a failed source, unlike the prepareAsync failure, which
            // passes 0.
            listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void seekTo(int msec) {
        if (state != State.STATE_PREPARED && state != State.STATE_STARTED
                && state != State.STATE_PAUSED && state != State.STATE_COMPLETED) {
            Logger.w(TAG, "seekTo in " + state);
            return;
        }
        // The state is not changed; the end of the seek arrives later through onSeekComplete.
        player.seekTo(msec);
    }

    /**
     * Allowed in every state before release, so the surface can be attached before or after the
     * source.
     */
    public void setSurface(Surface surface) {
        if (state != State.STATE_END) {
            player.setSurface(surface);
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        if (state != State.STATE_END) {
            player.setDisplay(holder);
        }
    }

    public void setVolume(float left, float right) {
        // Also skipped in ERROR, unlike the surface setters.
        if (state != State.STATE_END && state != State.STATE_ERROR) {
            player.setVolume(left, right);
        }
    }
}
