/*
 * Keeps a row of playback controls in step with a SimpleExoPlayer by listening to its events and
 * by a self-reposting progress update timed to each whole second of position. A play tap or
 * seek-bar release goes to the PlayPauseListener or SeekListener when one is set, else straight to
 * the player. show() posts hideAction so the controls hide 3 s later, but hide() does nothing
 * while the user drags, and the position text follows the thumb instead. With the lock on, show
 * and toggle only reveal the lock button. Every posted runnable is removed on detach.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.view.CSeekBar;

/**
 * The controls of {@link PlayerView}: play/pause, position, seek bar (with watched marks), duration,
 * full-screen button and, in full screen, a lock button. They hide themselves 3 s after being
 * shown; a thin progress strip stays at the bottom while they are hidden.
 */
public class PlayControlView extends FrameLayout {

    /** Told when the user taps play/pause; the listener then plays or pauses. */
    public interface PlayPauseListener {
        /**
         * Called on a tap instead of flipping playWhenReady; the icon is redrawn right after, from
         * the player's playWhenReady.
         */
        void onPlayPauseClick();
    }

    /** Takes over seeking: gets the position the user chose instead of the player. */
    public interface SeekListener {
        /**
         * seekTimeMs is the thumb position scaled to the duration, e.g. progress 250 of a 120000
         * ms video gives 30000.
         */
        void seekTo(long seekTimeMs);
    }

    /**
     * Package-private; PlayerView wraps its own public listener into this one.
     */
    interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Delay for hiding both the controls and the lock button.
     */
    private static final int SHOW_TIMEOUT_MS = 3000;
    /**
     * Both bars run from 0 to 1000, so one step is a thousandth of the duration.
     */
    private static final int SEEK_BAR_MAX = 1000;

    private final View controlBar;
    private final ImageView playButton;
    private final TextView positionView;
    private final CSeekBar seekBar;
    private final TextView durationView;
    private final ImageView fullScreenButton;
    private final ImageView lockButton;
    private final ProgressView bottomProgress;

    private SimpleExoPlayer player;
    private PlayPauseListener playPauseListener;
    private SeekListener seekListener;
    private VisibilityListener visibilityListener;
    /**
     * Used whenever the player has no positive duration; C.TIME_UNSET here means none is known at
     * all.
     */
    private long defaultDuration = C.TIME_UNSET;
    /**
     * True from touch start to touch stop on the seek bar; it blocks hide() and keeps
     * updateProgress from moving the thumb or position text.
     */
    private boolean dragging;
    private boolean fullScreen;
    /**
     * Set by setShowLock; while false the lock button never appears, even in full screen.
     */
    private boolean showLock;
    /**
     * While true, show() and toggle() change only the lock button.
     */
    private boolean locked;

