// Stand-in for ExoPlayer 2.5's ExoPlaybackException (com.google.android.exoplayer:exoplayer-core 2.5.x,
// which no registry serves): the error a player reports, with the kind of failure in type (the stand-in
// fails only in loading, TYPE_SOURCE).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    /** Loading the media failed (network, missing file, unreadable data). */
    public static final int TYPE_SOURCE = 0;

    /**
     * Only TYPE_SOURCE exists in this stub; ExoPlayer also defines TYPE_RENDERER and
     * TYPE_UNEXPECTED.
     */
    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }
}
