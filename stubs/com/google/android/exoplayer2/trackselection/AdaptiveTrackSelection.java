// Stand-in for ExoPlayer 2.5's AdaptiveTrackSelection (exoplayer-core 2.5.x, which no registry
// serves). A stand-in group has a single format, so the selection is that format; the bandwidth
// estimate at selection time is kept with it.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;

        public Factory(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public AdaptiveTrackSelection createTrackSelection(Format format) {
            // The meter is read once, here. The library's selection keeps the meter and re-reads
            // it as playback goes on, switching formats as the estimate changes.
            return new AdaptiveTrackSelection(format, bandwidthMeter.getBitrateEstimate());
        }
    }

    private final Format format;
    private final long bitrateEstimate;

    AdaptiveTrackSelection(Format format, long bitrateEstimate) {
        this.format = format;
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public Format getSelectedFormat() {
        return format;
    }

    /** The bandwidth estimate (bits/s, -1 none) when this selection was made. */
    public long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
