/*
 * Logs each callback from an ExoPlayer, its audio, video and metadata renderers and its media
 * sources as one line. Events go at debug level; errors go at error level with the exception. Most
 * lines carry time(), the seconds since construction, so the events of a session can be ordered
 * and spaced. The only state is that start time and the track selector, which onTracksChanged
 * reads for its selection count. The same instance is meant to be registered as every kind of
 * listener it implements, and nothing here affects playback.
 */
package com.google.android.exoplayer.lib;

import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.jalrorix.util.Logger;

import java.io.IOException;

/**
 * Logs what a player and its sources report (states, errors, tracks, formats, loads), with the
 * time since the logger was made.
 */
public class EventLogger implements Player.EventListener, AudioRendererEventListener, VideoRendererEventListener,
        MetadataRenderer.Output, AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {
    /**
     * Tag on every line this logger writes.
     */
    private static final String TAG = "EventLogger";

    /**
     * Read only in onTracksChanged, for its current selections.
     */
    private final DefaultTrackSelector trackSelector;
    /**
     * Taken once from elapsedRealtime, which keeps counting in deep sleep and ignores wall-clock
     * changes, so the differences only grow.
     */
    private final long startTimeMs;

    public EventLogger(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        startTimeMs = SystemClock.elapsedRealtime();
    }

    private String time() {
        // Milliseconds since construction as seconds with two decimals, e.g. 1500 ms gives "1.50";
        // Locale.US keeps the decimal point a dot in any device locale.
        long ms = SystemClock.elapsedRealtime() - startTimeMs;
        return String.format(java.util.Locale.US, "%.2f", ms / 1000f);
    }

    /**
     * One letter per Player state keeps lines short; any other value shows as "?".
     */
    private static String state(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "B";
            case Player.STATE_ENDED:
                return "E";
            case Player.STATE_IDLE:
                return "I";
            case Player.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }

    // Player.EventListener

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // The manifest is not logged; ", dynamic" is appended only when the timeline reports
        // isDynamic.
        Logger.d(TAG, "timelineChanged [" + time() + ", windows=" + timeline.getWindowCount() + ", duration="
                + timeline.getWindowDurationMs() + (timeline.isDynamic() ? ", dynamic" : "") + "]");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        StringBuilder sb = new StringBuilder("tracksChanged [").append(time());
        // One entry per track group, described by the format at index i of that array.
        for (int i = 0; i < trackGroups.length; i++) {
            // Guards against fewer selections than groups; a missing slot counts as no selection.
            TrackSelection selection = i < trackSelections.length ? trackSelections.get(i) : null;
            sb.append(", ").append(Format.toLogString(trackGroups.getFormat(i)));
            // Compared by reference: a group is marked selected only when the selection's chosen
            // format is that very Format object.
            if (selection != null && selection.getSelectedFormat() == trackGroups.getFormat(i)) {
                sb.append(" [selected");
                if (selection instanceof AdaptiveTrackSelection) {
                    // Only adaptive selections have a bitrate estimate to show, in bits per
                    // second.
                    sb.append(", bandwidth ").append(((AdaptiveTrackSelection) selection).getBitrateEstimate()).append(" b/s");
                }
                sb.append("]");
            }
        }
        // The selector may have no selections yet; null is logged as 0.
        TrackSelectionArray current = trackSelector.getCurrentSelections();
        sb.append(", selector has ").append(current == null ? 0 : current.length).append(" selections]");
        Logger.d(TAG, sb.toString());
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // E.g. "state [3.20, true, R]" means playWhenReady with the player ready, 3.2 s after
        // construction.
        Logger.d(TAG, "state [" + time() + ", " + playWhenReady + ", " + state(playbackState) + "]");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Logger.d(TAG, "repeatMode [" + repeatMode + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // The exception is passed to Logger.e with the message; e.type gives its category.
        Logger.e(TAG, e, "playerFailed [" + time() + ", type=" + e.type + "]");
    }

    @Override
    public void onPositionDiscontinuity() {
        Logger.d(TAG, "positionDiscontinuity [" + time() + "]");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Logger.d(TAG, "playbackParameters [speed=" + playbackParameters.speed + ", pitch=" + playbackParameters.pitch + "]");
    }

    // AudioRendererEventListener

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Logger.d(TAG, "audioEnabled [" + time() + "]");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Logger.d(TAG, "audioFormatChanged [" + time() + ", " + Format.toLogString(format) + "]");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Logger.d(TAG, "audioDisabled [" + time() + "]");
    }

    // VideoRendererEventListener

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        Logger.d(TAG, "videoEnabled [" + time() + "]");
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        // Only the decoder name is logged; both timing arguments are dropped.
        Logger.d(TAG, "videoDecoderInitialized [" + time() + ", " + decoderName + "]");
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        Logger.d(TAG, "videoFormatChanged [" + time() + ", " + Format.toLogString(format) + "]");
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        // The count is logged; the elapsed time is not.
        Logger.d(TAG, "droppedFrames [" + time() + ", " + count + "]");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Rotation and pixel ratio are not logged.
        Logger.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        // The surface is printed by its toString.
        Logger.d(TAG, "renderedFirstFrame [" + surface + "]");
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        Logger.d(TAG, "videoDisabled [" + time() + "]");
    }

    // MetadataRenderer.Output

    @Override
    public void onMetadata(Metadata metadata) {
        StringBuilder sb = new StringBuilder("metadata [");
        // Entries are joined with ", ", e.g. two entries give "metadata [a, b]".
        for (int i = 0; i < metadata.length(); i++) {
            sb.append(i == 0 ? "" : ", ").append(metadata.get(i));
        }
        Logger.d(TAG, sb.append("]").toString());
    }

    // AdaptiveMediaSourceEventListener

    @Override
    public void onLoadStarted(DataSpec dataSpec, long elapsedRealtimeMs) {
        // Load lines show only the uri and no time(); the source's elapsedRealtimeMs is not used.
        Logger.d(TAG, "loadStarted [" + dataSpec.uri + "]");
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        // E.g. "loadCompleted [uri, 2048 bytes in 120 ms]".
        Logger.d(TAG, "loadCompleted [" + dataSpec.uri + ", " + bytesLoaded + " bytes in " + loadDurationMs + " ms]");
    }

    @Override
    public void onLoadError(DataSpec dataSpec, IOException error, boolean wasCanceled) {
        // Canceled loads come here too and are marked as such.
        Logger.e(TAG, error, "loadError [" + dataSpec.uri + (wasCanceled ? ", canceled" : "") + "]");
    }

    // ExtractorMediaSource.EventListener

    @Override
    public void onLoadError(IOException error) {
        // This overload has no DataSpec, so only the time is logged with the exception.
        Logger.e(TAG, error, "internalError [" + time() + ", loadError]");
    }
}
