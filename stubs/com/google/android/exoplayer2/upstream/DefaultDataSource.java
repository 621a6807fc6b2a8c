// Stand-in for ExoPlayer 2.5's DefaultDataSource (exoplayer-core 2.5.x, which no registry serves):
// file paths and file:// URIs from the file system, file:///android_asset/ and asset:/// from the
// app's assets, content:// through the content resolver, everything else through the base source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {

    private static final String ASSET_PREFIX = "/android_asset/";

    private final Context context;
    private final TransferListener<? super DataSource> listener;
    private final DataSource baseDataSource;
    private DataSource httpSource;
    private InputStream localStream;
    private Uri uri;
    private boolean localOpened;

    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener, DataSource baseDataSource) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String scheme = uri.getScheme();
        String path = uri.getPath();
        long available;
        if ("asset".equals(scheme) || ("file".equals(scheme) && path != null && path.startsWith(ASSET_PREFIX))) {
            String asset = "asset".equals(scheme) ? path.substring(1) : path.substring(ASSET_PREFIX.length());
            localStream = context.getAssets().open(asset);
            // The library reports the bytes left in an asset where it can, rather than an unknown
            // length.
            available = C.LENGTH_UNSET;
        } else if (scheme == null || "file".equals(scheme)) {
            FileInputStream in = new FileInputStream(path);
            available = in.getChannel().size();
            localStream = in;
        } else if ("content".equals(scheme)) {
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd == null) {
                throw new IOException("Cannot open " + uri);
            }
            localStream = fd.createInputStream();
            available = fd.getLength() < 0 ? C.LENGTH_UNSET : fd.getLength();
        } else {
            httpSource = baseDataSource;
            return httpSource.open(dataSpec);
        }
        // For local sources dataSpec.length is ignored, and a skip that falls short just stops.
        // The library reads only the requested length and throws EOFException when the position
        // lies past the end.
        long skipped = 0;
        while (skipped < dataSpec.position) {
            long n = localStream.skip(dataSpec.position - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        localOpened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return available == C.LENGTH_UNSET ? C.LENGTH_UNSET : available - skipped;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (httpSource != null) {
            return httpSource.read(buffer, offset, readLength);
        }
        int n = localStream.read(buffer, offset, readLength);
        if (n > 0 && listener != null) {
            listener.onBytesTransferred(this, n);
        }
        return n;
    }

    @Override
    public Uri getUri() {
        return httpSource != null ? httpSource.getUri() : uri;
    }

    @Override
    public void close() throws IOException {
        if (httpSource != null) {
            try {
                httpSource.close();
            } finally {
                httpSource = null;
            }
            return;
        }
        try {
            if (localStream != null) {
                localStream.close();
            }
        } finally {
            localStream = null;
            if (localOpened) {
                localOpened = false;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }
}