    /**
     * Posted by show() and removed before each repost, so only the latest show() sets the hide
     * time.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable hideLockAction = new Runnable() {
        @Override
        public void run() {
            lockButton.setVisibility(GONE);
        }
    };

    /**
     * Reposted by updateProgress itself while the player is active, giving the periodic refresh.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Every player event redraws the button, the progress or both; this listener keeps no state.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            updateProgress();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            updateProgress();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            updateProgress();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayButton();
            updateProgress();
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            updatePlayButton();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            updatePlayButton();
        }

        @Override
        public void onPositionDiscontinuity() {
            updateProgress();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            updateProgress();
        }
    };

    public PlayControlView(Context context) {
        this(context, null);
    }

    public PlayControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching the inflated layout to this view lets the findViewById calls below find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.exo_play_control_view, this, true);
        controlBar = findViewById(R.id.exo_control_bar);
        playButton = findViewById(R.id.exo_play);
        positionView = findViewById(R.id.exo_position);
        seekBar = findViewById(R.id.exo_progress);
        durationView = findViewById(R.id.exo_duration);
        fullScreenButton = findViewById(R.id.exo_fullscreen);
        lockButton = findViewById(R.id.exo_lock);
        bottomProgress = findViewById(R.id.exo_progress_bottom);
        // Both bars share SEEK_BAR_MAX, so one progress value marks the same place on each.
        seekBar.setMax(SEEK_BAR_MAX);
        bottomProgress.setMax(SEEK_BAR_MAX);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playPauseListener != null) {
                    playPauseListener.onPlayPauseClick();
                } else if (player != null) {
                    // Without a listener, the tap flips playWhenReady directly.
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
                updatePlayButton();
                // Every tap restarts the 3 s hide timer.
                show();
            }
        });
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocked(!locked);
                // Locking hides the controls and leaves only the lock button; unlocking brings the
                // controls back.
                if (locked) {
                    hide();
                    showLockButton();
                } else {
                    show();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // During a drag only the text follows the thumb; the seek waits for the release.
                if (fromUser) {
                    positionView.setText(FormatUtil.formatTime(positionFor(progress)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // Cancels the pending hide; hide() also refuses while dragging.
                removeCallbacks(hideAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // E.g. progress 500 on a 60000 ms duration seeks to 30000 ms.
                long position = positionFor(bar.getProgress());
                if (seekListener != null) {
                    seekListener.seekTo(position);
                } else if (player != null) {
                    player.seekTo(position);
                }
                // Showing again restarts the 3 s timer from the release.
                show();
            }
        });
        updatePlayButton();
        // Starts windowed: enlarge icon, unlocked, lock button gone.
        setFullScreen(false);
    }

    public void setPlayer(SimpleExoPlayer player) {
        // The same player again returns early, so its listener is never added twice.
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            // The old player is detached so its events no longer update this view.
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        updatePlayButton();
        updateProgress();
    }

    public void setPlayPauseClickListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    public void setSeekListener(SeekListener listener) {
        this.seekListener = listener;
    }

    void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setFullScreenClickListener(OnClickListener listener) {
        fullScreenButton.setOnClickListener(listener);
    }

    public void setFullScreenViewVisibility(int visibility) {
        fullScreenButton.setVisibility(visibility);
    }

    /** The duration shown while the player does not know one (e.g. from an earlier player). */
    public void setDefaultDuration(long durationMs) {
        this.defaultDuration = durationMs;
        updateProgress();
    }

    /** One flag per second of the video: true where it was watched. */
    public void setProgressData(boolean[] watchedSeconds) {
        // The seek bar gets the watched-marks drawable before the flags; the bottom strip gets the
        // same flags.
        Drawable drawable = getResources().getDrawable(R.drawable.player_seekbar_watched_bg);
        seekBar.setProgressDrawable(drawable);
        seekBar.setProgressData(watchedSeconds);
        bottomProgress.setProgressData(watchedSeconds);
    }

    public void setShowLock(boolean showLock) {
        this.showLock = showLock;
    }

