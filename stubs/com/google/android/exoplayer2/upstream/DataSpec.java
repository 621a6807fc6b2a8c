// Stand-in for ExoPlayer 2.5's DataSpec (exoplayer-core 2.5.x, which no registry serves): which bytes
// of which URI a DataSource is to read, and the cache key for them.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {

    /**
     * The library's DataSpec also carries a post body, an absolute stream position and flags.
     */
    public final Uri uri;
    public final long position;
    /** C.LENGTH_UNSET for "to the end". */
    public final long length;
    /** The key a cache stores the data under; null means the URI. */
    public final String key;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null);
    }

    public DataSpec(Uri uri, long position, long length, String key) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.key = key;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + ", " + key + "]";
    }
}
