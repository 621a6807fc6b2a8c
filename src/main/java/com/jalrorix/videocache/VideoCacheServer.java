/*
 * Runs the proxy. The constructor binds a loopback socket on a free port and starts an accept loop
 * on a cached thread pool, where each connection gets its own thread. serve reads the request line
 * and a Range start, maps the decoded URL to its cache file through getCacheFile, and then either
 * streams that file or fetches the origin with the shared OkHttp client. The downloading set lets
 * only one connection per URL write the ".download" part, and the per-URL listeners hear progress
 * from both paths. shutdown ends the loop and interrupts pool threads.
 */
package com.jalrorix.videocache;

import android.net.Uri;
import android.text.TextUtils;

import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.network.NetWorkHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A local HTTP proxy that caches what players stream: {@link #getProxyUrl(String)} turns a media
 * URL into one on 127.0.0.1; the proxy fetches the URL (with the app's user agent), passes the
 * bytes on and, for a request from the start, writes them to "<cache file>.download", which
 * becomes the cache file when complete. A cached URL is served from the file (byte ranges too), and
 * getProxyUrl then answers the file's URI directly.
 */
public class VideoCacheServer {
    private static final String TAG = "VideoCacheServer";
    /**
     * Only the start of a range is read; "bytes=100-199" is served from 100 to the end.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File cacheDir;
    private final ServerSocket serverSocket;
    private final int port;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Concurrent set: add returns false for a second request of the same URL, which then streams
     * without caching.
     */
    private final Set<String> downloading = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Listener sets are copy-on-write, so they can be iterated by transfers while others register.
     */
    private final Map<String, Set<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final OkHttpClient client;
    /**
     * Volatile, so the accept thread sees shutdown.
     */
    private volatile boolean running = true;

    VideoCacheServer(File cacheDir) throws IOException {
        this.cacheDir = cacheDir;
        // The second exists() covers another thread creating the directory between the first check
        // and mkdirs.
        if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.exists()) {
            throw new IOException("Cannot create " + cacheDir);
        }
        client = NetWorkHelper.getOkHttpClient();
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        port = serverSocket.getLocalPort();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
    }

    /** The address players should load url from (the cached file's URI once it is complete). */
    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            // The cache file exists only when complete, so players then read it directly without
            // going through the proxy.
            return Uri.fromFile(file).toString();
        }
        try {
            // The whole URL becomes one encoded path segment; serve strips the leading slash and
            // decodes it back.
            return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where url is (or will be) cached; it exists only once the whole media is there. */
    public File getCacheFile(String url) {
        // Name is the MD5 of the full URL, plus the path's extension when the last dot comes after
        // the last slash and the extension has at most 4 characters. ".../a.mp4?x=1" adds ".mp4",
        // because the query is not part of the path; ".../d.v/file" adds nothing.
        String name = FileUtil.md5(url);
        String path = Uri.parse(url).getPath();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
                name += path.substring(dot).toLowerCase(Locale.US);
            }
        }
        return new File(cacheDir, name);
    }

    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        Set<CacheListener> set = listeners.get(url);
        // The set for a URL is created on first registration.
        if (set == null) {
            set = new CopyOnWriteArraySet<>();
            listeners.put(url, set);
        }
        set.add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        // Removed from every URL's set; emptied sets stay in the map.
        for (Set<CacheListener> set : listeners.values()) {
            set.remove(listener);
        }
    }

    /** Stops the proxy; running transfers end. */
    public void shutdown() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logger.w(TAG, "close: " + e);
        }
        // Closing the socket makes accept throw, and running is already false, so the loop ends
        // quietly. shutdownNow interrupts the serving threads.
        executor.shutdownNow();
    }

    boolean isDownloading(File file) {
        for (String url : downloading) {
            if (getCacheFile(url).getName().equals(file.getName())
                    || (getCacheFile(url).getName() + ".download").equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                // Accept failures after shutdown are expected and not logged.
                if (running) {
                    Logger.e(TAG, e, "accept");
                }
            } catch (RuntimeException e) {
                // Executor shut down.
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            long offset = 0;
            String line;
            // Headers end at the first blank line. Only Range is used, and if it appears more than
            // once the last value wins.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    Matcher m = RANGE.matcher(line.substring(colon + 1).trim());
                    if (m.find()) {
                        offset = Long.parseLong(m.group(1));
                    }
                }
            }
            // Expects "GET /<encoded url> HTTP/1.1"; the path needs the slash plus at least one
            // character.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2 || parts[1].length() < 2) {
                writeStatus(socket.getOutputStream(), "400 Bad Request", 0);
                return;
            }
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            File file = getCacheFile(url);
            OutputStream out = socket.getOutputStream();
            if (file.exists()) {
                serveFile(out, file, offset, url);
            } else {
                serveOrigin(out, url, offset, file);
            }
        } catch (IOException e) {
            // Players drop connections when they seek or stop.
            Logger.d(TAG, "proxy connection: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    private void serveFile(OutputStream out, File file, long offset, String url) throws IOException {
        long length = file.length();
        // Offset is clamped to the file length, so a start past the end gives an empty body.
        offset = Math.min(offset, length);
        StringBuilder head = new StringBuilder();
        head.append(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        head.append("Content-Type: ").append(mimeType(url)).append("\r\n");
        head.append("Content-Length: ").append(length - offset).append("\r\n");
        if (offset > 0) {
            // For a 1000-byte file at offset 400: Content-Length 600 and "Content-Range: bytes
            // 400-999/1000".
            head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1).append('/').append(length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        // The whole media is on disk, so listeners get 100 before any bytes are sent.
        notifyListeners(file, url, 100);
        // Closed in finally even when the player hangs up during writing.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(offset);
            byte[] buffer = new byte[32 * 1024];
            int n;
            while ((n = raf.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            raf.close();
        }
    }

    private void serveOrigin(OutputStream out, String url, long offset, File file) throws IOException {
        Request.Builder request;
        try {
            // url() throws for malformed or non-HTTP(S) text; the player gets 400.
            request = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            writeStatus(out, "400 Bad Request", 0);
            return;
        }
        if (offset > 0) {
            // The player's start offset is passed on to the origin.
            request.header("Range", "bytes=" + offset + "-");
        }
        // Blocks this pool thread; an IOException goes to serve's catch.
        Response response = client.newCall(request.build()).execute();
        boolean cacheIt = false;
        try {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // The origin's failing status is passed on with an empty body.
                writeStatus(out, response.code() + " " + response.message(), 0);
                return;
            }
            // -1 when the origin gives no length.
            long length = body.contentLength();
            // Caches only a whole response (200, from offset 0). downloading.add comes last so a
            // request that is not cached never marks the URL, and only the first of concurrent
            // requests writes the file.
            cacheIt = offset == 0 && response.code() == 200 && downloading.add(url);
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(response.code()).append(' ').append(response.message()).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            String type = response.header("Content-Type");
            // The origin's Content-Type is preferred; the extension-based guess is used only when
            // it is missing.
            head.append("Content-Type: ").append(TextUtils.isEmpty(type) ? mimeType(url) : type).append("\r\n");
            if (length >= 0) {
                head.append("Content-Length: ").append(length).append("\r\n");
            }
            String contentRange = response.header("Content-Range");
            if (contentRange != null) {
                // Forwarded so a 206 from the origin keeps its range.
                head.append("Content-Range: ").append(contentRange).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
            if (cacheIt && length >= 0) {
                // Only the caching connection reports the length, and only when it is known.
                for (CacheListener listener : listenersOf(url)) {
                    listener.onContentLength(length);
                }
            }
            File part = new File(file.getPath() + ".download");
            // FileOutputStream truncates any leftover part file from an earlier attempt.
            OutputStream cacheOut = cacheIt ? new FileOutputStream(part) : null;
            long copied = 0;
            int lastPercent = -1;
            boolean complete = false;
            try {
                InputStream in = body.byteStream();
                byte[] buffer = new byte[32 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cacheOut != null) {
                        cacheOut.write(buffer, 0, n);
                    }
                    copied += n;
                    if (cacheOut != null && length > 0) {
                        // For 1500000 of 3000000 bytes copied, percent is 50. Listeners hear only
                        // when the whole number changes, so 101 notifications at most.
                        int percent = (int) (copied * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            notifyListeners(part, url, percent);
                        }
                    }
                    out.write(buffer, 0, n);
                }
                out.flush();
                // Complete when the stream ends with exactly length bytes, or when length is
                // unknown; a short stream leaves complete false.
                complete = length < 0 || copied == length;
            } finally {
                if (cacheOut != null) {
                    cacheOut.close();
                    // The rename makes the cache file appear only once it is whole, which
                    // getProxyUrl and serve rely on. An incomplete copy or a failed rename deletes
                    // the part.
                    if (complete && part.renameTo(file)) {
                        notifyListeners(file, url, 100);
                    } else {
                        part.delete();
                    }
                }
            }
        } finally {
            // Whatever ends this request (a player that hangs up, a cache file that cannot be
            // written), the URL is no longer being downloaded.
            if (cacheIt) {
                // In the outer finally, so even an exception before the copy starts removes the
                // mark and lets a later request cache the URL.
                downloading.remove(url);
            }
            response.close();
        }
    }

    private Set<CacheListener> listenersOf(String url) {
        Set<CacheListener> set = listeners.get(url);
        // An empty set lets callers loop without a null check; it is not stored in the map.
        return set != null ? set : new HashSet<CacheListener>();
    }

    private void notifyListeners(File file, String url, int percent) {
        for (CacheListener listener : listenersOf(url)) {
            listener.onCacheAvailable(file, url, percent);
        }
    }

    /**
     * With length 0 the player receives the status line and headers only.
     */
    private static void writeStatus(OutputStream out, String status, long length) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n")
                .getBytes("ISO-8859-1"));
        out.flush();
    }

    /**
     * Guessed from the path's extension alone; anything not listed is served as video/mp4.
     */
    private static String mimeType(String url) {
        String path = Uri.parse(url).getPath();
        String lower = path == null ? "" : path.toLowerCase(Locale.US);
        if (lower.endsWith(".m3u8")) {
            return "application/x-mpegURL";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".webm")) {
            return "video/webm";
        }
        return "video/mp4";
    }
}
