// Stand-in for ExoPlayer 2.5's CacheDataSource (exoplayer-core 2.5.x, which no registry serves): reads
// a key's cached file when there is one; otherwise reads upstream and, when the whole resource is
// read from its start, keeps it in the cache.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class CacheDataSource implements DataSource {

    /**
     * flags: 1 (block on cache: the stand-in writes a key from one source at a time anyway) and
     * FLAG_IGNORE_CACHE_ON_ERROR: on a cache error read upstream only.
     */
    private static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    private final Cache cache;
    private final DataSource upstream;
    private final int flags;
    private final long maxCacheFileSize;
    private RandomAccessFile cachedFile;
    private File writeFile;
    private OutputStream writeStream;
    private String key;
    private long expected;
    private long written;
    private Uri uri;

    public CacheDataSource(Cache cache, DataSource upstream, int flags, long maxCacheFileSize) {
        this.cache = cache;
        this.upstream = upstream;
        this.flags = flags;
        this.maxCacheFileSize = maxCacheFileSize;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        key = dataSpec.key != null ? dataSpec.key : dataSpec.uri.toString();
        File file = cache.getCachedFile(key);
        if (file != null) {
            cachedFile = new RandomAccessFile(file, "r");
            cachedFile.seek(dataSpec.position);
            long left = file.length() - dataSpec.position;
            return dataSpec.length == C.LENGTH_UNSET ? left : Math.min(left, dataSpec.length);
        }
        long length = upstream.open(dataSpec);
        expected = length;
        written = 0;
        boolean wholeResource = dataSpec.position == 0 && dataSpec.length == C.LENGTH_UNSET;
        // A resource larger than maxCacheFileSize, or one opened at an offset or for a bounded
        // length, is not cached at all here; ExoPlayer's CacheDataSource caches such ranges too
        // and splits data into files of at most maxCacheFileSize bytes.
        if (wholeResource && (length == C.LENGTH_UNSET || length <= maxCacheFileSize)) {
            try {
                writeFile = cache.startFile(key, length);
                writeStream = new FileOutputStream(writeFile);
            } catch (RuntimeException | IOException e) {
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
                abandonWrite();
            }
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (cachedFile != null) {
            // A cache hit reads on to the end of the file without stopping at dataSpec.length,
            // unlike ExoPlayer's CacheDataSource, which stops at the requested length.
            return cachedFile.read(buffer, offset, readLength);
        }
        int n = upstream.read(buffer, offset, readLength);
        if (writeStream != null) {
            if (n > 0) {
                writeStream.write(buffer, offset, n);
                written += n;
                if (written > maxCacheFileSize) {
                    abandonWrite();
                }
            } else if (n < 0 && (expected == C.LENGTH_UNSET || written == expected)) {
                writeStream.close();
                writeStream = null;
                cache.commitFile(key, writeFile);
                writeFile = null;
            }
        }
        return n;
    }

    private void abandonWrite() {
        if (writeStream != null) {
            try {
                writeStream.close();
            } catch (IOException ignored) {
                // The partial file is deleted below.
            }
            writeStream = null;
        }
        if (writeFile != null) {
            writeFile.delete();
            writeFile = null;
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (cachedFile != null) {
            try {
                cachedFile.close();
            } finally {
                cachedFile = null;
            }
            return;
        }
        // A transfer closed before its end leaves nothing in the cache.
        abandonWrite();
        upstream.close();
    }
}
