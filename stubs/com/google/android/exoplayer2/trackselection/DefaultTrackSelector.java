// Stand-in for ExoPlayer 2.5's DefaultTrackSelector (exoplayer-core 2.5.x, which no registry serves):
// one selection per group, made by the given factory; the last selection is kept for logging.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector extends TrackSelector {

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private TrackSelectionArray currentSelections;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    @Override
    public TrackSelectionArray selectTracks(TrackGroupArray trackGroups) {
        TrackSelection[] selections = new TrackSelection[trackGroups.length];
        // The library picks at most one group per renderer; this stub makes a selection for every
        // group.
        for (int i = 0; i < trackGroups.length; i++) {
            selections[i] = adaptiveTrackSelectionFactory.createTrackSelection(trackGroups.getFormat(i));
        }
        currentSelections = new TrackSelectionArray(selections);
        return currentSelections;
    }

    /** The selections of the last selectTracks, or null. */
    public TrackSelectionArray getCurrentSelections() {
        return currentSelections;
    }
}
