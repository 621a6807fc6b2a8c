package com.jalrorix.videocache;

import java.io.File;

/**
 * Told how far the proxy has cached a URL. Calls come on the proxy's threads.
 */
public interface CacheListener {

    /** percentsAvailable (0..100) of url is in cacheFile (the final file, or its ".download" part). */
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);

    /** The length of url as the server gave it, once per download. */
    void onContentLength(long contentLength);
}
