// Stand-in for ExoPlayer 2.5's AdaptiveMediaSourceEventListener (exoplayer-core 2.5.x, which no registry
// serves), reduced to the loads of playlists and segments.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public interface AdaptiveMediaSourceEventListener {

    /**
     * The library's callbacks also take the data type, track type, format and media times, and it
     * has separate cancel callbacks.
     */
    void onLoadStarted(DataSpec dataSpec, long elapsedRealtimeMs);

    void onLoadCompleted(DataSpec dataSpec, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

    void onLoadError(DataSpec dataSpec, IOException error, boolean wasCanceled);
}
