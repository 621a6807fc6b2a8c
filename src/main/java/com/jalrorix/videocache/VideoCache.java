/*
 * Clears the video cache: under the VideoCacheUtils.class lock it releases the proxy and reads its
 * cache directory, then deletes the directory's files outside the lock.
 */
package com.jalrorix.videocache;

import java.io.File;

/**
 * Clearing of the video cache, e.g. when a class video keeps failing.
 */
public class VideoCache {

    /**
     * Stops the caching proxy (running transfers end) and deletes what it had cached, complete and
     * partial. Does nothing before the first proxy was started.
     */
    public static void clearCache() {
        File dir;
        synchronized (VideoCacheUtils.class) {
            VideoCacheUtils.release();
            dir = VideoCacheUtils.knownCacheDir();
        }
        // listFiles gives null for a missing directory; that returns like a null directory.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only direct entries are deleted; delete results are not checked.
            file.delete();
        }
    }
}
