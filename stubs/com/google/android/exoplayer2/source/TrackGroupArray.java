// Stand-in for ExoPlayer 2.5's TrackGroupArray (exoplayer-core 2.5.x, which no registry serves),
// reduced to one format per group.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroupArray {

    public final int length;
    private final Format[] formats;

    public TrackGroupArray(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    /**
     * The library's get returns a whole TrackGroup; it has no getFormat.
     */
    public Format getFormat(int index) {
        return formats[index];
    }
}
