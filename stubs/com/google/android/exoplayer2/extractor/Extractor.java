// Stand-in for ExoPlayer 2.5's Extractor (exoplayer-core 2.5.x, which no registry serves), reduced to
// what a player that decodes nothing needs from a container: its duration and the video format.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;

/**
 * ExoPlayer's Extractor instead sniffs, reads an ExtractorInput and can seek.
 */
public interface Extractor {

    /** Looks at the next bytes of the stream, in order. */
    void consume(byte[] data, int offset, int length);

    /** The duration found so far in microseconds, C.TIME_UNSET when none. */
    long getDurationUs();

    /** The format found so far, or null. */
    Format getFormat();
}
