/*
 * Wraps one MediaPlayer at a time and reports its life as ExoPlayer state constants. play releases
 * any earlier player, sets an asset descriptor or a URI as the source, moves to STATE_BUFFERING
 * and prepares asynchronously. onPrepared starts playback if playWhenReady and moves to
 * STATE_READY, onCompletion moves to STATE_ENDED, and errors go through fail to STATE_IDLE plus
 * playError. While ready and playing, the updater reposts itself on the main handler to report the
 * position. Listener methods compare their MediaPlayer with the current one, so events from a
 * replaced player are ignored.
 */
package com.jalrorix.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.jalrorix.util.Logger;

import java.io.IOException;

/**
 * A single audio player for short sounds and recordings, over android.media.MediaPlayer:
 * {@link #play(Uri)} plays a file, content, http(s) or {@code file:///android_asset/...} URI,
 * replacing whatever played before. The state goes to the {@link Callback} in ExoPlayer's terms
 * ({@link Player#STATE_IDLE}, STATE_BUFFERING, STATE_READY, STATE_ENDED and playWhenReady), with
 * the position every {@link #UPDATE_INTERVAL_MS} while playing. Use from the main thread.
 */
public class ExoUtil implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = "ExoUtil";
    private static final String ASSET_PREFIX = "/android_asset/";
    public static final long UPDATE_INTERVAL_MS = 500L;

    public interface Callback {
        void playStateChange(boolean playWhenReady, int playbackState);

        void playError(ExoPlaybackException error);

        /** Position, duration and buffered position in ms. */
        void playUpdate(long current, long total, long buffered);
    }

    private final Context context;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Uri uri;
    private boolean playWhenReady = true;
    private int state = Player.STATE_IDLE;
    /**
     * 0..100. Asset and local sources are set to 100 at once; http(s) sources are updated by
     * onBufferingUpdate.
     */
    private int bufferedPercent;

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the player is gone, not ready or paused. onPrepared
            // and setPlayWhenReady restart it.
            if (player != null && state == Player.STATE_READY && playWhenReady) {
                reportPosition();
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    public ExoUtil(Context context, Callback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    /** Plays uri from the start (playWhenReady becomes true). */
    public void play(Uri uri) {
        releasePlayer();
        this.uri = uri;
        playWhenReady = true;
        if (uri == null) {
            setState(Player.STATE_IDLE);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        bufferedPercent = 0;
        try {
            String path = uri.getPath();
            if ("file".equals(uri.getScheme()) && path != null && path.startsWith(ASSET_PREFIX)) {
                try (AssetFileDescriptor afd = context.getAssets().openFd(path.substring(ASSET_PREFIX.length()))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                bufferedPercent = 100;
            } else {
                player.setDataSource(context, uri);
                // Only http and https sources are treated as streaming, with a growing buffered
                // share; other schemes count as fully buffered.
                if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                    bufferedPercent = 100;
                }
            }
            setState(Player.STATE_BUFFERING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // ExoPlaybackException.createForSource takes an IOException, so runtime failures are
            // wrapped in one.
            fail(e instanceof IOException ? (IOException) e : new IOException("cannot play " + uri, e));
        }
    }

    /** Starts (true) or pauses (false) playback; before the file is ready it only sets what happens then. */
    public void setPlayWhenReady(boolean playWhenReady) {
        boolean changed = this.playWhenReady != playWhenReady;
        this.playWhenReady = playWhenReady;
        // Before STATE_READY only the flag changes, and onPrepared applies it. When ready, the
        // updater restarts only while playing, so paused playback sends no positions.
        if (player != null && state == Player.STATE_READY) {
            try {
                if (playWhenReady && !player.isPlaying()) {
                    player.start();
                } else if (!playWhenReady && player.isPlaying()) {
                    player.pause();
                }
            } catch (IllegalStateException e) {
                Logger.w(TAG, "setPlayWhenReady: " + e);
            }
            handler.removeCallbacks(updater);
            if (playWhenReady) {
                handler.post(updater);
            }
        }
        // Reports only a real change, together with the unchanged playback state.
        if (changed) {
            callback.playStateChange(playWhenReady, state);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return player != null && state == Player.STATE_READY && playWhenReady;
    }

    /** The URI given to the last play(). */
    public Uri getUri() {
        return uri;
    }

    public long getCurrentPosition() {
        // Other states give 0 without asking the player; in READY and ENDED a player is present.
        return state == Player.STATE_READY || state == Player.STATE_ENDED ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return state == Player.STATE_READY || state == Player.STATE_ENDED ? Math.max(0, player.getDuration()) : 0;
    }

    /** Stops playback; the state becomes idle. */
    public void stop() {
        releasePlayer();
        setState(Player.STATE_IDLE);
    }

    /** Frees the player; no callbacks come afterwards. */
    public void release() {
        releasePlayer();
        // Sets the state directly instead of through setState, so the callback hears nothing.
        state = Player.STATE_IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that play or stop has already replaced is ignored.
        if (mp != player) {
            return;
        }
        if (playWhenReady) {
            mp.start();
        }
        setState(Player.STATE_READY);
        // Removing before posting keeps a single updater chain running.
        handler.removeCallbacks(updater);
        handler.post(updater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        handler.removeCallbacks(updater);
        long duration = Math.max(0, mp.getDuration());
        // Reports the full duration as both position and buffered, so the last reported position
        // is the end rather than the last 500 ms tick.
        callback.playUpdate(duration, duration, duration);
        setState(Player.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(new IOException("MediaPlayer error " + what + "/" + extra + " for " + uri));
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == player) {
            bufferedPercent = percent;
        }
    }

    private void reportPosition() {
        long total = Math.max(0, player.getDuration());
        // Buffered ms is duration times percent: 200000 ms at 35% gives 70000.
        callback.playUpdate(player.getCurrentPosition(), total, total * bufferedPercent / 100);
    }

    private void fail(IOException cause) {
        Logger.e(TAG, cause, "play " + uri);
        releasePlayer();
        setState(Player.STATE_IDLE);
        callback.playError(ExoPlaybackException.createForSource(cause));
    }

    private void setState(int newState) {
        state = newState;
        callback.playStateChange(playWhenReady, newState);
    }

    /**
     * player is set to null first, so any later callback from the old instance fails the mp ==
     * player checks.
     */
    private void releasePlayer() {
        handler.removeCallbacks(updater);
        if (player != null) {
            MediaPlayer old = player;
            player = null;
            try {
                old.reset();
            } catch (IllegalStateException e) {
                Logger.w(TAG, "reset: " + e);
            }
            old.release();
        }
    }
}
