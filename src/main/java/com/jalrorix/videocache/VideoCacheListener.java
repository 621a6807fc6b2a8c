package com.jalrorix.videocache;

/**
 * The cache listener of the review player; the same calls as {@link CacheListener}.
 */
public interface VideoCacheListener extends CacheListener {
}
