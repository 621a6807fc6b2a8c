// Stand-in for ExoPlayer 2.5's LeastRecentlyUsedCacheEvictor (exoplayer-core 2.5.x, which no registry
// serves): keeps the cache under maxBytes by dropping the files used longest ago.
package com.google.android.exoplayer2.upstream.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks one length per key, since the stub cache holds whole files; ExoPlayer's evictor orders
 * each cache span by its last access time.
 */
public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    private final long maxBytes;
    private final LinkedHashMap<String, Long> lengths = new LinkedHashMap<>(16, 0.75f, true);
    private long currentSize;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public synchronized void onCacheInitialized(Cache cache) {
        evict(cache, 0);
    }

    @Override
    public synchronized void onStartFile(Cache cache, String key, long length) {
        evict(cache, Math.max(length, 0));
    }

    @Override
    public synchronized void onSpanAdded(Cache cache, String key, long length) {
        Long old = lengths.put(key, length);
        currentSize += length - (old == null ? 0 : old);
        evict(cache, 0);
    }

    @Override
    public synchronized void onSpanRemoved(Cache cache, String key) {
        Long old = lengths.remove(key);
        if (old != null) {
            currentSize -= old;
        }
    }

    @Override
    public synchronized void onSpanTouched(Cache cache, String key) {
        lengths.get(key);
    }

    private void evict(Cache cache, long requiredSpace) {
        ArrayList<String> oldestFirst = new ArrayList<>();
        for (Map.Entry<String, Long> e : lengths.entrySet()) {
            oldestFirst.add(e.getKey());
        }
        for (String key : oldestFirst) {
            if (currentSize + requiredSpace <= maxBytes) {
                break;
            }
            cache.removeKey(key);
        }
    }
}
