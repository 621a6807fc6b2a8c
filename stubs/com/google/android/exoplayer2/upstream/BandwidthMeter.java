// Stand-in for ExoPlayer 2.5's BandwidthMeter (exoplayer-core 2.5.x, which no registry serves).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    interface EventListener {
        /**
         * A sample of the transfers just ended: elapsedMs since the sample began, bytes moved, and
         * the new estimate in bits per second.
         */
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    /** Bits per second, or -1 with no estimate yet. */
    long getBitrateEstimate();
}
