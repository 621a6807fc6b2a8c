// Stand-in for ExoPlayer 2.5's ExoPlayerFactory (exoplayer-core 2.5.x, which no registry serves).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory, TrackSelector trackSelector) {
        return new SimpleExoPlayer(renderersFactory.getLooper(), trackSelector);
    }
}
