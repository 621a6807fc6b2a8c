/*
 * Stand-in backend (see BackendServer): the platform's web side under /app/: the pages the app opens in its web
 * view (privacy protocol, scan result, user, level, evaluation, help, settings, join pages, customer service), the
 * generated images the JSON points at (icons, banners, course QR codes) and the image upload with its stored files.
 */
package standin.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import standin.backend.Store.Application;
import standin.backend.Store.User;
import standin.backend.Store.VsClass;

import static standin.backend.Out.esc;
import static standin.backend.Out.html;

final class WebPages {
    private WebPages() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/app/protocol/v3/?", ex -> html("隐私政策", "<p>" + Store.PARTNER + "重视您的隐私。我们仅为提供教学服务"
                + "收集手机号、姓名和上课记录，不会向第三方出售。</p><p>您可以在“设置”中退出登录。</p>"));
        s.route("GET", "/app/appscan/?", WebPages::appScan);
        s.route("GET", "/app/user/(\\d+)/?", WebPages::user);
        s.route("GET", "/app/level/(\\d+)/?", WebPages::level);
        s.route("GET", "/app/evaluation/(\\d+)/?", WebPages::evaluation);
        s.route("GET", "/app/help/?", ex -> html("使用帮助", "<ol><li>在“招生”中选择课程等级，创建开课申请。</li>"
                + "<li>为申请选择课程、助教和学生，排好课后提交审核。</li><li>审核通过后在“上课”中管理班级和课表。</li></ol>"
                + "<h3 id=\"version\">当前版本 1.0.0</h3><p>支持开课申请、排课、班级管理和扫码登录。</p>"));
        s.route("GET", "/app/settings/?", WebPages::settings);
        s.route("GET", "/app/kefu/?", WebPages::kefu);
        s.route("GET", "/app/join/(app|class)/(\\d+)/?", WebPages::join);
        s.route("GET", "/app/img/([\\w-]+)\\.png", ex -> Out.png(tile(ex.path.group(1))));
        s.route("GET", "/app/qr/course/(\\d+)\\.png", WebPages::courseQr);
        s.route("POST", "/app/upload/?", WebPages::upload);
        s.route("GET", "/app/uploads/([\\w.]+)", ex -> {
            byte[] data = ex.store.uploads.get(ex.path.group(1));
            return data == null ? html("文件不存在", "").setResponseCode(404) : Out.bytes("image/jpeg", data);
        });
    }

    static MockResponse appScan(Exchange ex) {
        String code = ex.query("qrcode");
        Matcher m = Pattern.compile("/app/join/(app|class)/(\\d+)").matcher(code);
        if (m.find()) {
            return join(ex, m.group(1), Long.parseLong(m.group(2)));
        }
        return html("扫描结果", "<p>无法识别的二维码内容：</p><pre>" + esc(code) + "</pre>");
    }

    static MockResponse join(Exchange ex) {
        return join(ex, ex.path.group(1), ex.id(2));
    }

    private static MockResponse join(Exchange ex, String kind, long id) {
        VsClass c = "class".equals(kind) ? ex.store.classes.get(id) : null;
        Application a = c != null ? ex.store.apps.get(c.appId) : ex.store.apps.get(id);
        if (a == null || ("class".equals(kind) && c == null)) {
            return html("二维码已失效", "<p>该班级或申请不存在。</p>").setResponseCode(404);
        }
        String name = c != null ? c.name : a.name;
        User t = ex.store.users.get(a.teacherId);
        return html("加入" + name, "<p>课程：" + esc(ex.store.levels.get(a.levelId).name) + "</p><p>老师：" + esc(t.name)
                + "</p><p>已报名 " + (c != null ? c.students.size() : a.members.size()) + " 人，开课日期 "
                + a.startDate.format(Store.DATE) + "</p><p>请在老师发送的确认消息中完成报名。</p>");
    }

    static MockResponse user(Exchange ex) {
        User u = ex.store.users.get(ex.id(1));
        if (u == null) {
            return html("用户不存在", "").setResponseCode(404);
        }
        StringBuilder b = new StringBuilder("<p>手机：" + u.phone.substring(0, 3) + "****" + u.phone.substring(7)
                + "</p><p>评价：" + u.rate + " 星</p><h3 id=\"classes\">班级</h3><ul>");
        for (VsClass c : ex.store.classes.values()) {
            Application a = ex.store.apps.get(c.appId);
            if (a.teacherId == u.id || u.id == (c.assistantId == null ? -1 : c.assistantId) || c.students.contains(u.id)) {
                b.append("<li>").append(esc(c.name)).append("（").append(esc(a.name)).append("，")
                        .append(c.students.size()).append("名学生）</li>");
            }
        }
        b.append("</ul>");
        if ("teacher".equals(u.role)) {
            b.append("<h3 id=\"assistants\">助教</h3><ul>");
            for (Map.Entry<Long, String> e : u.pool.entrySet()) {
                b.append("<li>").append(esc(ex.store.users.get(e.getKey()).name)).append("（").append(e.getValue()).append("）</li>");
            }
            b.append("</ul><h3 id=\"applications\">开课申请</h3><ul>");
            for (Application a : ex.store.apps.values()) {
                if (a.teacherId == u.id) {
                    b.append("<li>").append(esc(a.name.isEmpty() ? "未命名申请" : a.name)).append("：")
                            .append(new String[]{"待申请", "审核中", "已开课", "已驳回", "已关闭"}[Integer.parseInt(a.status)])
                            .append("</li>");
                }
            }
            b.append("</ul>");
        }
        return html(u.name, b.toString());
    }

    static MockResponse level(Exchange ex) {
        Store.Level l = ex.store.levels.get(ex.id(1));
        if (l == null) {
            return html("等级不存在", "").setResponseCode(404);
        }
        StringBuilder b = new StringBuilder("<p>" + esc(l.desc) + "</p><p>" + (l.bought ? "已开通" : "未开通") + "</p>");
        for (Long id : l.milessons) {
            Store.Milesson m = ex.store.milessons.get(id);
            b.append("<h3>").append(esc(m.name)).append("</h3><ol>");
            for (Store.Item it : m.items) {
                b.append("<li>").append(esc(it.name)).append("（").append(it.duration / 60).append("分钟）</li>");
            }
            b.append("</ol>");
        }
        return html(ex.store.series.get(l.seriesId).title + " · " + l.name, b.toString());
    }

    /** Without ?age= a form; with it the level recommended for the age. */
    static MockResponse evaluation(Exchange ex) {
        Store.Series s = ex.store.series.get(ex.id(1));
        if (s == null) {
            return html("测评不存在", "").setResponseCode(404);
        }
        String title = s.title + "入学测评";
        if (ex.query("age").isEmpty()) {
            return html(title, "<form method=\"get\"><label>孩子年龄 <input name=\"age\" type=\"number\" min=\"4\" max=\"18\">"
                    + "</label> <button type=\"submit\">查看推荐</button></form>");
        }
        int age = Integer.parseInt(ex.query("age"));
        int index = Math.max(0, Math.min(s.levels.size() - 1, (age - 6) / 2));
        Store.Level l = ex.store.levels.get(s.levels.get(index));
        return html(title, "<p>" + age + "岁的孩子推荐从 <b>" + esc(l.name) + "</b> 开始：" + esc(l.desc) + "</p>");
    }

    static MockResponse settings(Exchange ex) {
        User u = ex.user();
        return html("设置", (u == null ? "<p>未登录</p>" : "<p>当前账号：" + esc(u.name) + " " + u.phone + "</p>")
                + "<p><a href=\"/app/protocol/v3\">隐私政策</a></p><p><a href=\"/auth/logout/\">退出登录</a></p>");
    }

    /** Customer service for a question from source: its title, and the message the app sent along (diagnostics). */
    static MockResponse kefu(Exchange ex) {
        String title = ex.query("title");
        String message = ex.query("message");
        return html(title.isEmpty() ? "在线客服" : title, "<p>问题来源：" + esc(ex.query("source")) + "</p>"
                + (message.isEmpty() ? "" : "<p>已发送给客服：</p><pre>" + esc(message) + "</pre>")
                + "<p>客服已收到您的问题，将尽快在此回复。</p>");
    }

    static MockResponse courseQr(Exchange ex) throws Exception {
        Application a = ex.store.apps.get(ex.id(1));
        if (a == null || !"2".equals(a.status)) {
            return html("课程不存在", "").setResponseCode(404);
        }
        BitMatrix m = new QRCodeWriter().encode(ex.web("/app/join/app/" + a.id + "/"), BarcodeFormat.QR_CODE, 0, 0);
        int scale = 8;
        int quiet = 4 * scale;
        BufferedImage img = new BufferedImage(m.getWidth() * scale + 2 * quiet, m.getHeight() * scale + 2 * quiet,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    g.fillRect(quiet + x * scale, quiet + y * scale, scale, scale);
                }
            }
        }
        g.dispose();
        return Out.png(img);
    }

    /** An icon (square) or banner/background (wide) whose colours come from its name. */
    static BufferedImage tile(String name) {
        boolean wide = name.contains("banner") || name.contains("bg") || name.contains("cover");
        int w = wide ? 720 : 160;
        int h = wide ? 300 : 160;
        int hash = name.hashCode();
        Color a = Color.getHSBColor((hash & 0xff) / 255f, 0.55f, 0.95f);
        Color b = Color.getHSBColor(((hash >> 8) & 0xff) / 255f, 0.6f, 0.75f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, a, w, h, b));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 150));
        g.fillOval(w / 2 - h / 4, h / 4, h / 2, h / 2);
        g.dispose();
        return img;
    }

    /** Multipart upload, part "imgfile"; the reply is the app's NetResponse. */
    static MockResponse upload(Exchange ex) {
        if (ex.user() == null) {
            return Out.json(Out.obj("errcode", 1002, "errmsg", "请先登录"));
        }
        String type = ex.request.getHeader("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        String body = new String(ex.bytes, StandardCharsets.ISO_8859_1);
        if (bm.find()) {
            for (String part : body.split("--" + Pattern.quote(bm.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split > 0 && part.substring(0, split).contains("name=\"imgfile\"")) {
                    String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                    String name = Store.token(16) + ".jpg";
                    ex.store.uploads.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                    return Out.json(Out.obj("errcode", 0, "err_code", 0, "errmsg", "", "description", "上传成功",
                            "img_name", name, "web_url", ex.web("/app/uploads/" + name)));
                }
            }
        }
        return Out.json(Out.obj("errcode", 1, "errmsg", "缺少图片文件 imgfile", "description", "上传失败"));
    }
}
