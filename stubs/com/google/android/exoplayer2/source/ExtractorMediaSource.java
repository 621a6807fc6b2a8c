// Stand-in for ExoPlayer 2.5's ExtractorMediaSource (exoplayer-core 2.5.x, which no registry serves): a
// progressive media file (mp4 …). It reads the whole file through the data source on a loading thread,
// passes the bytes to the extractors for the duration and format, and reports progress, the end of
// loading and load errors (the errors also to the EventListener through eventHandler).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private static final int PROGRESS_INTERVAL_MS = 100;

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private volatile boolean released;
    private Thread loadThread;
    private DataSource dataSource;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(final Handler playerHandler, final Listener listener) {
        released = false;
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                load(playerHandler, listener);
            }
        }, "ExtractorMediaSource:Loader");
        loadThread.setDaemon(true);
        loadThread.start();
    }

    /**
     * The library sniffs the extractors and uses only the first that recognises the stream, and it
     * loads only as far ahead as the load control allows. This stub feeds every chunk to every
     * extractor and reads the file to its end in one pass.
     */
    private void load(Handler playerHandler, final Listener listener) {
        Extractor[] extractors = extractorsFactory.createExtractors();
        DataSource source = dataSourceFactory.createDataSource();
        synchronized (this) {
            dataSource = source;
        }
        long loaded = 0;
        long lastReportMs = 0;
        long durationUs = C.TIME_UNSET;
        boolean formatTold = false;
        try {
            final long total = source.open(new DataSpec(uri));
            byte[] buffer = new byte[64 * 1024];
            int n;
            while (!released && (n = source.read(buffer, 0, buffer.length)) != -1) {
                loaded += n;
                for (Extractor extractor : extractors) {
                    extractor.consume(buffer, 0, n);
                    if (durationUs == C.TIME_UNSET && extractor.getDurationUs() != C.TIME_UNSET) {
                        durationUs = extractor.getDurationUs();
                        final Timeline timeline = new Timeline(durationUs / 1000, false);
                        post(playerHandler, new Runnable() {
                            @Override
                            public void run() {
                                listener.onSourceInfoRefreshed(timeline, null);
                            }
                        });
                    }
                    if (!formatTold && extractor.getFormat() != null && durationUs != C.TIME_UNSET) {
                        formatTold = true;
                        final Format format = extractor.getFormat();
                        post(playerHandler, new Runnable() {
                            @Override
                            public void run() {
                                listener.onFormatKnown(format);
                            }
                        });
                    }
                }
                long now = SystemClock.elapsedRealtime();
                if (now - lastReportMs >= PROGRESS_INTERVAL_MS || loaded == total) {
                    lastReportMs = now;
                    final long soFar = loaded;
                    post(playerHandler, new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadProgress(soFar, total);
                        }
                    });
                }
            }
            final long all = loaded;
            final boolean noDuration = durationUs == C.TIME_UNSET;
            post(playerHandler, new Runnable() {
                @Override
                public void run() {
                    if (noDuration) {
                        listener.onSourceInfoRefreshed(new Timeline(C.TIME_UNSET, false), null);
                    }
                    listener.onLoadProgress(all, all);
                    listener.onLoadCompleted();
                }
            });
        } catch (final IOException e) {
            // The library retries a failed load a few times before it reports an error. This stub
            // reports the first IOException at once and stops loading.
            if (!released) {
                post(eventHandler, new Runnable() {
                    @Override
                    public void run() {
                        if (eventListener != null) {
                            eventListener.onLoadError(e);
                        }
                    }
                });
                post(playerHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadError(e);
                    }
                });
            }
        } finally {
            try {
                source.close();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
    }

    private void post(Handler handler, final Runnable runnable) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    runnable.run();
                }
            }
        });
    }

    @Override
    public void releaseSource() {
        released = true;
        synchronized (this) {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (IOException | RuntimeException ignored) {
                    // The loading thread ends on its next read.
                }
            }
        }
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }
}
