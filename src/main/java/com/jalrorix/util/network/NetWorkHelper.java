/*
 * Builds the app's user agent once, from NetworkUtil's default plus UA_MARK, and OkHttp clients
 * that send it. getOkHttpBuilder gives a fresh builder per call with fixed timeouts and an
 * interceptor that adds the user agent. It can also route DNS through HttpDns, falling back to the
 * system resolver when HttpDns has no answer. getOkHttpClient lazily builds one shared client from
 * such a builder, without HttpDns and with connection retries.
 */
package com.jalrorix.util.network;

import android.text.TextUtils;

import com.jalrorix.util.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's HTTP setup outside Retrofit: its user agent and OkHttp clients that send it.
 */
public class NetWorkHelper {

    /** Added to the system user agent so servers can tell the app. */
    public static final String UA_MARK = " JalrorixApp";

    /**
     * Double-checked locking on volatile fields; each is created once on first use.
     */
    private static volatile NetWorkHelper instance;
    private static volatile OkHttpClient sharedClient;

    private final String ua;

    private NetWorkHelper() {
        // Computed once when the instance is first made, so getUa and every client share the same
        // string.
        ua = NetworkUtil.getDefaultUserAgent(null) + UA_MARK;
    }

    public static NetWorkHelper getInstance() {
        if (instance == null) {
            synchronized (NetWorkHelper.class) {
                if (instance == null) {
                    instance = new NetWorkHelper();
                }
            }
        }
        return instance;
    }

    /** The user agent of the app's downloads and media requests. */
    public String getUa() {
        return ua;
    }

    /**
     * A builder for a client that sends the app's user agent, with 30 s timeouts. useHttpDns
     * resolves host names through HttpDns (its cached answers first, the system's otherwise);
     * retryOnFailure lets OkHttp retry a failed connection silently.
     */
    public OkHttpClient.Builder getOkHttpBuilder(boolean useHttpDns, boolean retryOnFailure) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(retryOnFailure)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // A User-Agent already set by the caller is kept; only requests without
                        // one get the app's.
                        if (request.header("User-Agent") == null) {
                            // header replaces rather than adds, so the request ends up with
                            // exactly one User-Agent.
                            request = request.newBuilder().header("User-Agent", ua).build();
                        }
                        return chain.proceed(request);
                    }
                });
        if (useHttpDns) {
            builder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    // On the main thread this may return an expired answer or null without
                    // blocking; null falls through to the system resolver.
                    List<String> ips = HttpDns.getInstance().getIpsByHostAsync(hostname);
                    if (ips == null || ips.isEmpty()) {
                        return Dns.SYSTEM.lookup(hostname);
                    }
                    List<InetAddress> addresses = new ArrayList<>();
                    for (String ip : ips) {
                        if (!TextUtils.isEmpty(ip)) {
                            // Each entry is an IP literal from HttpDns, so getByName only parses
                            // it.
                            addresses.add(InetAddress.getByName(ip));
                        }
                    }
                    // If every entry was empty, the system resolver is used, so OkHttp never gets
                    // an empty list.
                    return addresses.isEmpty() ? Dns.SYSTEM.lookup(hostname) : addresses;
                }
            });
        }
        return builder;
    }

    /** One shared client (user agent, 30 s timeouts, retries on connection failure). */
    public static OkHttpClient getOkHttpClient() {
        if (sharedClient == null) {
            synchronized (NetWorkHelper.class) {
                if (sharedClient == null) {
                    // Built only once and reused by every caller, such as VideoCacheServer, so
                    // they share its connection pool.
                    sharedClient = getInstance().getOkHttpBuilder(false, true).build();
                }
            }
        }
        return sharedClient;
    }
}
