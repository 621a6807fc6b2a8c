/*
 * Stand-in backend (see BackendServer): login and its helpers: POST /btob/api/login (password or SMS code,
 * makes the session cookie), /auth/get_cap_uk/ (user key), /auth/sendcaptcha/{type}/ (image check, then an SMS
 * code per phone), /auth/check_codeimage/ (the image captcha as a PNG), /auth/token_fire (scan-login tokens)
 * and logout.
 */
package standin.backend;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;

final class Auth {
    /** Captcha alphabet and its 5x7 glyphs (row-major, '#' = ink), so no system font is needed. */
    private static final String CHARS = "ACDEFHJKMNPRTUVWXY2346789";
    private static final String[] GLYPHS = {
            ".###.#...##...#######...##...##...#", ".###.#...##....#....#....#...#.###.",
            "###..#..#.#...##...##...##..#.###..", "######....#....####.#....#....#####",
            "######....#....####.#....#....#....", "#...##...##...#######...##...##...#",
            "..###...#....#....#....#.#..#..##..", "#...##..#.#.#..##...#.#..#..#.#...#",
            "#...###.###.#.##.#.##...##...##...#", "#...##...###..##.#.##..###...##...#",
            "####.#...##...#####.#....#....#....", "####.#...##...#####.#.#..#..#.#...#",
            "#####..#....#....#....#....#....#..", "#...##...##...##...##...##...#.###.",
            "#...##...##...##...##...#.#.#...#..", "#...##...##...##.#.##.#.##.#.#.#.#.",
            "#...##...#.#.#...#...#.#.#...##...#", "#...##...#.#.#...#....#....#....#..",
            ".###.#...#....#...#...#...#...#####", "#####...#...#.....#.....##...#.###.",
            "...#...##..#.#.#..#.#####...#....#.", "..##..#...#....####.#...##...#.###.",
            "#####....#...#...#...#....#....#...", ".###.#...##...#.###.#...##...#.###.",
            ".###.#...##...#.####....#...#..##.."};

    private Auth() {
    }

    static void register(BackendServer s) {
        s.route("POST", "/btob/api/login/?", Auth::login);
        s.route("GET,POST", "/auth/get_cap_uk/?", Auth::userKey);
        s.route("POST", "/auth/sendcaptcha/([^/]+)/?", Auth::sendCaptcha);
        s.route("GET", "/auth/check_codeimage/?", Auth::codeImage);
        s.route("GET,POST", "/auth/token_fire/?", Auth::tokenFire);
        s.route("GET,POST", "/btob/api/logout/?|/auth/logout/?", Auth::logout);
    }

    static MockResponse login(Exchange ex) {
        JsonObject b = ex.json();
        String phone = Exchange.str(b, "username");
        String type = Exchange.str(b, "login_type");
        Store.User u = ex.store.userByPhone(phone);
        if (phone.isEmpty()) {
            return Out.fail("请输入手机号");
        } else if (u == null) {
            return Out.fail("该手机号尚未注册");
        } else if ("captcha_login".equals(type)) {
            String code = ex.store.smsCodes.get(phone);
            if (code == null || !code.equals(Exchange.str(b, "captcha"))) {
                return Out.fail("短信验证码错误或已失效");
            }
            ex.store.smsCodes.remove(phone);
        } else if ("normal_login".equals(type)) {
            if (u.password == null || !u.password.equals(Exchange.str(b, "password"))) {
                return Out.fail("手机号或密码错误");
            }
        } else {
            return Out.fail("不支持的登录方式");
        }
        Store.Session s = ex.store.newSession(u.id);
        JsonObject data = Out.obj("userid", String.valueOf(u.id), "name", u.name, "phonenum", u.phone, "status", "1",
                "partner_name", Store.PARTNER, "index_url", ex.api("index/"), "user_auth", u.role,
                "head_img", ex.img("user" + u.id), "login_time", LocalDateTime.now().format(Store.TIME),
                "menu", Arrays.asList("招生", "上课", "我的"), "session_id", s.id);
        return Out.ok("登录成功", data).addHeader("Set-Cookie", "sessionid=" + s.id + "; Path=/");
    }

    static MockResponse userKey(Exchange ex) {
        String key = Store.token(24);
        ex.store.userKeys.add(key);
        MockResponse r = Out.json(Out.obj("retcode", "SUCC", "description", key));
        if (ex.session == null) {
            r.addHeader("Set-Cookie", "sessionid=" + ex.store.newSession(null).id + "; Path=/");
        }
        return r;
    }

