/*
 * Stand-in backend (see BackendServer): the HTTP side of the live class (LiveClass), as the live-classroom module
 * calls it (area-wx-core.md §6d, api/Api.java, KeHouFragment): the websocket upgrade at /ws/live/<classId>, the
 * room links (leave_room, submit_exercise, survey, pk_info, class_score, exercises_review, next_lesson, exercise,
 * reward_task and the medal and homework pages they point to, the replay's review data and answer submit; each
 * carries the member's token), the lesson video
 * (an MP4 whose header holds the lesson's length and the picture size of the quality asked for), the line list and
 * video sizes under /api/app/, the screenshot and spoken-answer records under /vschool/ and the log upload; the
 * exercise checking (exercise_info with each exercise's pass/fail link); the pre-class races of race_url (§6c:
 * race list, race, result, statistics, and the race's message link: a long poll of welcome/fail messages and the
 * players' answers posted to it); the waiting room's speed test (speed_detect and its test file, asked for over
 * https, so on the TLS listener).
 * Every answer is computed from the class state.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import standin.backend.LiveClass.Member;

import static standin.backend.Exchange.check;
import static standin.backend.Exchange.need;
import static standin.backend.Out.obj;

final class LiveClassHttp {
    /** Video lines (route) and qualities (vga) the line dialog offers; all lines serve the same file. */
    static final String[][] LINES = {{"line1", "线路一"}, {"line2", "线路二"}, {"line3", "线路三"}};
    static final String[][] QUALITIES = {{"SD", "标清"}, {"HD", "高清"}};
    /** Bytes per second of lesson video in the generated files (small, so loading is quick). */
    private static final int SD_RATE = 200;
    private static final int HD_RATE = 400;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /** The speed test's file: its size, paced at a line's rate of 8 MiB/s (1 MiB per 125 ms). */
    private static final int SPEED_FILE = 6 << 20;

    /** Pre-class races: how many, their lead time after the list is first asked for, and their phases (s). */
    private static final int RACE_COUNT = 2;
    private static final long RACE_LEAD_MS = 3000;
    private static final int RACE_PREPARE = 3;
    private static final int RACE_EXERCISES = 2;
    private static final int RACE_EXERCISE_SECONDS = 5;
    private static final int RACE_RESULT = 3;
    private static final int RACE_REWARD = 100;
    private static final int RACE_SCORE = 10;

    private final LiveClass live;
    private final Map<String, byte[]> videos = new HashMap<>();
    /** Exercise checks: exercise id → {passed, checkuser_id, checktime}. */
    private final Map<Integer, JsonObject> checks = new HashMap<>();
    /** The races, made when the race list is first asked for. */
    private final Map<Integer, Race> races = new LinkedHashMap<>();

    /** One race: its exercises, its players (member id → chances left), their answers and its message log. */
    private static final class Race {
        final int id;
        final int index;
        final long startMs;
        final List<JsonObject> exercises = new ArrayList<>();
        final Map<Long, Integer> chances = new LinkedHashMap<>();
        final Map<Long, Map<Integer, String>> answers = new HashMap<>();
        final List<JsonObject> messages = new ArrayList<>();

        Race(int id, int index, long startMs) {
            this.id = id;
            this.index = index;
            this.startMs = startMs;
        }

        int exerciseDuration() {
            return RACE_EXERCISES * RACE_EXERCISE_SECONDS;
        }

        long endMs() {
            return startMs + (RACE_PREPARE + exerciseDuration() + RACE_RESULT) * 1000L;
        }

        String status(long now) {
            return now < startMs ? "未开始" : now < endMs() ? "进行中" : "已结束";
        }

        int failed() {
            int n = 0;
            for (int c : chances.values()) {
                n += c <= 0 ? 1 : 0;
            }
            return n;
        }
    }

    private LiveClassHttp(LiveClass live) {
        this.live = live;
    }

    static void register(BackendServer s, LiveClass live) {
        LiveClassHttp h = new LiveClassHttp(live);
        s.route("GET", "/ws/live/(\\d+)/?", ex -> live.isRefusing() ? new MockResponse().setResponseCode(503)
                : new MockResponse().withWebSocketUpgrade(live.connection(ex.id(1), ex.query("token"))));
        s.route("GET,HEAD", "/live/(\\d+)/video\\.mp4", h::video);
        s.route("GET", "/api/app/video_route/?", h::lines);
        s.route("GET", "/btob/vschool_class/speed_detect/?", ex -> Out.ok("", obj("video_url",
                "https://" + ex.server.tlsAddress() + "/btob/vschool_class/speed_test_file")));
        s.route("GET", "/btob/vschool_class/speed_test_file", ex -> Out.bytes("application/octet-stream",
                new byte[SPEED_FILE]).throttleBody(1 << 20, 125, java.util.concurrent.TimeUnit.MILLISECONDS));
        s.route("GET", "/api/app/video-size/?", h::videoSize);
        s.route("POST", "/live/(\\d+)/leave_room/?", h::leaveRoom);
        s.route("POST", "/live/(\\d+)/submit_exercise/?", h::submitExercise);
        s.route("GET,POST", "/live/(\\d+)/survey/?", h::survey);
        s.route("GET", "/live/(\\d+)/pk_info/?", h::pkInfo);
        s.route("GET", "/live/(\\d+)/class_score/?", h::classScore);
        s.route("GET", "/live/(\\d+)/exercises_review/?", refusable(h::exercisesReview));
        s.route("GET", "/vschool/class/(\\d+)/lesson/(\\d+)/exercises_review/?", refusable(h::exercisesReview));
        s.route("GET", "/live/(\\d+)/next_lesson/?", h::nextLesson);
        s.route("GET", "/live/(\\d+)/exercise/?", h::homework);
        s.route("GET", "/live/(\\d+)/homework/(\\d+)/?", h::homeworkPage);
        s.route("GET", "/live/(\\d+)/reward_task/?", h::rewardTask);
        s.route("GET", "/live/(\\d+)/medal/(\\w+)/?", h::medal);
        s.route("GET", "/live/(\\d+)/review/?", ex -> Out.json(live.reviewJson(h.member(ex))));
        s.route("POST", "/live/(\\d+)/review_submit/?", h::reviewSubmit);
        s.route("GET", "/vschool/save_capture/?", h::saveCapture);
        s.route("POST", "/vschool/evaluation_results_upload/?", h::evaluationUpload);
        s.route("POST", "/api/app/upload_log/?", h::uploadLog);
        s.route("GET", "/live/(\\d+)/exercise_info/?", refusable(h::exerciseInfo));
        s.route("POST", "/live/(\\d+)/check_exercise/(\\d+)/(pass|fail)/?", h::checkExercise);
        s.route("GET", "/live/(\\d+)/races/?", h::races);
        s.route("GET", "/live/(\\d+)/race/(\\d+)/?", h::race);
        s.route("GET,POST", "/live/(\\d+)/race/(\\d+)/messages/?", h::raceMessages);
        s.route("GET", "/live/(\\d+)/race/(\\d+)/result/?", h::raceResult);
        s.route("GET", "/live/(\\d+)/race_statistics/?", h::raceStatistics);
    }

    /** The review and verify links: their screens read no retcode, so a refusal answers 403. */
    private static BackendServer.Handler refusable(BackendServer.Handler h) {
        return ex -> {
            try {
                return h.handle(ex);
            } catch (Exchange.Reject e) {
                return Out.fail(e.getMessage()).setResponseCode(403);
            }
        };
    }

    // ---- who is asking ----

    /** The member named by the token query of a /live/<classId>/… link. */
    private Member member(Exchange ex) {
        check(ex.id(1) == live.classId(), "网课不存在");
        return need(live.memberByToken(ex.query("token")), "需要登录");
    }

    /** A token query, else the session's user (the app's own cookie) when they are in the class. */
    private Member memberByTokenOrSession(Exchange ex) {
        Member m = live.memberByToken(ex.query("token"));
        Store.User u = ex.user();
        if (m == null && u != null) {
            synchronized (live) {
                m = live.members.get(u.id);
            }
        }
        return need(m, "需要登录");
    }

    // ---- video ----

    private MockResponse video(Exchange ex) {
        check(ex.id(1) == live.classId(), "网课不存在");
        check(live.videoId().equals(ex.query("video")), "视频不存在");
        String route = ex.query("route");
        if (!route.isEmpty() && !isLine(route)) {
            return Out.fail("线路不存在：" + route).setResponseCode(404);
        }
        byte[] data = file("HD".equals(ex.query("vga")), "1".equals(ex.query("review")));
        if (!route.isEmpty() && live.isLineBroken(route)) {
            // A broken line delivers a cut-off file: its length no longer matches video-size.
            byte[] cut = new byte[data.length / 2];
            System.arraycopy(data, 0, cut, 0, cut.length);
            data = cut;
        }
        MockResponse r = new MockResponse().setHeader("Content-Type", "video/mp4").setHeader("Accept-Ranges", "bytes");
        String range = ex.request.getHeader("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        int from = 0;
        int to = data.length - 1;
        // Only one range is honoured, in the form first-last, first- or -suffix. A list of ranges
        // or any other unit does not match the pattern, so the whole file goes out with 200. HTTP
        // permits ignoring Range this way, but file servers commonly answer a list of ranges with
        // a multipart/byteranges body, which this stub never sends.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from >= data.length || from > to) {
                return r.setResponseCode(416).setHeader("Content-Range", "bytes */" + data.length);
            }
            r.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        if ("HEAD".equals(ex.request.getMethod())) {
            return r.setHeader("Content-Length", to - from + 1);
        }
        return r.setBody(new Buffer().write(data, from, to - from + 1));
    }

    private static boolean isLine(String key) {
        for (String[] line : LINES) {
            if (line[0].equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** The lesson video in one quality (made once per length and quality). */
    private byte[] file(boolean hd) {
        return file(hd, false);
    }

    /** review: the replay's recording, as long as the whole class. */
    private byte[] file(boolean hd, boolean review) {
        long duration = review ? live.classDurationMs() : live.videoDurationMs();
        String key = duration + (hd ? "HD" : "SD");
        synchronized (videos) {
            byte[] data = videos.get(key);
            if (data == null) {
                data = mp4(duration, hd ? 1280 : 640, hd ? 720 : 360, (hd ? HD_RATE : SD_RATE) * duration / 1000);
                videos.put(key, data);
            }
            return data;
        }
    }

    /** A minimal MP4: ftyp, moov (mvhd with the duration, one video trak whose tkhd has the size) and mdat. */
    static byte[] mp4(long durationMs, int width, int height, long payload) {
        try {
            ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(mvhd);
            d.writeInt(0);                      // version 0, flags
            d.writeInt(0);                      // creation time
            d.writeInt(0);                      // modification time
            d.writeInt(1000);                   // timescale: ms
            d.writeInt((int) durationMs);       // duration
            d.writeInt(0x00010000);             // rate 1.0
            d.writeShort(0x0100);               // volume 1.0
            d.write(new byte[10]);              // reserved
            writeMatrix(d);
            d.write(new byte[24]);              // pre_defined
            d.writeInt(2);                      // next track id
            ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
            d = new DataOutputStream(tkhd);
            d.writeInt(3);                      // version 0, flags enabled | in movie
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(1);                      // track id
            d.writeInt(0);                      // reserved
            d.writeInt((int) durationMs);
            d.write(new byte[8]);               // reserved
            d.writeShort(0);                    // layer
            d.writeShort(0);                    // alternate group
            d.writeShort(0);                    // volume (video)
            d.writeShort(0);                    // reserved
            writeMatrix(d);
            d.writeInt(width << 16);
            d.writeInt(height << 16);
            // The track holds only a tkhd box: there is no mdia box with sample tables, and mdat
            // below is seeded random bytes. A player can therefore read the length from mvhd and
            // the picture size from tkhd but finds no frames to decode. In an MP4 that carries
            // real video, each trak has an mdia box describing its samples.
            byte[] trak = box("trak", box("tkhd", tkhd.toByteArray()));
            ByteArrayOutputStream moov = new ByteArrayOutputStream();
            moov.write(box("mvhd", mvhd.toByteArray()));
            moov.write(trak);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(box("ftyp", new byte[]{'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'}));
            out.write(box("moov", moov.toByteArray()));
            byte[] media = new byte[(int) payload];
            new Random(durationMs * 31 + width).nextBytes(media);
            out.write(box("mdat", media));
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeMatrix(DataOutputStream d) throws IOException {
        int[] unity = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : unity) {
            d.writeInt(v);
        }
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + body.length);
        d.writeBytes(type);
        d.write(body);
        return out.toByteArray();
    }

    /** ChangeLine: route[{key,name}], vga[{key,name}]. */
    private MockResponse lines(Exchange ex) {
        JsonArray route = new JsonArray();
        for (String[] line : LINES) {
            route.add(obj("key", line[0], "name", line[1] + (live.isLineBroken(line[0]) ? "（拥堵）" : "")));
        }
        JsonArray vga = new JsonArray();
        for (String[] q : QUALITIES) {
            vga.add(obj("key", q[0], "name", q[1]));
        }
        return Out.json(obj("route", route, "vga", vga));
    }

    /** {size, hd_size, video_id}: the byte lengths the two qualities of the lesson video have. */
    private MockResponse videoSize(Exchange ex) {
        String id = ex.query("video");
        if (!live.videoId().equals(id)) {
            return Out.fail("视频不存在：" + id).setResponseCode(404);
        }
        return Out.json(obj("size", file(false).length, "hd_size", file(true).length, "video_id", id));
    }

    // ---- room links ----

    private MockResponse leaveRoom(Exchange ex) {
        Member m = member(ex);
        live.leave(m);
        return Out.json(obj("retcode", "SUCC", "description", m.name + "已离开教室"));
    }

    /** The replay's answers {class_id, lesson_id, answers[{exercise_id, stage_index, is_correct, …}]}, as submit_exercise. */
    private MockResponse reviewSubmit(Exchange ex) {
        Member m = member(ex);
        JsonObject body = ex.json();
        int kept = 0;
        if (body.has("answers") && body.get("answers").isJsonArray()) {
            for (com.google.gson.JsonElement a : body.getAsJsonArray("answers")) {
                kept += a.isJsonObject() && live.submit(m, a.getAsJsonObject()) == null ? 1 : 0;
            }
        }
        return Out.json(obj("retcode", "SUCC", "description", "已提交" + kept + "题"));
    }

    /** Form fields exercise_id, stage_index, is_correct, user_answer, score, speed. */
    private MockResponse submitExercise(Exchange ex) {
        Member m = member(ex);
        JsonObject fields = form(ex.body());
        for (String name : ex.url.queryParameterNames()) {
            if (!fields.has(name) && !"token".equals(name)) {
                fields.addProperty(name, ex.url.queryParameter(name));
            }
        }
        String error = live.submit(m, fields);
        return Out.json(error == null ? obj("retcode", "SUCC", "description", "提交成功")
                : obj("retcode", "FAIL", "description", error));
    }

    static JsonObject form(String body) {
        JsonObject out = new JsonObject();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                out.addProperty(key, value);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** GET: the survey page (five levels); POST ?level=0..5 (or form level): records the member's level. */
    private MockResponse survey(Exchange ex) {
        Member m = member(ex);
        String level = ex.query("level");
        if (level.isEmpty()) {
            level = Exchange.str(form(ex.body()), "level");
        }
        if ("POST".equals(ex.request.getMethod()) || !level.isEmpty()) {
            int n = Integer.parseInt(level);
            check(n >= 0 && n <= 5, "评价等级应为0-5");
            live.survey(m, n);
            if ("GET".equals(ex.request.getMethod())) {
                return Out.html("课堂评价", "<p>谢谢你的评价（" + n + "分）！</p>");
            }
            return Out.json(obj("retcode", "SUCC", "description", "评价成功"));
        }
        StringBuilder body = new StringBuilder("<p>" + Out.esc(live.className) + " · " + Out.esc(live.lessonName)
                + "</p><p>你对本节课满意吗？</p>");
        String[] labels = {"很不满意", "不满意", "一般", "满意", "非常满意"};
        Integer given = live.surveyLevel(m.id);
        for (int i = 1; i <= 5; i++) {
            body.append("<form method=\"post\" action=\"").append(Out.esc(live.link(m, "survey")))
                    .append("&level=").append(i).append("\"><button>").append(i).append(" ").append(labels[i - 1])
                    .append(given != null && given == i ? " ✓" : "").append("</button></form>");
        }
        return Out.html("课堂评价", body.toString());
    }

    /** PkInfo: my_correct, my_score, my ranks and the two groups' results over the whole lesson. */
    private MockResponse pkInfo(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            int done = live.answersOf(m.id).size();
            int correct = 0;
            for (LiveClass.Answer a : live.answersOf(m.id).values()) {
                correct += a.correct ? 1 : 0;
            }
            return Out.json(obj("my_correct", done == 0 ? 0f : correct / (float) done, "my_score", live.score(m.id, -1),
                    "my_rank_in_class", live.rankInClass(m), "my_rank_in_group", live.rankInGroup(m),
                    "groups_results", live.pkResults(-1)));
        }
    }

    /** ClassScore: rank (share of classmates beaten), name, head_img, rank_in_class and the credit items. */
    private MockResponse classScore(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            List<Member> students = live.students();
            int place = live.rankInClass(m);
            float beaten = !m.student() || students.size() < 2 ? 0f
                    : (students.size() - 1 - place) / (float) (students.size() - 1);
            JsonArray details = new JsonArray();
            if (m.entered || !m.student()) {
                String[][] items = {
                        {"attendance", "出勤学分", "准时进入教室得10分，迟到得5分"},
                        {"exercise", "答题学分", "中断答题每答对一题得10分"},
                        {"pk", "团队胜利学分", "所在战队PK获胜得10分"},
                        {"focus", "专心听讲学分", "开启摄像头专心听讲，每分钟1分，最多10分"},
                        {"praise", "互动学分", "每获得一个赞得1分，最多10分"}};
                for (String[] item : items) {
                    long total = 0;
                    for (Member s : students) {
                        total += credit(s, item[0]);
                    }
                    details.add(obj("key", item[0], "desc", item[1], "explain", item[2],
                            "personal", m.student() ? credit(m, item[0]) : 0,
                            "average", students.isEmpty() ? 0 : (int) (total / students.size())));
                }
            }
            return Out.json(obj("retcode", "SUCC", "rank", beaten, "name", m.name, "head_img", live.headImg(m.id),
                    "rank_in_class", place, "score_detail", details));
        }
    }

    private int credit(Member m, String key) {
        switch (key) {
            case "attendance":
                return !m.entered ? 0 : live.late(m) ? 5 : 10;
            case "exercise":
                return live.score(m.id, -1);
            case "pk":
                return m.group != 0 && live.winner(-1) == m.group && !live.answers.isEmpty() ? 10 : 0;
            case "focus":
                return m.faceSwitchOn ? (int) Math.min(10, m.focus / 60000) : 0;
            default:
                return Math.min(10, m.praiseList.size());
        }
    }

    /** ExerciseReview: the asked exercises with the member's answer and the class's correct rate. */
    private MockResponse exercisesReview(Exchange ex) {
        if (ex.path.groupCount() >= 2) {
            check(ex.id(1) == live.classId() && ex.id(2) == live.lessonId(), "网课不存在");
        }
        Member m = ex.path.groupCount() >= 2 ? memberByTokenOrSession(ex) : member(ex);
        synchronized (live) {
            JsonArray list = new JsonArray();
            int index = 0;
            int current = live.currentStageIndex();
            for (LiveClass.Exercise e : live.exercises.values()) {
                if (e.stageIndex > current) {
                    continue;
                }
                int done = 0;
                int right = 0;
                for (Member s : live.students()) {
                    LiveClass.Answer a = live.answersOf(s.id).get(e.id);
                    if (a != null) {
                        done++;
                        right += a.correct ? 1 : 0;
                    }
                }
                LiveClass.Answer mine = live.answersOf(m.id).get(e.id);
                list.add(obj("index", index++, "correct", mine != null && mine.correct,
                        "my_answer", mine == null ? "" : mine.answer, "content", e.json,
                        "correct_rate_total", done == 0 ? 0.0 : right / (double) done));
            }
            return Out.json(obj("exercises", list));
        }
    }

    /** NextLesson: the following lesson of the class's calendar. */
    private MockResponse nextLesson(Exchange ex) {
        member(ex);
        synchronized (live) {
            boolean none = live.nextLessonName.isEmpty();
            return Out.json(obj("name", live.nextLessonName, "time", live.nextLessonTime,
                    "desc", none ? "本课程已全部学完" : "下节课我们将学习" + live.nextLessonName + "，记得提前预习哦",
                    "tips", none ? "课程已结束" : "下节课预告"));
        }
    }

    /** Zuoye: the homework card of the lesson (also the 布置作业 stage's content). */
    private MockResponse homework(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            return Out.json(live.homework(m));
        }
    }

    private MockResponse homeworkPage(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            JsonObject card = live.homework(m);
            int n = (int) ex.id(2);
            JsonArray items = card.getAsJsonArray("exercise");
            check(n >= 1 && n <= items.size(), "作业不存在");
            JsonObject item = items.get(n - 1).getAsJsonObject();
            return Out.html(Exchange.str(item, "title"), "<p>" + Out.esc(live.className) + " · " + Out.esc(live.lessonName)
                    + "</p><p>完成后可获得" + Exchange.str(item, "score") + "学分。</p>");
        }
    }

    /** MedalQueryInfo: the member's medals of this lesson and the teacher's comments on it. */
    private MockResponse rewardTask(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            JsonArray medals = new JsonArray();
            for (String[] medal : live.medals(m)) {
                medals.add(obj("medal_img", live.base() + "/app/img/medal_" + medal[0] + ".png",
                        "url", live.link(m, "medal/" + medal[0])));
            }
            int done = live.answersOf(m.id).size();
            int correct = 0;
            for (LiveClass.Answer a : live.answersOf(m.id).values()) {
                correct += a.correct ? 1 : 0;
            }
            int place = live.rankInClass(m);
            long won = live.winner(-1);
            JsonObject v2 = obj("title", m.name + "本节课的表现",
                    "bye", "下节课见！",
                    "hong_bao_evaluation", "累计抢到红包" + m.totalHongBao / 100.0 + "元",
                    "attendance_evaluation", !m.entered ? "本节课缺席" : live.late(m) ? "本节课迟到了，下次要准时哦" : "准时进入教室，很棒",
                    "exercise_correct_rate_evaluation", done == 0 ? "本节课没有答题" : "答题正确率" + correct * 100 / done + "%",
                    "forbid_talk_evaluation", m.bannedEnd > 0 ? "本节课被禁言过，要遵守课堂纪律哦" : "遵守课堂纪律",
                    "focus_evaluation", m.faceSwitchOn ? "专心听讲" + m.focus / 60000 + "分钟" : "",
                    "pk_evaluation", m.group == 0 || live.answers.isEmpty() ? "" : won == m.group ? "所在战队赢得了PK" : won == 0 ? "两队打成平手" : "所在战队惜败，下次加油",
                    "rank_evaluation", place < 0 ? "" : "班级排名第" + (place + 1));
            return Out.json(obj("error_code", 0, "error_desc", "", "lesson_evaluation", m.name + "在" + live.lessonName + "中获得"
                            + medals.size() + "枚勋章", "user_headimg", live.headImg(m.id), "medal_guide",
                    medals.size() == 0 ? "继续努力，下节课争取获得勋章" : "点击领取勋章", "user_name", m.name,
                    "camera_capture", m.captureDir == null || !m.captureDir.startsWith("http") ? "" : m.captureDir,
                    "medal_msg", medals, "lesson_evaluation_v2", v2));
        }
    }

    /** MedalInfo of one of the member's medals. */
    private MockResponse medal(Exchange ex) {
        Member m = member(ex);
        String key = ex.path.group(2);
        synchronized (live) {
            for (String[] medal : live.medals(m)) {
                if (medal[0].equals(key)) {
                    return Out.json(obj("error_code", 0, "error_desc", "", "medal_msg", obj(
                            "medal_img", live.base() + "/app/img/medal_" + key + ".png", "medal_name", medal[1],
                            "medal_count", 1, "course_name", live.lessonName, "task_comment", medal[2])));
                }
            }
            return Out.json(obj("error_code", 1, "error_desc", "还没有获得这枚勋章", "medal_msg", null));
        }
    }

    // ---- /vschool records ----

    /** ?vs_class_id&milesson_item_id&image_dir: the screenshot the member uploaded. */
    private MockResponse saveCapture(Exchange ex) {
        Member m = memberByTokenOrSession(ex);
        check(String.valueOf(live.classId()).equals(ex.query("vs_class_id"))
                && String.valueOf(live.lessonId()).equals(ex.query("milesson_item_id")), "网课不存在");
        String dir = ex.query("image_dir");
        check(!dir.isEmpty(), "缺少image_dir");
        live.capture(m, dir);
        return Out.json(obj("msg", "保存成功", "retcode", "SUCC", "description", "截图已保存"));
    }

    /** AudioDataBody {save_type, save_value{exercise_id, milesson_item_id, vs_class_id, osspath, overall …}}. */
    private MockResponse evaluationUpload(Exchange ex) {
        JsonObject body = ex.json();
        JsonObject value = body.has("save_value") && body.get("save_value").isJsonObject()
                ? body.getAsJsonObject("save_value") : new JsonObject();
        check(String.valueOf(live.classId()).equals(Exchange.str(value, "vs_class_id")), "网课不存在");
        check(!Exchange.str(value, "exercise_id").isEmpty(), "缺少exercise_id");
        Store.User u = ex.user();
        value.addProperty("user_id", u == null ? 0 : u.id);
        synchronized (live) {
            live.evaluations.add(value);
        }
        return Out.json(obj("retcode", "SUCC", "description", "上传成功"));
    }

    /** The app's log (multipart: type, desc, app_version, device, os, log). */
    private MockResponse uploadLog(Exchange ex) {
        String body = ex.body();
        check(body.contains("name=\"log\""), "缺少日志文件");
        Matcher type = Pattern.compile("name=\"type\"\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n(\\w+)").matcher(body);
        live.logUploaded(type.find() ? type.group(1) : "", ex.bytes.length);
        return Out.json(obj("retcode", "SUCC", "description", "日志已上传"));
    }

    // ---- exercise checking ----

    /** VerifyExercise: the lesson's interrupt quizzes with their exercises, each with its check and pass/fail links. */
    private MockResponse exerciseInfo(Exchange ex) {
        Member m = member(ex);
        check(m.staff(), "只有老师和助教可以审题");
        synchronized (live) {
            JsonArray interrupts = new JsonArray();
            int interruptIndex = 0;
            int page = 0;
            for (Map.Entry<Integer, List<LiveClass.Exercise>> quiz : live.quizzes.entrySet()) {
                page++;
                if (quiz.getKey() <= live.currentStageIndex()) {
                    interruptIndex = page - 1;
                }
                JsonArray list = new JsonArray();
                int duration = 0;
                for (LiveClass.Exercise e : quiz.getValue()) {
                    JsonObject json = e.json.deepCopy();
                    JsonObject c = checks.get(e.id);
                    json.add("_check", obj("is_checked", c != null, "checkuser_id", c == null ? 0 : c.get("checkuser_id").getAsLong(),
                            "checktime", c == null ? "" : c.get("checktime").getAsString(),
                            "last_modify_time", c == null ? "" : c.get("checktime").getAsString(),
                            "pass", live.link(m, "check_exercise/" + e.id + "/pass"),
                            "fail", live.link(m, "check_exercise/" + e.id + "/fail")));
                    list.add(json);
                    duration += json.get("max_duration").getAsInt();
                }
                interrupts.add(obj("id", quiz.getKey(), "page", page, "duration", duration, "exercises", list));
            }
            return Out.json(obj("interrupt_index", interruptIndex, "interrupts", interrupts));
        }
    }

    /** Records a staff member's verdict on an exercise (the last one counts). */
    private MockResponse checkExercise(Exchange ex) {
        Member m = member(ex);
        check(m.staff(), "只有老师和助教可以审题");
        int id = (int) ex.id(2);
        synchronized (live) {
            check(live.exercises.containsKey(id), "习题不存在");
            boolean pass = "pass".equals(ex.path.group(3));
            checks.put(id, obj("passed", pass, "checkuser_id", m.id,
                    "checktime", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')));
            return Out.json(obj("retcode", "SUCC", "description", pass ? "已通过" : "已驳回"));
        }
    }

    // ---- pre-class races ----

    /** Races: the races (first asked for: they start RACE_LEAD_MS later, one after another), statistics, rule. */
    private MockResponse races(Exchange ex) {
        Member m = member(ex);
        long now = System.currentTimeMillis();
        synchronized (live) {
            if (races.isEmpty()) {
                long start = now + RACE_LEAD_MS;
                for (int i = 0; i < RACE_COUNT; i++) {
                    Race r = new Race((int) (live.lessonId() % 100000) * 10 + i + 1, i, start);
                    for (int j = 0; j < RACE_EXERCISES; j++) {
                        r.exercises.add(raceExercise(r.id * 10 + j + 1));
                    }
                    races.put(r.id, r);
                    start = r.endMs();
                }
            }
            JsonArray list = new JsonArray();
            for (Race r : races.values()) {
                list.add(obj("id", r.id, "url", live.link(m, "race/" + r.id), "status", r.status(now),
                        "start_at", String.valueOf(r.startMs), "level", level(r), "reward_score", RACE_REWARD));
            }
            return Out.json(obj("races", list, "statistics_url", live.link(m, "race_statistics"), "total", races.size(),
                    "rule", obj("title", "课前竞答", "items", java.util.Arrays.asList(
                            "每场" + RACE_EXERCISES + "题，每题" + RACE_EXERCISE_SECONDS + "秒",
                            "答错一题即被淘汰，可以继续观战",
                            "全部答对的同学平分" + RACE_REWARD + "学分"))));
        }
    }

    private static String level(Race r) {
        return r.index == 0 ? "初级" : r.index == 1 ? "中级" : "高级";
    }

    /** An addition question with four options (made from its id, so the same every time). */
    private static JsonObject raceExercise(int id) {
        Random rnd = new Random(id * 0x9E3779B97F4A7C15L);
        int a = 10 + rnd.nextInt(40);
        int b = 10 + rnd.nextInt(40);
        int answer = a + b;
        List<Integer> values = new ArrayList<>();
        values.add(answer);
        for (int d : new int[]{1, -1, 10, -10}) {
            if (values.size() < 4) {
                values.add(answer + d);
            }
        }
        java.util.Collections.shuffle(values, rnd);
        JsonArray options = new JsonArray();
        for (int v : values) {
            options.add(obj("content_type", "文字", "content", String.valueOf(v), "is_correct", v == answer));
        }
        String analyse = a + " + " + b + " = " + answer;
        return obj("id", id, "type", "单选题", "sub_type", "文字选择",
                "question", obj("text", a + " + " + b + " = ?", "text_type", "文字", "input", "", "input_type", "选择",
                        "reference", "", "reference_type", "", "attach", "", "attach_type", ""),
                "options", options, "correct_answer", String.valueOf(values.indexOf(answer) + 1),
                "max_duration", RACE_EXERCISE_SECONDS, "difficulty_level", "简单", "score", RACE_SCORE,
                "analyse", obj("simple_text", analyse, "rich_text_url", "", "audio_url", "", "video_url", ""),
                "answer_analyse", analyse);
    }

    private Race raceOf(Exchange ex) {
        check(ex.id(1) == live.classId(), "网课不存在");
        return need(races.get((int) ex.id(2)), "竞答不存在");
    }

    private JsonObject raceUser(Race r, Member m, boolean me) {
        Integer c = r.chances.get(m.id);
        return obj("id", m.id, "name", m.name, "class_name", live.className, "thumbnail", live.headImg(m.id),
                "chances", c == null ? 1 : c, "is_me", me, "watching", 0);
    }

    /** Race: the race in full, with its players, me, its links and the time into it (timestamp, ms). */
    private MockResponse race(Exchange ex) {
        Member m = member(ex);
        long now = System.currentTimeMillis();
        synchronized (live) {
            Race r = raceOf(ex);
            JsonArray exercises = new JsonArray();
            for (JsonObject e : r.exercises) {
                exercises.add(e);
            }
            JsonArray users = new JsonArray();
            for (long id : r.chances.keySet()) {
                Member u = live.members.get(id);
                if (u != null) {
                    users.add(raceUser(r, u, id == m.id));
                }
            }
            String self = "race/" + r.id;
            return Out.json(obj("id", r.id, "exercises", exercises, "users", users, "me", raceUser(r, m, true),
                    "url", live.link(m, self), "ws_url", "", "message_url", live.link(m, self + "/messages"),
                    "prepare_duration", RACE_PREPARE, "exercise_duration", r.exerciseDuration(),
                    "show_result_duration", RACE_RESULT, "start_at", String.valueOf(r.startMs), "status", r.status(now),
                    "reward_score", RACE_REWARD, "level", level(r), "finished_at", String.valueOf(r.endMs()),
                    "result_url", live.link(m, self + "/result"), "total_user_count", r.chances.size(),
                    "failed_user_count", r.failed(), "timestamp", now - r.startMs));
        }
    }

    /**
     * GET (long poll, ?timeout&watching&last-message-id): the asker joins (a welcome message) and gets the messages
     * after last-message-id. POST {type:"answer", exercise_id, user_answer}:
     * a player's answer while the race's exercise runs; a wrong one uses up the player's chance (a fail message).
     */
    private MockResponse raceMessages(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            Race r = raceOf(ex);
            if (!r.chances.containsKey(m.id) && m.student()) {
                r.chances.put(m.id, 1);
                message(r, "welcome", raceUser(r, m, false));
            }
            if ("POST".equals(ex.request.getMethod())) {
                JsonObject body = ex.json();
                check("answer".equals(Exchange.str(body, "type")), "未知的消息类型");
                return Out.json(answer(r, m, body));
            }
            String last = ex.query("last-message-id");
            long lastId = last.isEmpty() ? 0 : Long.parseLong(last);
            JsonArray out = new JsonArray();
            for (int i = (int) Math.max(0, lastId); i < r.messages.size(); i++) {
                out.add(r.messages.get(i));
            }
            // Nothing new: the empty reply is held back (outside the server's lock, which every request takes) for
            // the poll's timeout, at most a second, so the next poll comes soon enough for the race's fail notices.
            String t = ex.query("timeout");
            long hold = out.size() > 0 || t.isEmpty() ? 0 : Math.min(1000L, 1000L * Integer.parseInt(t));
            // The messages in this reply are gathered before the hold starts. A message added
            // during the hold therefore waits for the next poll, and an empty reply still arrives
            // only when the hold ends. A long poll usually answers as soon as something new
            // arrives.
            return Out.json(out).setHeadersDelay(hold, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private void message(Race r, String type, JsonObject user) {
        r.messages.add(obj("id", r.messages.size() + 1, "type", type, "data", obj("total_user_count", r.chances.size(),
                "failed_user_count", r.failed(), "reward_score", RACE_REWARD, "user", user)));
    }

    private JsonObject answer(Race r, Member m, JsonObject body) {
        check(m.student(), "只有学员可以参加竞答");
        long now = System.currentTimeMillis();
        int exerciseId = Integer.parseInt(Exchange.str(body, "exercise_id"));
        long elapsed = now - r.startMs - RACE_PREPARE * 1000L;
        int at = elapsed < 0 ? -1 : (int) (elapsed / (RACE_EXERCISE_SECONDS * 1000L));
        check(at >= 0 && at < r.exercises.size(), "不在答题时间");
        JsonObject e = r.exercises.get(at);
        check(e.get("id").getAsInt() == exerciseId, "这道题已经结束");
        check(r.chances.get(m.id) > 0, "已被淘汰");
        Map<Integer, String> mine = r.answers.computeIfAbsent(m.id, k -> new HashMap<>());
        check(!mine.containsKey(exerciseId), "已经答过这道题");
        String answer = Exchange.str(body, "user_answer");
        mine.put(exerciseId, answer);
        boolean correct = answer.equals(e.get("correct_answer").getAsString());
        if (!correct) {
            r.chances.put(m.id, r.chances.get(m.id) - 1);
            message(r, "fail", obj("id", m.id, "chances", r.chances.get(m.id)));
        }
        return obj("retcode", "SUCC", "correct", correct);
    }

    /** The players who answered every exercise of the race right. */
    private List<Member> winners(Race r) {
        List<Member> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> p : r.chances.entrySet()) {
            Map<Integer, String> mine = r.answers.get(p.getKey());
            Member u = live.members.get(p.getKey());
            if (p.getValue() > 0 && u != null && mine != null && mine.size() == r.exercises.size()) {
                out.add(u);
            }
        }
        return out;
    }

    /** Result: me (when I won), my score and the winners with their share of the reward. */
    private MockResponse raceResult(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            Race r = raceOf(ex);
            List<Member> winners = winners(r);
            JsonArray list = new JsonArray();
            JsonObject me = null;
            for (Member w : winners) {
                JsonObject entry = obj("id", w.id, "name", w.name, "class_name", live.className,
                        "thumbnail", live.headImg(w.id), "reward", obj("score", RACE_REWARD / winners.size()));
                list.add(entry);
                me = w.id == m.id ? entry : me;
            }
            int score = 0;
            Map<Integer, String> mine = r.answers.get(m.id);
            for (JsonObject e : r.exercises) {
                String a = mine == null ? null : mine.get(e.get("id").getAsInt());
                score += e.get("correct_answer").getAsString().equals(a) ? RACE_SCORE : 0;
            }
            return Out.json(obj("me", me, "score", score, "winners", list));
        }
    }

    /** Statistics over all races: players, eliminated and winners of each, and my total reward. */
    private MockResponse raceStatistics(Exchange ex) {
        Member m = member(ex);
        synchronized (live) {
            JsonArray list = new JsonArray();
            int reward = 0;
            for (Race r : races.values()) {
                List<Member> winners = winners(r);
                JsonArray names = new JsonArray();
                for (Member w : winners) {
                    names.add(w.name);
                    reward += w.id == m.id ? RACE_REWARD / winners.size() : 0;
                }
                list.add(obj("id", r.id, "level", level(r), "total_user_count", r.chances.size(),
                        "failed_user_count", r.failed(), "winners", names));
            }
            return Out.json(obj("races", list, "my_reward", reward));
        }
    }
}
