/*
 * Subclass whose constructor is package-private, so only this package can start a proxy.
 */
package com.jalrorix.videocache;

import java.io.File;
import java.io.IOException;

/**
 * The caching proxy as the live-class players use it; see {@link VideoCacheServer}.
 */
public class VideoCacheProxy extends VideoCacheServer {

    VideoCacheProxy(File cacheDir) throws IOException {
        super(cacheDir);
    }
}
