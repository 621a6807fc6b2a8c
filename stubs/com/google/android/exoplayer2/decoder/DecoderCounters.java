// Stand-in for ExoPlayer 2.5's DecoderCounters (exoplayer-core 2.5.x, which no registry serves): the
// counters a renderer keeps while enabled. The stand-in decodes nothing, so it counts enables only.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {

    /**
     * ExoPlayer also counts input, rendered, skipped and dropped buffers.
     */
    public int decoderInitCount;
    public int decoderReleaseCount;
}
