/*
 * Caches host-to-address answers from InetAddress for one minute. Lookups asked for on the main
 * thread go to a single background thread. cache holds the last successful answer per host with
 * the time it was stored, and resolving marks hosts that already have a queued lookup, so a burst
 * of main-thread calls queues only one. A failed lookup leaves the older entry in place, so an
 * expired answer keeps being served until a lookup succeeds.
 */
package com.jalrorix.util.network;

import android.os.Looper;
import android.text.TextUtils;

import com.jalrorix.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Host name → IP addresses, resolved with the system resolver (InetAddress) and kept for
 * {@link #TTL_MS}. Lookups never block the main thread: there the cached answer is returned at
 * once and a missing or old one is resolved in the background for the next call.
 */
public class HttpDns {

    private static final String TAG = "HttpDns";
    /**
     * 60000 ms; an entry exactly this old already counts as expired.
     */
    public static final long TTL_MS = 60 * 1000L;

    private static volatile HttpDns instance;

    /**
     * Only successful, non-empty answers are stored, each as an unmodifiable list.
     */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();
    /**
     * Keys only; the value is a marker whose presence means a background lookup is queued or
     * running.
     */
    private final Map<String, Boolean> resolving = new ConcurrentHashMap<>();
    /**
     * One thread, so background lookups run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static class Entry {
        final List<String> ips;
        final long time;

        Entry(List<String> ips, long time) {
            this.ips = ips;
            this.time = time;
        }
    }

    private HttpDns() {
    }

    /**
     * Double-checked locking on a volatile field creates exactly one instance.
     */
    public static HttpDns getInstance() {
        if (instance == null) {
            synchronized (HttpDns.class) {
                if (instance == null) {
                    instance = new HttpDns();
                }
            }
        }
        return instance;
    }

    /**
     * The addresses of host, or null when none is known yet (never an empty list). On the main
     * thread this is the cached answer, also an expired one, while a fresh one is looked up in
     * the background; on other threads a missing or expired answer is looked up first.
     */
    public List<String> getIpsByHostAsync(final String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        Entry entry = cache.get(host);
        boolean fresh = entry != null && System.currentTimeMillis() - entry.time < TTL_MS;
        if (fresh) {
            return entry.ips;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // put returns the previous value, so only the caller that adds the marker submits a
            // lookup; concurrent callers see TRUE and skip.
            if (resolving.put(host, Boolean.TRUE) == null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            resolve(host);
                        } finally {
                            // Cleared in finally, so the host can be queued again even if resolve
                            // throws.
                            resolving.remove(host);
                        }
                    }
                });
            }
            // Returns without waiting: the expired entry if there is one, null on the very first
            // call for a host.
            return entry == null ? null : entry.ips;
        }
        // Off the main thread the lookup runs synchronously; if it fails, any expired entry is
        // returned rather than nothing.
        List<String> ips = resolve(host);
        return ips != null ? ips : entry == null ? null : entry.ips;
    }

    private List<String> resolve(String host) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            List<String> ips = new ArrayList<>();
            for (InetAddress address : addresses) {
                String ip = address.getHostAddress();
                // Duplicates are removed while the resolver's order is kept.
                if (ip != null && !ips.contains(ip)) {
                    ips.add(ip);
                }
            }
            // An empty answer is not cached, so callers never get an empty list.
            if (ips.isEmpty()) {
                return null;
            }
            List<String> result = Collections.unmodifiableList(ips);
            cache.put(host, new Entry(result, System.currentTimeMillis()));
            return result;
        } catch (UnknownHostException | SecurityException e) {
            Logger.w(TAG, "resolve " + host + ": " + e);
            return null;
        }
    }
}
