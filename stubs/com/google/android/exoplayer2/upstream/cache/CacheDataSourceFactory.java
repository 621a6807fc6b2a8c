// Stand-in for ExoPlayer 2.5's CacheDataSourceFactory (exoplayer-core 2.5.x, which no registry serves).
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;

public final class CacheDataSourceFactory implements DataSource.Factory {

    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final int flags;
    private final long maxCacheFileSize;

    public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory, int flags, long maxCacheFileSize) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.flags = flags;
        this.maxCacheFileSize = maxCacheFileSize;
    }

    @Override
    public CacheDataSource createDataSource() {
        // Only the upstream source goes in, while ExoPlayer's factory also gives the cache source
        // a file reader and a cache sink.
        return new CacheDataSource(cache, upstreamFactory.createDataSource(), flags, maxCacheFileSize);
    }
}
