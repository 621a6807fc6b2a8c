/*
 * Wraps another request body and reports upload progress. writeTo places a counting sink between
 * the delegate and OkHttp's sink; each chunk that passes through adds to a running total, which
 * goes to the listener with the body's full length.
 */
package com.jalrorix.util.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and reports the bytes written so far to a {@link Listener}.
 */
public class ProgressRequestBody extends RequestBody {

    public interface Listener {
        void onProgress(long current, long total);
    }

    private final RequestBody delegate;
    private final Listener listener;

    public ProgressRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // May be -1 when the delegate's length is unknown; the listener then receives -1 as total.
        final long total = contentLength();
        CountingSink countingSink = new CountingSink(sink, total);
        // The delegate writes into this buffer. The flush at the end pushes the last buffered
        // bytes through the counting sink; without it they would neither be sent nor counted.
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        bufferedSink.flush();
    }

    /**
     * A new instance per writeTo, so the count restarts at 0 if the body is written again, for
     * example on a retry.
     */
    private final class CountingSink extends ForwardingSink {
        private final long total;
        private long written;

        CountingSink(Sink delegate, long total) {
            super(delegate);
            this.total = total;
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // Counted after the delegate write returns, so reported bytes have been handed to the
            // underlying sink.
            written += byteCount;
            if (listener != null) {
                listener.onProgress(written, total);
            }
        }
    }
}
