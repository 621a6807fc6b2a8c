/*
 * Stand-in backend (see BackendServer): the platform's media side: course videos (an MP4 file whose movie
 * header says 60 s at 640x360, byte ranges served; an HLS playlist of six 10 s segments), the web pages of the
 * app's web container (the message centre's tabs, a course video page, the in-video quiz page) and the object
 * storage (OSS) the app uploads to: temporary upload credentials, signed PUTs (OSS signature version 1,
 * checked) and GETs of the stored objects.
 */
package standin.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static standin.backend.Out.esc;
import static standin.backend.Out.html;

final class MediaApi {
    private MediaApi() {
    }

    /** The course videos there are: /app/video/1.mp4 … /app/video/3.mp4 (and .m3u8). */
    static final int VIDEO_COUNT = 3;
    static final int VIDEO_SECONDS = 60;
    static final String BUCKET = "jalrorix-upload";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static void register(BackendServer s) {
        // Per server: access key id -> secret of the credentials handed out, and the stored objects.
        Map<String, String> secrets = new ConcurrentHashMap<>();
        Map<String, byte[]> objects = new ConcurrentHashMap<>();
        s.route("GET", "/app/video/(\\d+)\\.mp4", MediaApi::mp4);
        s.route("GET", "/app/video/(\\d+)\\.m3u8", MediaApi::playlist);
        s.route("GET", "/app/video/(\\d+)/seg(\\d+)\\.ts", MediaApi::segment);
        s.route("GET", "/app/msg/(notice|homework)/?", MediaApi::messages);
        s.route("GET", "/app/course/video/(\\d+)/?", MediaApi::coursePage);
        s.route("GET", "/app/interrupt/(\\d+)/?", MediaApi::interruptPage);
        BackendServer.Handler token = ex -> ossToken(ex, secrets);
        s.route("GET", "/app/oss/token/?", token);
        s.route("GET", "/vschool/get_oss_utoken/?", token);
        s.route("PUT", "/oss/([\\w-]+)/(.+)", ex -> ossPut(ex, secrets, objects));
        s.route("GET", "/oss/([\\w-]+)/(.+)", ex -> {
            byte[] data = objects.get(ex.path.group(1) + "/" + URLDecoder.decode(ex.path.group(2), "UTF-8"));
            return data == null ? ossError(404, "NoSuchKey") : Out.bytes("application/octet-stream", data);
        });
    }

    // ---- videos ----

    /** The MP4 of video id: ftyp, moov (mvhd: 60 s; one video track 640x360), then mdat filler. */
    static byte[] mp4Bytes(long id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(24);
        d.writeBytes("ftyp");
        d.writeBytes("isom");
        d.writeInt(0x200);
        d.writeBytes("isom");
        d.writeBytes("mp41");
        int mvhd = 108;
        int tkhd = 92;
        int trak = 8 + tkhd;
        d.writeInt(8 + mvhd + trak);
        d.writeBytes("moov");
        d.writeInt(mvhd);
        d.writeBytes("mvhd");
        d.writeInt(0);                      // version 0, flags
        d.writeInt(0);                      // creation time
        d.writeInt(0);                      // modification time
        d.writeInt(1000);                   // timescale
        d.writeInt(VIDEO_SECONDS * 1000);   // duration
        d.writeInt(0x00010000);             // rate
        d.writeShort(0x0100);               // volume
        d.write(new byte[10]);
        writeMatrix(d);
        d.write(new byte[24]);
        d.writeInt(2);                      // next track id
        d.writeInt(trak);
        d.writeBytes("trak");
        d.writeInt(tkhd);
        d.writeBytes("tkhd");
        d.writeInt(3);                      // version 0, enabled | in movie
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(1);                      // track id
        d.writeInt(0);
        d.writeInt(VIDEO_SECONDS * 1000);
        d.write(new byte[8]);
        d.writeShort(0);                    // layer
        d.writeShort(0);                    // alternate group
        d.writeShort(0);                    // volume (video)
        d.writeShort(0);
        writeMatrix(d);
        d.writeInt(640 << 16);
        d.writeInt(360 << 16);
        int payload = 256 * 1024;
        d.writeInt(8 + payload);
        d.writeBytes("mdat");
        byte[] chunk = new byte[1024];
        for (int i = 0; i < payload / chunk.length; i++) {
            for (int j = 0; j < chunk.length; j++) {
                chunk[j] = (byte) (id * 31 + i * 7 + j);
            }
            d.write(chunk);
        }
        d.flush();
        return out.toByteArray();
    }

