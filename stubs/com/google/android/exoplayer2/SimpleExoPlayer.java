// Stand-in for ExoPlayer 2.5's SimpleExoPlayer (exoplayer-core 2.5.x, which no registry serves). It
// decodes and draws nothing (nothing can under Robolectric) but keeps the player's state machine: a
// prepared source loads in the background; the player is BUFFERING until the data ahead of the
// position is loaded (one second, or all of it), READY then, and ENDED when a playing clock reaches
// the duration; a load error is reported as a TYPE_SOURCE ExoPlaybackException and leaves it IDLE.
// The position is a clock on SystemClock.elapsedRealtime() that runs while READY and playWhenReady.
// All listener calls happen on the thread (looper) the player was made on.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {

    /** What a view showing the video needs to hear: its size and when the first frame is there. */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    /** How much has to be loaded ahead of the position to leave BUFFERING. */
    private static final long BUFFER_AHEAD_MS = 1000;
    private static final long TICK_MS = 100;

    private final Handler handler;
    private final TrackSelector trackSelector;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private AudioRendererEventListener audioDebugListener;
    private VideoRendererEventListener videoDebugListener;
    private VideoListener videoListener;
    private MetadataRenderer.Output metadataOutput;

    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean loadCompleted;
    private long loaded;
    private long loadTotal = C.LENGTH_UNSET;
    private long durationMs = C.TIME_UNSET;
    private Format format;
    private long positionMs;
    private long clockStartRealtimeMs = -1;
    private Surface surface;
    private boolean firstFrameRendered;
    private DecoderCounters videoCounters;
    private DecoderCounters audioCounters;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateState();
            if (playbackState == STATE_BUFFERING || playbackState == STATE_READY) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    SimpleExoPlayer(Looper looper, TrackSelector trackSelector) {
        this.handler = new Handler(looper);
        this.trackSelector = trackSelector;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /** Receives the media's metadata; the stand-in passes the container format id once it is known. */
    public void setMetadataOutput(MetadataRenderer.Output output) {
        metadataOutput = output;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        maybeRenderFirstFrame();
    }

    public void clearVideoSurface() {
        surface = null;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        syncPosition();
        this.playWhenReady = playWhenReady;
        startClockIfPlaying();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        syncPosition();
        long target = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) {
            target = Math.min(target, durationMs);
        }
        this.positionMs = target;
        startClockIfPlaying();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (playbackState == STATE_ENDED && target < durationMs) {
            setState(STATE_BUFFERING);
            scheduleTick();
        }
        updateState();
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        releaseSource();
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState || durationMs == C.TIME_UNSET) {
            durationMs = C.TIME_UNSET;
            format = null;
        }
        clockStartRealtimeMs = -1;
        loaded = 0;
        loadTotal = C.LENGTH_UNSET;
        loadCompleted = false;
        firstFrameRendered = false;
        this.mediaSource = mediaSource;
        enableRenderers();
        setLoading(true);
        setState(STATE_BUFFERING);
        mediaSource.prepareSource(handler, new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(Timeline timeline, Object manifest) {
                durationMs = timeline.getWindowDurationMs();
                for (EventListener listener : listeners) {
                    listener.onTimelineChanged(timeline, manifest);
                }
                updateState();
            }

            @Override
            public void onFormatKnown(Format format) {
                SimpleExoPlayer.this.format = format;
                TrackGroupArray groups = new TrackGroupArray(format);
                TrackSelectionArray selections = trackSelector.selectTracks(groups);
                for (EventListener listener : listeners) {
                    listener.onTracksChanged(groups, selections);
                }
                if (videoDebugListener != null) {
                    // The stub always reports the fixed decoder name "standin" with an
                    // initialization time of 0, where ExoPlayer passes the real codec's name and
                    // how long it took to set up.
                    videoDebugListener.onVideoDecoderInitialized("standin", SystemClock.elapsedRealtime(), 0);
                    videoDebugListener.onVideoInputFormatChanged(format);
                }
                if (audioDebugListener != null) {
                    // The audio debug listener gets only the input format here; ExoPlayer also
                    // reports the audio session id and the audio decoder's initialization.
                    audioDebugListener.onAudioInputFormatChanged(format);
                }
                if (metadataOutput != null && format.id != null) {
                    metadataOutput.onMetadata(new Metadata(format.id));
                }
                maybeRenderFirstFrame();
            }

            @Override
            public void onLoadProgress(long soFar, long total) {
                loaded = soFar;
                loadTotal = total;
                updateState();
            }

            @Override
            public void onLoadCompleted() {
                loadCompleted = true;
                setLoading(false);
                updateState();
            }

            @Override
            public void onLoadError(IOException error) {
                syncPosition();
                releaseSource();
                ExoPlaybackException e = ExoPlaybackException.createForSource(error);
                for (EventListener listener : listeners) {
                    listener.onPlayerError(e);
                }
                setState(STATE_IDLE);
            }
        });
        scheduleTick();
    }

    @Override
    public void stop() {
        syncPosition();
        releaseSource();
        disableRenderers();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        syncPosition();
        releaseSource();
        disableRenderers();
        handler.removeCallbacksAndMessages(null);
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (clockStartRealtimeMs >= 0) {
            position += SystemClock.elapsedRealtime() - clockStartRealtimeMs;
        }
        if (durationMs != C.TIME_UNSET && position > durationMs) {
            position = durationMs;
        }
        return position;
    }

    private long getBufferedPosition() {
        if (durationMs == C.TIME_UNSET) {
            return loadCompleted ? getCurrentPosition() : 0;
        }
        if (loadCompleted) {
            return durationMs;
        }
        if (loadTotal <= 0) {
            return 0;
        }
        return durationMs * loaded / loadTotal;
    }

    @Override
    public int getBufferedPercentage() {
        // With the duration unknown or zero, this stub falls back to the ratio of bytes loaded (or
        // 100 once loading completes), whereas ExoPlayer gives 0 for an unknown duration and 100
        // for a zero one.
        if (durationMs == C.TIME_UNSET || durationMs == 0) {
            if (loadCompleted) {
                return 100;
            }
            return loadTotal > 0 ? (int) (loaded * 100 / loadTotal) : 0;
        }
        return (int) Math.max(0, Math.min(100, getBufferedPosition() * 100 / durationMs));
    }

    private void updateState() {
        if (mediaSource == null || (playbackState != STATE_BUFFERING && playbackState != STATE_READY)) {
            return;
        }
        long position = getCurrentPosition();
        if (playbackState == STATE_READY && durationMs != C.TIME_UNSET && position >= durationMs) {
            syncPosition();
            positionMs = durationMs;
            setState(STATE_ENDED);
            return;
        }
        boolean enough = loadCompleted || (durationMs != C.TIME_UNSET
                && getBufferedPosition() >= Math.min(durationMs, position + BUFFER_AHEAD_MS));
        if (playbackState == STATE_BUFFERING && enough) {
            setState(STATE_READY);
            startClockIfPlaying();
            maybeRenderFirstFrame();
        } else if (playbackState == STATE_READY && !enough) {
            syncPosition();
            setState(STATE_BUFFERING);
        }
    }

    private void maybeRenderFirstFrame() {
        if (firstFrameRendered || surface == null || playbackState != STATE_READY) {
            return;
        }
        firstFrameRendered = true;
        if (format != null && format.width > 0 && format.height > 0) {
            if (videoListener != null) {
                // Rotation 0 and pixel ratio 1 are fixed in this stub; ExoPlayer passes the
                // rotation and pixel aspect ratio that the decoded video actually has.
                videoListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
            }
            if (videoDebugListener != null) {
                videoDebugListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
            }
        }
        if (videoListener != null) {
            videoListener.onRenderedFirstFrame();
        }
        if (videoDebugListener != null) {
            videoDebugListener.onRenderedFirstFrame(surface);
        }
    }

    /** Folds the running clock into positionMs and stops it. */
    private void syncPosition() {
        positionMs = getCurrentPosition();
        clockStartRealtimeMs = -1;
    }

    private void startClockIfPlaying() {
        syncPosition();
        if (playWhenReady && playbackState == STATE_READY) {
            clockStartRealtimeMs = SystemClock.elapsedRealtime();
        }
    }

    private void setState(int state) {
        if (playbackState == state) {
            return;
        }
        if (state != STATE_READY) {
            syncPosition();
        }
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void setLoading(boolean isLoading) {
        if (loading == isLoading) {
            return;
        }
        loading = isLoading;
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(isLoading);
        }
    }

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void releaseSource() {
        if (mediaSource != null) {
            mediaSource.releaseSource();
            mediaSource = null;
        }
        handler.removeCallbacks(tick);
        setLoading(false);
    }

    private void enableRenderers() {
        if (videoCounters == null) {
            videoCounters = new DecoderCounters();
            // decoderInitCount goes up as soon as renderers are enabled, before any format is
            // known; ExoPlayer counts it only when a decoder is actually created.
            videoCounters.decoderInitCount++;
            if (videoDebugListener != null) {
                videoDebugListener.onVideoEnabled(videoCounters);
            }
        }
        if (audioCounters == null) {
            audioCounters = new DecoderCounters();
            audioCounters.decoderInitCount++;
            if (audioDebugListener != null) {
                audioDebugListener.onAudioEnabled(audioCounters);
            }
        }
    }

    private void disableRenderers() {
        if (videoCounters != null) {
            videoCounters.decoderReleaseCount++;
            if (videoDebugListener != null) {
                videoDebugListener.onVideoDisabled(videoCounters);
            }
            videoCounters = null;
        }
        if (audioCounters != null) {
            audioCounters.decoderReleaseCount++;
            if (audioDebugListener != null) {
                audioDebugListener.onAudioDisabled(audioCounters);
            }
            audioCounters = null;
        }
    }
}
