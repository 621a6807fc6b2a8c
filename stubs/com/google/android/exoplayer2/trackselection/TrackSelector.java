// Stand-in for ExoPlayer 2.5's TrackSelector (exoplayer-core 2.5.x, which no registry serves): chooses
// what to play from the track groups a source exposes.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

    public abstract TrackSelectionArray selectTracks(TrackGroupArray trackGroups);
}
