// Stand-in for ExoPlayer 2.5's MetadataRenderer (exoplayer-core 2.5.x, which no registry serves): only
// its Output interface, the receiver of metadata that a player passes on.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {

    private MetadataRenderer() {
    }

    public interface Output {
        void onMetadata(Metadata metadata);
    }
}