    /** Full screen shows the shrink icon and offers the lock; leaving it unlocks. */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        fullScreenButton.setImageResource(fullScreen ? R.drawable.shrink_video : R.drawable.enlarge_video);
        if (fullScreen) {
            showLockButton();
        } else {
            // Outside full screen the lock button is never shown, so the lock is cleared to keep
            // the controls usable.
            setLocked(false);
            lockButton.setVisibility(GONE);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
        lockButton.setImageResource(locked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
    }

    /** The lock button only in full screen with the lock offered; it goes again after 3 s. */
    private void showLockButton() {
        if (!fullScreen || !showLock) {
            return;
        }
        // Removing first restarts the timer, so each call gives the button a full 3 s.
        removeCallbacks(hideLockAction);
        lockButton.setVisibility(VISIBLE);
        postDelayed(hideLockAction, SHOW_TIMEOUT_MS);
    }

    public boolean isVisible() {
        return controlBar.getVisibility() == VISIBLE;
    }

    /** Shows the controls for 3 s; while locked only the lock button shows. */
    public void show() {
        if (locked) {
            showLockButton();
            return;
        }
        // Read before the change, so the listener fires only on a real switch from hidden to
        // shown.
        boolean wasVisible = isVisible();
        controlBar.setVisibility(VISIBLE);
        // The bottom strip and the full bar are never visible together.
        bottomProgress.setVisibility(GONE);
        showLockButton();
        updatePlayButton();
        updateProgress();
        removeCallbacks(hideAction);
        postDelayed(hideAction, SHOW_TIMEOUT_MS);
        if (!wasVisible && visibilityListener != null) {
            visibilityListener.onVisibilityChanged(true);
        }
    }

    public void hide() {
        // A hide during a drag is dropped; the release calls show(), which posts a new one.
        if (dragging) {
            return;
        }
        boolean wasVisible = isVisible();
        controlBar.setVisibility(GONE);
        bottomProgress.setVisibility(VISIBLE);
        removeCallbacks(hideAction);
        if (wasVisible && visibilityListener != null) {
            visibilityListener.onVisibilityChanged(false);
        }
    }

    /** Toggles the controls, as a tap on the video does. */
    void toggle() {
        if (locked) {
            // While locked, a tap only flips the lock button.
            if (lockButton.getVisibility() == VISIBLE) {
                lockButton.setVisibility(GONE);
            } else {
                showLockButton();
            }
        } else if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    private long duration() {
        // Falls back to defaultDuration when there is no player or its duration is unset or not
        // positive; the result can still be C.TIME_UNSET.
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        return duration == C.TIME_UNSET || duration <= 0 ? defaultDuration : duration;
    }

    private long positionFor(int progress) {
        long duration = duration();
        // Without a known duration every progress maps to 0; multiplying before dividing means the
        // integer division loses less than a millisecond.
        return duration == C.TIME_UNSET || duration <= 0 ? 0 : duration * progress / SEEK_BAR_MAX;
    }

    private void updatePlayButton() {
        // Pause shows only while playWhenReady is set and the player is neither ended nor idle, so
        // a finished video shows play.
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED && player.getPlaybackState() != Player.STATE_IDLE;
        playButton.setImageResource(playing ? R.drawable.new_pause_video : R.drawable.new_play_video);
    }

    private void updateProgress() {
        // Removes the pending run first, so at most one update stays queued, since many places
        // call this.
        removeCallbacks(updateProgressAction);
        long duration = duration();
        long position = player == null ? 0 : player.getCurrentPosition();
        int buffered = player == null ? 0 : player.getBufferedPercentage();
        // An unknown duration is shown as 0.
        durationView.setText(FormatUtil.formatTime(duration == C.TIME_UNSET ? 0 : duration));
        if (!dragging) {
            positionView.setText(FormatUtil.formatTime(position));
            if (duration != C.TIME_UNSET && duration > 0) {
                // E.g. 45000 ms of 90000 ms gives 500, the middle of the bar.
                int progress = (int) (position * SEEK_BAR_MAX / duration);
                seekBar.setProgress(progress);
                bottomProgress.setProgress(progress);
            }
        }
        // Buffered percent scaled to the bar, e.g. 40 gives 400; this runs even while dragging.
        seekBar.setSecondaryProgress(buffered * SEEK_BAR_MAX / 100);
        // Keeps ticking only while the player is active and the view is attached.
        if (player != null && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED && isAttachedToWindow()) {
            // Waits until the next whole second of position, e.g. at 12300 ms it waits 700 ms, so
            // the shown seconds change on time.
            postDelayed(updateProgressAction, 1000 - (position % 1000));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the ticking that detach stopped.
        updateProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // All pending runnables are dropped, so none runs on a detached view.
        removeCallbacks(hideAction);
        removeCallbacks(hideLockAction);
        removeCallbacks(updateProgressAction);
    }
}
