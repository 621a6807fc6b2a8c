// Stand-in for ExoPlayer 2.5's SimpleCache (exoplayer-core 2.5.x, which no registry serves): a cache
// directory with one file per key (named from the key), told to an evictor.
package com.google.android.exoplayer2.upstream.cache;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class SimpleCache implements Cache {

    private static final String SUFFIX = ".v1.exo";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final File cacheDir;
    private final CacheEvictor evictor;
    private final Map<String, File> files = new HashMap<>();
    private int tempCount;

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        // Throws when the directory cannot be made, while ExoPlayer's SimpleCache only calls
        // mkdirs during initialization.
        if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.exists()) {
            throw new IllegalStateException("Cannot create cache directory " + cacheDir);
        }
        File[] existing = cacheDir.listFiles();
        if (existing != null) {
            for (File file : existing) {
                String name = file.getName();
                if (name.endsWith(SUFFIX)) {
                    // The key is read back from the file name, so no index file is kept, while
                    // ExoPlayer's SimpleCache keeps a key index and names span files by id and
                    // position.
                    String key = new String(Base64.decode(name.substring(0, name.length() - SUFFIX.length()),
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), UTF8);
                    files.put(key, file);
                    evictor.onSpanAdded(this, key, file.length());
                } else if (name.endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
        evictor.onCacheInitialized(this);
    }

    private File fileFor(String key) {
        return new File(cacheDir, Base64.encodeToString(key.getBytes(UTF8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + SUFFIX);
    }

    @Override
    public synchronized File getCachedFile(String key) {
        File file = files.get(key);
        if (file != null && file.exists()) {
            evictor.onSpanTouched(this, key);
            return file;
        }
        return null;
    }

    @Override
    public synchronized File startFile(String key, long length) {
        evictor.onStartFile(this, key, length);
        try {
            return File.createTempFile("span" + (tempCount++), ".tmp", cacheDir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create a file in " + cacheDir, e);
        }
    }

    @Override
    public synchronized void commitFile(String key, File file) {
        File target = fileFor(key);
        if (target.exists()) {
            target.delete();
        }
        if (!file.renameTo(target)) {
            file.delete();
            return;
        }
        files.put(key, target);
        evictor.onSpanAdded(this, key, target.length());
    }

    @Override
    public synchronized void removeKey(String key) {
        File file = files.remove(key);
        if (file != null) {
            file.delete();
            evictor.onSpanRemoved(this, key);
        }
    }
}
