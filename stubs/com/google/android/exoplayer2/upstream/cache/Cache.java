// Stand-in for ExoPlayer 2.5's Cache (exoplayer-core 2.5.x, which no registry serves), reduced to whole
// files: one complete file per key, written through a temporary file and committed at the end.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public interface Cache {

    /** The complete file cached for key, or null. */
    File getCachedFile(String key);

    /** A new temporary file to write the data of key into; length is the expected size or -1. */
    File startFile(String key, long length);

    /** Makes the written temporary file the cached file of key. */
    void commitFile(String key, File file);

    /** Drops the cached file of key. */
    void removeKey(String key);
}