    private static MockResponse captchaReply(String retcode, String msg, String imgCode, String message) {
        return Out.json(Out.obj("retcode", retcode, "msg", msg, "img_code", imgCode, "message", message));
    }

    static MockResponse sendCaptcha(Exchange ex) {
        JsonObject b = ex.json();
        String phone = Exchange.str(b, "username");
        boolean registered = ex.store.userByPhone(phone) != null;
        if (!ex.store.userKeys.contains(Exchange.str(b, "user_key"))) {
            return captchaReply("FAIL", "BREAK", "", "验证已失效，请重新获取验证码");
        } else if (!phone.matches("1\\d{10}")) {
            return captchaReply("FAIL", "", "", "请输入正确的手机号");
        } else if ("bind_phone".equals(ex.query("action")) ? registered : !registered) {
            return captchaReply("FAIL", "", "", registered ? "该手机号已绑定其他账号" : "该手机号尚未注册");
        }
        String typed = b.has("imgcaptcha") && !b.get("imgcaptcha").isJsonNull() ? Exchange.str(b, "imgcaptcha") : null;
        if (typed == null) {
            return captchaReply("SUCC", "IMGCAPTCHA_ERROR", "NEED", "请输入图片验证码");
        }
        String expected;
        if (ex.session != null && ex.session.imgCode != null) {
            expected = ex.session.imgCode;
            ex.session.imgCode = null;
        } else {
            expected = ex.store.cookielessImgCode;
            ex.store.cookielessImgCode = null;
        }
        if (expected == null || !expected.equalsIgnoreCase(typed)) {
            return captchaReply("SUCC", "IMGCAPTCHA_ERROR", "", "图片验证码错误");
        }
        String code = Store.random("0123456789", 6);
        ex.store.smsCodes.put(phone, code);
        ex.store.lastSms.put(phone, code);
        return captchaReply("SUCC", "SEND_OK", "", "1".equals(ex.query("voice")) ? "语音验证码已发送" : "验证码已发送");
    }

    static MockResponse codeImage(Exchange ex) throws Exception {
        String code = Store.random(CHARS, 4);
        if (ex.session != null) {
            ex.session.imgCode = code;
        } else {
            ex.store.cookielessImgCode = code;
        }
        return Out.png(drawCaptcha(code));
    }

    static BufferedImage drawCaptcha(String code) {
        Random rnd = new Random();
        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(236, 242, 250));
        g.fillRect(0, 0, 120, 44);
        g.setStroke(new BasicStroke(1.2f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(rnd.nextInt(160) + 80, rnd.nextInt(160) + 80, rnd.nextInt(160) + 80));
            g.drawLine(rnd.nextInt(120), rnd.nextInt(44), rnd.nextInt(120), rnd.nextInt(44));
        }
        for (int c = 0; c < code.length(); c++) {
            String glyph = GLYPHS[CHARS.indexOf(code.charAt(c))];
            int x0 = 10 + c * 27 + rnd.nextInt(4);
            int y0 = 6 + rnd.nextInt(6);
            g.setColor(new Color(rnd.nextInt(90), rnd.nextInt(90), rnd.nextInt(120) + 60));
            for (int p = 0; p < glyph.length(); p++) {
                if (glyph.charAt(p) == '#') {
                    int row = p / 5;
                    g.fillRect(x0 + (p % 5) * 4 + (6 - row) / 3, y0 + row * 4, 4, 4);
                }
            }
        }
        g.dispose();
        return img;
    }

    static MockResponse tokenFire(Exchange ex) {
        String token = ex.query("token");
        String action = ex.store.scanTokens.get(token);
        if (action == null || !action.equals(ex.query("action"))) {
            return Out.json(Out.obj("retcode", "FAIL", "description", "二维码已失效，请刷新后重新扫描"));
        }
        ex.store.scanTokens.remove(token);
        Store.User u = ex.user();
        return Out.json(Out.obj("retcode", "SUCC", "description", u == null ? "扫码登录成功" : u.name + " 扫码登录成功"));
    }

    static MockResponse logout(Exchange ex) {
        if (ex.session != null) {
            ex.store.sessions.remove(ex.session.id);
        }
        return Out.ok("已退出登录", new JsonObject()).addHeader("Set-Cookie", "sessionid=; Max-Age=0; Path=/");
    }
}
