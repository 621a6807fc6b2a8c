// Stand-in for ExoPlayer 2.5's CacheEvictor (exoplayer-core 2.5.x, which no registry serves): decides
// which cached files go when space is needed.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {

    void onCacheInitialized(Cache cache);

    /** A file of about length bytes (-1: unknown) is about to be written for key. */
    void onStartFile(Cache cache, String key, long length);

    void onSpanAdded(Cache cache, String key, long length);

    void onSpanRemoved(Cache cache, String key);

    void onSpanTouched(Cache cache, String key);
}
