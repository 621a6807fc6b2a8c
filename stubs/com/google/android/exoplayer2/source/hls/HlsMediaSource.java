// Stand-in for ExoPlayer 2.5's HlsMediaSource (exoplayer-hls 2.5.x, which no registry serves): reads
// the playlist (the first variant of a master playlist), takes the duration from the #EXTINF entries
// (a playlist without #EXT-X-ENDLIST is live), then loads the segments in order on a loading thread,
// reporting progress in ms of media. Loads and errors also go to the event listener.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;
    private volatile boolean released;
    private Thread loadThread;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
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
        }, "HlsMediaSource:Loader");
        loadThread.setDaemon(true);
        loadThread.start();
    }

    private void load(Handler playerHandler, final Listener listener) {
        try {
            Uri playlistUri = manifestUri;
            String playlist = new String(fetch(playlistUri), "UTF-8");
            // The library keeps every variant and switches between them by bandwidth; this stub
            // plays only the first variant listed.
            if (playlist.contains("#EXT-X-STREAM-INF")) {
                String variant = null;
                boolean next = false;
                for (String line : playlist.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        next = true;
                    } else if (next && !line.isEmpty() && !line.startsWith("#")) {
                        variant = line;
                        break;
                    }
                }
                if (variant == null) {
                    throw new IOException("Master playlist without variants: " + manifestUri);
                }
                playlistUri = resolve(manifestUri, variant);
                playlist = new String(fetch(playlistUri), "UTF-8");
            }
            final List<Uri> segments = new ArrayList<>();
            final List<Long> segmentMs = new ArrayList<>();
            long totalMs = 0;
            long pendingMs = 0;
            boolean ended = false;
            for (String line : playlist.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    pendingMs = (long) (Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value) * 1000);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    segments.add(resolve(playlistUri, line));
                    segmentMs.add(pendingMs);
                    totalMs += pendingMs;
                    pendingMs = 0;
                }
            }
            // A live playlist is read only once here, whereas the library reloads live media
            // playlists to pick up new segments.
            final Timeline timeline = new Timeline(totalMs, !ended);
            final long total = totalMs;
            post(playerHandler, new Runnable() {
                @Override
                public void run() {
                    listener.onSourceInfoRefreshed(timeline, null);
                    // This is a fixed placeholder format; the library takes its formats from the
                    // playlists and the segments.
                    listener.onFormatKnown(new Format("hls", "application/x-mpegURL", -1, 0, 0));
                }
            });
            // Segments are fetched back to back, their bytes are dropped, and nothing limits how
            // far ahead this runs. The library loads only as far ahead as the load control allows.
            long loadedMs = 0;
            for (int i = 0; i < segments.size() && !released; i++) {
                fetch(segments.get(i));
                loadedMs += segmentMs.get(i);
                final long soFar = loadedMs;
                post(playerHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadProgress(soFar, total);
                    }
                });
            }
            post(playerHandler, new Runnable() {
                @Override
                public void run() {
                    listener.onLoadCompleted();
                }
            });
        } catch (final IOException | NumberFormatException e) {
            // The first failed fetch ends loading here, whereas the library retries failed loads a
            // few times.
            if (!released) {
                final IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                post(playerHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadError(error);
                    }
                });
            }
        }
    }

    private static Uri resolve(Uri base, String reference) {
        try {
            return Uri.parse(new java.net.URI(base.toString()).resolve(reference).toString());
        } catch (java.net.URISyntaxException e) {
            return Uri.parse(reference);
        }
    }

    private byte[] fetch(final Uri uri) throws IOException {
        final DataSpec spec = new DataSpec(uri);
        final long start = SystemClock.elapsedRealtime();
        post(eventHandler, new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onLoadStarted(spec, start);
                }
            }
        });
        DataSource source = dataSourceFactory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            source.open(spec);
            byte[] buffer = new byte[16 * 1024];
            int n;
            while (!released && (n = source.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (final IOException e) {
            post(eventHandler, new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onLoadError(spec, e, released);
                    }
                }
            });
            throw e;
        } finally {
            source.close();
        }
        final long end = SystemClock.elapsedRealtime();
        final long bytes = out.size();
        post(eventHandler, new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onLoadCompleted(spec, end, end - start, bytes);
                }
            }
        });
        return out.toByteArray();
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
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }
}
