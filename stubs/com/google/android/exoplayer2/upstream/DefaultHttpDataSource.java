// Stand-in for ExoPlayer 2.5's DefaultHttpDataSource (exoplayer-core 2.5.x, which no registry serves):
// reads http(s) URIs with HttpURLConnection, a user agent, timeouts, byte ranges and (optionally)
// redirects between http and https.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements DataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;
    private static final int MAX_REDIRECTS = 20;

    /** A reply other than 2xx. */
    public static final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode + " for " + dataSpec.uri);
            this.responseCode = responseCode;
        }
    }

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream inputStream;
    private Uri uri;
    private boolean opened;

    public DefaultHttpDataSource(String userAgent, TransferListener<? super DataSource> listener,
                                 int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        URL url = new URL(dataSpec.uri.toString());
        int redirects = 0;
        while (true) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += (dataSpec.position + dataSpec.length - 1);
                }
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            // After MAX_REDIRECTS hops, a further 3xx falls through to
            // InvalidResponseCodeException here, whereas ExoPlayer's source throws
            // NoRouteToHostException once its redirect limit is passed.
            if (code >= 300 && code < 400 && redirects++ < MAX_REDIRECTS) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Redirect without Location for " + url);
                }
                URL next = new URL(url, location);
                if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                    throw new IOException("Disallowed cross-protocol redirect " + url + " -> " + next);
                }
                url = next;
                uri = Uri.parse(next.toString());
                continue;
            }
            if (code < 200 || code > 299) {
                connection.disconnect();
                connection = null;
                throw new InvalidResponseCodeException(code, dataSpec);
            }
            // Only HttpURLConnection.getContentLength() is used here, which gives -1 for bodies
            // above Integer.MAX_VALUE; ExoPlayer's source parses the Content-Length and
            // Content-Range headers as long values.
            long length = connection.getContentLength();
            if (code == 200 && dataSpec.position > 0) {
                // The server ignored the range: skip to the position.
                inputStream = connection.getInputStream();
                long skipped = 0;
                while (skipped < dataSpec.position) {
                    long n = inputStream.skip(dataSpec.position - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                // ExoPlayer's source returns dataSpec.length whenever it is set; here the content
                // length, less the bytes skipped, is returned even for a bounded request.
                length = length < 0 ? C.LENGTH_UNSET : length - skipped;
            } else {
                inputStream = connection.getInputStream();
                length = length < 0 ? C.LENGTH_UNSET : length;
            }
            opened = true;
            if (listener != null) {
                listener.onTransferStart(this, dataSpec);
            }
            return length;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // This read does not stop at dataSpec.length, unlike ExoPlayer's source, which counts the
        // bytes left and reports the end of input once the requested length is read.
        int n = inputStream.read(buffer, offset, readLength);
        if (n > 0 && listener != null) {
            listener.onBytesTransferred(this, n);
        }
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }
}
