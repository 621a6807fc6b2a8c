/*
 * Stand-in for the app's outside backend, the teacher platform server (base_url, "https://www.jalrorix.com" in
 * the app): the teacher API under /btob/api/, the login helpers under /auth/ (captcha user key, SMS code, image
 * captcha, scan-login tokens, upload) and the web pages under /app/. It runs on 127.0.0.1 on a free port on top
 * of OkHttp's MockWebServer with a routing Dispatcher, and answers from in-memory state (Store), so what one
 * request creates, changes or removes shows in later replies. Tests and the start write url() into the app's
 * "base_url" preference. A second listener answers the same routes over TLS (tlsAddress(), the app's "env" setting,
 * which its https links name), with a certificate for 127.0.0.1 made once per JVM and kept in a PKCS12 file that is
 * also the JVM's trust store, so clients made after the first BackendServer accept it.
 */
package standin.backend;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class BackendServer {
    private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());

    /** One request handler; it may also return a websocket upgrade (MockResponse.withWebSocketUpgrade). */
    interface Handler {
        MockResponse handle(Exchange ex) throws Exception;
    }

    private static final class Route {
        final Set<String> methods;
        final Pattern pattern;
        final Handler handler;

        Route(Set<String> methods, Pattern pattern, Handler handler) {
            this.methods = methods;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    final Store store = new Store();
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer tls = new MockWebServer();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final LiveClass liveClass;

    public BackendServer() {
        System.setProperty("java.awt.headless", "true");
        MWS_LOG.setLevel(Level.WARNING);
        Auth.register(this);
        TeacherApi.register(this);
        WebPages.register(this);
        liveClass = new LiveClass(this);
        LiveClassHttp.register(this, liveClass);
        MediaApi.register(this);
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return BackendServer.this.dispatch(request);
            }
        };
        server.setDispatcher(dispatcher);
        tls.setDispatcher(dispatcher);
        tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate()).build().sslSocketFactory(), false);
    }

    /**
     * The TLS listener's certificate, from the JVM's trust store file, made and set on first use: once per JVM, as
     * each Robolectric sandbox has its own copy of this class while the trust store is the JVM's.
     */
    private static HeldCertificate certificate() {
        char[] password = "standin".toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            String path = System.getProperty("standin.backend.keystore");
            if (path == null) {
                HeldCertificate held = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
                keys.load(null, password);
                keys.setKeyEntry("standin", held.keyPair().getPrivate(), password, new Certificate[]{held.certificate()});
                File file = File.createTempFile("standin-backend", ".p12");
                file.deleteOnExit();
                try (OutputStream out = new FileOutputStream(file)) {
                    keys.store(out, password);
                }
                path = file.getPath();
                System.setProperty("javax.net.ssl.trustStore", path);
                System.setProperty("javax.net.ssl.trustStorePassword", "standin");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("standin.backend.keystore", path);
            }
            try (InputStream in = new FileInputStream(path)) {
                keys.load(in, password);
            }
            X509Certificate cert = (X509Certificate) keys.getCertificate("standin");
            return new HeldCertificate(new KeyPair(cert.getPublicKey(), (PrivateKey) keys.getKey("standin", password)), cert);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            tls.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:<port>", no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** "127.0.0.1:<port>" of the TLS listener. */
    public String tlsAddress() {
        return "127.0.0.1:" + tls.getPort();
    }

    public void shutdown() {
        liveClass.shutdown();
        try {
            tls.shutdown();
            server.shutdown();
        } catch (IOException e) {
            // The port is closed by now; a worker still answering a late image or page request
            // ends with its connection.
        }
    }

    /** The live class (its websocket, schedule and test controls). */
    public LiveClass liveClass() {
        return liveClass;
    }

    /** The SMS code last "sent" to the phone, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.lastSms.get(phone);
        }
    }

    /** Registers a one-time scan-login token for the action (e.g. "web_login"); the QR text is action|token. */
    public String issueScanToken(String action) {
        synchronized (store) {
            String token = Store.token(20);
            store.scanTokens.put(token, action);
            return token;
        }
    }

    /** The text of the image captcha drawn last for a request without a session cookie. */
    public String lastImageCaptcha() {
        synchronized (store) {
            return store.cookielessImgCode;
        }
    }

    /** Adds a route; methods is a comma list ("GET,POST"), regex must match the whole path (no query). */
    void route(String methods, String regex, Handler handler) {
        routes.add(new Route(new HashSet<>(Arrays.asList(methods.split(","))), Pattern.compile(regex), handler));
    }

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.methods.contains(request.getMethod())) {
                continue;
            }
            synchronized (store) {
                Exchange ex = new Exchange(this, request, m);
                if (path.startsWith("/btob/api/") && !path.matches("/btob/api/login/?") && ex.user() == null) {
                    return Out.fail("未登录");
                }
                try {
                    return route.handler.handle(ex);
                } catch (Exchange.Reject e) {
                    return Out.fail(e.getMessage());
                } catch (JsonParseException | IllegalStateException | NumberFormatException
                        | UnsupportedOperationException | java.time.DateTimeException e) {
                    return Out.fail("请求参数错误：" + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    return Out.fail("服务器错误").setResponseCode(500);
                }
            }
        }
        if (pathKnown) {
            return Out.fail("不支持的请求方式 " + request.getMethod()).setResponseCode(405);
        }
        return Out.fail("接口不存在：" + path).setResponseCode(404);
    }
}
