/*
 * Builds a Flowable that, on each subscription, performs one signed PUT upload of a local file to
 * a storage bucket and reports progress and the final object location. subscribe checks the file,
 * normalises the key, builds the URL with objectUrl, picks a Content-Type from the file extension,
 * signs a canonical string with sign, and runs the request synchronously on an io thread. Progress
 * flows from ProgressRequestBody's listener into the emitter. Nothing happens until something
 * subscribes, and every new subscription repeats the whole upload.
 */
package com.jalrorix.tools;

import android.text.TextUtils;
import android.util.Base64;

import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.commonlib.event.OssEvent;
import com.jalrorix.commonlib.model.OssToken;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.util.network.ProgressRequestBody;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file to object storage (Aliyun OSS, PutObject over its REST API) with the temporary
 * credentials of an OssToken: bucketName, objectKey, endpoint, AccessKeyId, AccessKeySecret and
 * SecurityToken, the request signed with the secret (OSS signature version 1).
 */
public class OssUploadUtil {

    /**
     * Hosts that need path-style URLs: a dotted IPv4 address, localhost, or a bracketed IPv6
     * literal. The whole host must match.
     */
    private static final Pattern IP_HOST = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}|localhost|\\[.*\\]");

    /**
     * Uploads token.uploadFile to token.objectKey, on an io thread: PROGRESS events while the bytes
     * go, then one RESULT with the object key and URL; a failed upload ends in an IOException.
     */
    public static Flowable<OssEvent> getOssObservable(AbsFoundationActivity activity, final OssToken token) {
        // BUFFER keeps every progress event queued when the subscriber is slower than the upload.
        return Flowable.create(new FlowableOnSubscribe<OssEvent>() {
            @Override
            public void subscribe(final FlowableEmitter<OssEvent> emitter) throws Exception {
                // A missing file or a directory ends the stream before any network work is done.
                if (token.uploadFile == null || !token.uploadFile.isFile()) {
                    emitter.onError(new IOException("No file to upload: " + token.uploadFile));
                    return;
                }
                // One leading slash is removed because the key is joined after a slash, both in
                // the URL and in the signed resource; "/a/b.png" becomes "a/b.png".
                String objectKey = token.objectKey.startsWith("/") ? token.objectKey.substring(1) : token.objectKey;
                String url = objectUrl(token.endpoint, token.bucketName, objectKey);
                String contentType = contentType(token.uploadFile.getName());
                // The Date must be in RFC 1123 form in GMT with English day and month names, hence
                // Locale.US and the GMT zone. A new formatter is made on each call, so no
                // SimpleDateFormat is shared between threads.
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                String date = format.format(new Date());
                // When present, the security token header is part of the signed text, written as
                // lower-case name:value followed by a newline.
                String ossHeaders = TextUtils.isEmpty(token.SecurityToken) ? "" : "x-oss-security-token:" + token.SecurityToken + "\n";
                // Canonical text: the verb, an empty Content-MD5, the Content-Type, the Date, the
                // extra headers, then /bucket/key with the key not encoded. For a PNG without a
                // token this is "PUT\n\nimage/png\n<date>\n/b/a.png". It must match the headers
                // actually sent, or the server rejects the signature.
                String toSign = "PUT\n\n" + contentType + "\n" + date + "\n" + ossHeaders + "/" + token.bucketName + "/" + objectKey;
                RequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse(contentType), token.uploadFile),
                        new ProgressRequestBody.Listener() {
                            @Override
                            public void onProgress(long current, long total) {
                                // Progress reported after the subscriber cancels is dropped.
                                if (!emitter.isCancelled()) {
                                    emitter.onNext(OssEvent.progress(current, total));
                                }
                            }
                        });
                // Date and Content-Type here are the same strings that went into the signed text.
                Request.Builder request = new Request.Builder().url(url).put(body)
                        .header("Date", date)
                        .header("Content-Type", contentType)
                        .header("Authorization", "OSS " + token.AccessKeyId + ":" + sign(token.AccessKeySecret, toSign));
                if (!TextUtils.isEmpty(token.SecurityToken)) {
                    request.header("x-oss-security-token", token.SecurityToken);
                }
                // A synchronous call on the subscribing thread; an IOException thrown here leaves
                // subscribe, and Flowable.create delivers it to the subscriber as onError.
                Response response = NetWorkHelper.getOkHttpClient().newCall(request.build()).execute();
                // The error body is read before close(); the finally closes the response on both
                // the success and the failure path.
                try {
                    if (!response.isSuccessful()) {
                        String reply = response.body() == null ? "" : response.body().string();
                        emitter.onError(new IOException("OSS upload failed: " + response.code() + " " + reply));
                        return;
                    }
                } finally {
                    response.close();
                }
                // Sent only after a successful, closed response; the size reported is the local
                // file's length.
                emitter.onNext(OssEvent.result(objectKey, url, token.uploadFile.length()));
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io());
    }

    /** https://bucket.endpoint/key, or endpoint/bucket/key for an endpoint given by IP address. */
    static String objectUrl(String endpoint, String bucket, String objectKey) throws IOException {
        // An endpoint without a scheme gets https. Trailing slashes are removed so the key is
        // never joined with a double slash.
        String base = endpoint.contains("://") ? endpoint : "https://" + endpoint;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // The authority runs from just after "://" to the next slash. The port is cut off unless
        // the authority is a bracketed IPv6 literal, whose colons belong to the address.
        int hostStart = base.indexOf("://") + 3;
        int hostEnd = base.indexOf('/', hostStart);
        String authority = hostEnd < 0 ? base.substring(hostStart) : base.substring(hostStart, hostEnd);
        String host = authority.contains(":") && !authority.startsWith("[") ? authority.substring(0, authority.indexOf(':')) : authority;
        StringBuilder key = new StringBuilder();
        // Each segment is encoded on its own so slashes stay as separators; URLEncoder writes a
        // space as +, which is replaced by %20 for use in a path. The -1 limit keeps empty
        // segments, so "a//b" stays "a//b".
        for (String part : objectKey.split("/", -1)) {
            if (key.length() > 0) {
                key.append('/');
            }
            key.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        }
        if (IP_HOST.matcher(host).matches()) {
            return base + "/" + bucket + "/" + key;
        }
        return base.substring(0, hostStart) + bucket + "." + base.substring(hostStart) + "/" + key;
    }

    /**
     * HMAC-SHA1 of the UTF-8 text under the UTF-8 secret, Base64-encoded without line breaks so it
     * fits in a single header value.
     */
    private static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Chosen from the lower-cased extension only; any other extension gets
     * application/octet-stream. The same value is both signed and sent.
     */
    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