    private static void writeMatrix(DataOutputStream d) throws IOException {
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : matrix) {
            d.writeInt(v);
        }
    }

    static MockResponse mp4(Exchange ex) throws IOException {
        long id = ex.id(1);
        if (id < 1 || id > VIDEO_COUNT) {
            return html("视频不存在", "").setResponseCode(404);
        }
        return ranged(ex, "video/mp4", mp4Bytes(id));
    }

    /** The whole body, or the requested byte range (206). */
    private static MockResponse ranged(Exchange ex, String type, byte[] data) {
        String range = ex.request.getHeader("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            int start = Integer.parseInt(m.group(1));
            int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            if (start >= data.length) {
                return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + data.length);
            }
            return new MockResponse().setResponseCode(206).setHeader("Content-Type", type)
                    .setHeader("Accept-Ranges", "bytes")
                    .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length)
                    .setBody(new Buffer().write(data, start, end - start + 1));
        }
        return Out.bytes(type, data).setHeader("Accept-Ranges", "bytes");
    }

    static MockResponse playlist(Exchange ex) {
        long id = ex.id(1);
        if (id < 1 || id > VIDEO_COUNT) {
            return html("视频不存在", "").setResponseCode(404);
        }
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < VIDEO_SECONDS / 10; i++) {
            b.append("#EXTINF:10.0,\n").append(id).append("/seg").append(i).append(".ts\n");
        }
        b.append("#EXT-X-ENDLIST\n");
        return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(b.toString());
    }

    static MockResponse segment(Exchange ex) {
        long id = ex.id(1);
        long seg = ex.id(2);
        if (id < 1 || id > VIDEO_COUNT || seg < 0 || seg >= VIDEO_SECONDS / 10) {
            return html("分片不存在", "").setResponseCode(404);
        }
        byte[] data = new byte[32 * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 188 == 0 ? 0x47 : id + seg + i);
        }
        return Out.bytes("video/mp2t", data);
    }

    // ---- pages of the web container ----

    private static final String BRIDGE = "<script>function post(c){if(window.jalrorix){jalrorix.postMessage(JSON.stringify(c));}}</script>";

    /** A tab of the message centre; on load it tells the app both tabs' unread counts. */
    static MockResponse messages(Exchange ex) {
        String tab = ex.path.group(1);
        String[] notices = {"本周五晚的课程调整到19:30开始", "新学期排课已开放，请尽快提交申请", "请为班级确认助教"};
        String[] homework = {"《自然拼读》第3课作业已提交 12 份", "《口语启蒙》第1课作业待批改"};
        String[] items = "notice".equals(tab) ? notices : homework;
        StringBuilder b = new StringBuilder(BRIDGE).append("<ul>");
        for (String item : items) {
            b.append("<li>").append(esc(item)).append("</li>");
        }
        b.append("</ul><button onclick=\"post({command:'set_tab_read',value_dict:{").append(tab)
                .append(":0}})\">全部已读</button> <button onclick=\"post({command:'close_view',view_name:'")
                .append(tab).append("'})\">关闭</button><script>window.onload=function(){post({command:'set_tab_read',"
                + "value_dict:{notice:").append(notices.length).append(",homework:").append(homework.length)
                .append("}});};function onViewState(s){document.title=s;}</script>");
        return html("notice".equals(tab) ? "通知" : "作业", b.toString());
    }

    /** A course video page: its button asks the app to play the video with a quiz at 2 s and 30 s. */
    static MockResponse coursePage(Exchange ex) {
        long id = ex.id(1);
        String command = "{command:'video_play',video_uri:'" + ex.web("/app/video/" + id + ".mp4") + "',title:'第" + id
                + "课',auto_play:true,duration:" + VIDEO_SECONDS + ",notify_url:'" + ex.web("/app/course/video/" + id)
                + "',interrupt:{web_url:'" + ex.web("/app/interrupt/" + id) + "',data:[{data_id:1,interrupt_time:2000},"
                + "{data_id:2,interrupt_time:30000}]}}";
        return html("第" + id + "课 视频", BRIDGE + "<p>视频时长 " + VIDEO_SECONDS + " 秒，观看中有两道小题。</p>"
                + "<button onclick=\"post(" + command + ")\">播放视频</button>"
                + "<script>function onVideoResult(r){document.getElementById('r').innerText='完成度 '+r.result_complete;}</script>"
                + "<p id=\"r\"></p>");
    }

    /** The in-video quiz: showInterrupt(dataId, w, h) shows question dataId; answering closes it. */
    static MockResponse interruptPage(Exchange ex) {
        return html("视频小题", BRIDGE + "<div id=\"q\"></div><button onclick=\"post({command:'hide_interrupt'})\">提交</button>"
                + "<script>var qs={1:'Apple 是什么意思？',2:'Banana 是什么颜色？'};"
                + "window.showInterrupt=function(id,w,h){document.getElementById('q').innerText=qs[id]||('第'+id+'题');"
                + "post({command:'set_title',title:'第'+id+'题'});};window.hideInterrupt=function(){};</script>");
    }

    // ---- object storage ----

    /** Temporary credentials for uploading under uploads/<user id>/ (objectKey given: under it). */
    static MockResponse ossToken(Exchange ex, Map<String, String> secrets) {
        Store.User u = ex.user();
        if (u == null) {
            return Out.json(Out.obj("errcode", 1002, "description", "请先登录"));
        }
        String id = "STS." + Store.token(16);
        String secret = Store.token(30);
        // Unlike STS credentials on Alibaba Cloud OSS, these never expire and are never removed,
        // so a key stays valid for as long as this server runs. The SecurityToken handed out here
        // is never checked against the key later: a PUT only has to sign whatever token header it
        // sends.
        secrets.put(id, secret);
        String key = ex.query("objectKey");
        return Out.json(Out.obj("errcode", 0, "description", "", "AccessKeyId", id, "AccessKeySecret", secret,
                "SecurityToken", Store.token(40), "Expiration", "2099-01-01T00:00:00Z", "bucketName", BUCKET,
                "objectKey", key.isEmpty() ? "uploads/" + u.id : key, "endpoint", ex.web("/oss")));
    }

    static MockResponse ossPut(Exchange ex, Map<String, String> secrets, Map<String, byte[]> objects) throws Exception {
        String bucket = ex.path.group(1);
        String key = URLDecoder.decode(ex.path.group(2), "UTF-8");
        String auth = ex.request.getHeader("Authorization");
        Matcher m = Pattern.compile("OSS ([^:]+):(.+)").matcher(auth == null ? "" : auth);
        if (!BUCKET.equals(bucket)) {
            return ossError(404, "NoSuchBucket");
        }
        if (!m.matches() || !secrets.containsKey(m.group(1))) {
            return ossError(403, "InvalidAccessKeyId");
        }
        String token = ex.request.getHeader("x-oss-security-token");
        String type = ex.request.getHeader("Content-Type");
        // Real OSS V1 signing puts every x-oss- header, lowercased and sorted, into the string to
        // sign, plus any subresources on the resource; here only x-oss-security-token is added. So
        // a PUT that also signs another x-oss- header (an object ACL, say) is refused here but
        // would be accepted by OSS. OSS also rejects a Date too far from its clock
        // (RequestTimeTooSkewed) and a Content-MD5 that does not match the body (InvalidDigest);
        // here both are only signed, never checked.
        String toSign = "PUT\n" + nz(ex.request.getHeader("Content-MD5")) + "\n" + nz(type) + "\n"
                + nz(ex.request.getHeader("Date")) + "\n" + (token == null ? "" : "x-oss-security-token:" + token + "\n")
                + "/" + bucket + "/" + key;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secrets.get(m.group(1)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(m.group(2))) {
            return ossError(403, "SignatureDoesNotMatch");
        }
        objects.put(bucket + "/" + key, ex.bytes);
        // For a simple upload, OSS returns the hex MD5 of the body as the ETag; here it is the hex
        // of Arrays.hashCode. A client that compares the ETag with its own MD5 will therefore
        // always see a mismatch against this server.
        return new MockResponse().setHeader("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(ex.bytes)) + "\"");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static MockResponse ossError(int code, String error) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code></Error>");
    }
}
