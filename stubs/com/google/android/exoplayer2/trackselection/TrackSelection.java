// Stand-in for ExoPlayer 2.5's TrackSelection (exoplayer-core 2.5.x, which no registry serves): the
// format chosen from a track group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {

    interface Factory {
        /**
         * The library's factory takes a TrackGroup and track indices, not a Format.
         */
        TrackSelection createTrackSelection(Format format);
    }

    Format getSelectedFormat();
}
