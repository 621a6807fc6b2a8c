// Stand-in for ExoPlayer 2.5's Player interface (exoplayer-core 2.5.x, which no registry serves): the
// playback states and the listener of state, error and timeline changes, with the 2.5 signatures
// (onTimelineChanged(Timeline, Object), onPositionDiscontinuity() without a reason).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /** No media prepared, or playback stopped or failed. */
    int STATE_IDLE = 1;
    /** Waiting for data at the playback position. */
    int STATE_BUFFERING = 2;
    /** Able to play at the current position (playing when playWhenReady is set). */
    int STATE_READY = 3;
    /** Played to the end. */
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    /** The duration in ms, or C.TIME_UNSET while it is not known. */
    long getDuration();

    long getCurrentPosition();

    /** 0..100: how much of the media is loaded ahead of the start. */
    int getBufferedPercentage();
}
