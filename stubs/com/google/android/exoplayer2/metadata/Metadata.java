// Stand-in for ExoPlayer 2.5's Metadata (exoplayer-core 2.5.x, which no registry serves): the entries of
// one piece of timed metadata, as text.
package com.google.android.exoplayer2.metadata;

public final class Metadata {

    private final String[] entries;

    public Metadata(String... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    /**
     * ExoPlayer returns a Metadata.Entry here, not a String.
     */
    public String get(int index) {
        return entries[index];
    }
}
