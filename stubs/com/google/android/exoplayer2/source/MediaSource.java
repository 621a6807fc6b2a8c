// Stand-in for ExoPlayer 2.5's MediaSource (exoplayer-core 2.5.x, which no registry serves). The
// stand-in's sources load their media in one pass on a thread of their own and tell the player, on the
// player's thread, the timeline, the format, how much is loaded and how loading ended.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {

    /**
     * The library's Listener has only onSourceInfoRefreshed; the other four callbacks belong to
     * this stub alone.
     */
    interface Listener {
        void onSourceInfoRefreshed(Timeline timeline, Object manifest);

        void onFormatKnown(Format format);

        /** loaded of total, in one unit (bytes, or ms of media); total is C.LENGTH_UNSET when not known. */
        void onLoadProgress(long loaded, long total);

        void onLoadCompleted();

        void onLoadError(IOException error);
    }

    /** Starts loading; the listener is called through playerHandler. */
    void prepareSource(Handler playerHandler, Listener listener);

    /** Stops loading; no listener call follows. */
    void releaseSource();
}
