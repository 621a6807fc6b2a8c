/*
 * Keeps one VideoCacheProxy for the whole process in static fields guarded by the class lock.
 * getProxy creates it lazily over a directory named by DIR, under the external cache or under the
 * internal cache when there is no external one. release and releaseProxy shut it down so the next
 * getProxy builds a fresh one. cleanVideoCacheDir empties that directory but spares files the live
 * proxy reports as downloading.
 */
package com.jalrorix.videocache;

import android.content.Context;

import com.jalrorix.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * The app's one caching proxy (created on first use, in the cache directory "video-cache").
 */
public class VideoCacheUtils {
    private static final String TAG = "VideoCacheUtils";
    private static final String DIR = "video-cache";

    private static VideoCacheProxy proxy;
    /**
     * Resolved once and kept after release, so a restarted proxy reuses the same directory.
     */
    private static File cacheDir;

    /** The running proxy, started when there is none; null when it cannot start. */
    public static synchronized VideoCacheProxy getProxy(Context context) {
        if (proxy == null) {
            try {
                // On failure proxy stays null, so every later call tries to start it again.
                proxy = new VideoCacheProxy(getCacheDir(context));
            } catch (IOException e) {
                Logger.e(TAG, e, "cannot start the video cache proxy");
                return null;
            }
        }
        return proxy;
    }

    static synchronized File getCacheDir(Context context) {
        if (cacheDir == null) {
            File base = context.getExternalCacheDir();
            if (base == null) {
                base = context.getCacheDir();
            }
            cacheDir = new File(base, DIR);
        }
        return cacheDir;
    }

    /** The cache directory once a proxy was asked for, else null. */
    static synchronized File knownCacheDir() {
        return cacheDir;
    }

    /** Stops the proxy; the next getProxy starts a new one. */
    public static synchronized void release() {
        if (proxy != null) {
            proxy.shutdown();
            proxy = null;
        }
    }

    /** Same as release(): after a playback error the proxy is started afresh. */
    public static void releaseProxy() {
        release();
    }

    /** Deletes the cached videos, except those being downloaded now. */
    public static synchronized void cleanVideoCacheDir(Context context) {
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // With no proxy running nothing can be downloading, so every entry is deleted.
            if (proxy == null || !proxy.isDownloading(file)) {
                file.delete();
            }
        }
    }
}
