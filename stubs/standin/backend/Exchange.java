/*
 * Stand-in backend (see BackendServer): one request as the handlers see it: path groups, query, JSON body,
 * the session named by the "sessionid" cookie, and the builders of absolute URLs back to this server.
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

final class Exchange {
    final BackendServer server;
    final Store store;
    final RecordedRequest request;
    final HttpUrl url;
    final Matcher path;
    final byte[] bytes;
    final Store.Session session;

    Exchange(BackendServer server, RecordedRequest request, Matcher path) {
        this.server = server;
        this.store = server.store;
        this.request = request;
        this.url = request.getRequestUrl();
        this.path = path;
        this.bytes = request.getBody().readByteArray();
        this.session = store.sessions.get(cookie("sessionid"));
    }

    String cookie(String name) {
        String header = request.getHeader("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    /** Thrown by need/check: the handler ends with {"retcode":"FAIL","description":message}. */
    static final class Reject extends RuntimeException {
        Reject(String message) {
            super(message, null, false, false);
        }
    }

    static <T> T need(T value, String message) {
        check(value != null, message);
        return value;
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new Reject(message);
        }
    }

    Store.User user() {
        return session == null || session.userId == null ? null : store.users.get(session.userId);
    }

    String query(String name) {
        String v = url.queryParameter(name);
        return v == null ? "" : v.trim();
    }

    long id(int group) {
        return Long.parseLong(path.group(group));
    }

    String body() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    JsonObject json() {
        String body = body().trim();
        return body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
    }

    /** A string member of a JSON object, "" when missing or null; numbers come as their text. */
    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    String web(String path) {
        return server.url() + path;
    }

    String api(String path) {
        return server.url() + "/btob/api/" + path;
    }

    String img(String name) {
        return web("/app/img/" + name + ".png");
    }
}
