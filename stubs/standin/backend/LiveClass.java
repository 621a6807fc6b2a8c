/*
 * Stand-in backend (see BackendServer): the live class server (网校直播课堂) the live-classroom module
 * com.jalrorix.wangxiao joins (area-wx-core.md §6). One class of the seeded teacher, taken from Store: its class,
 * the current lesson of its calendar, the teacher (role 老师), the class assistant (人工助教), an AI assistant
 * (AI助教) and the students (学生). The class runs on a clock whose origin is the start_at extra: a schedule of
 * stages (names as WangXiaoActivity.stageChanged switches on them) with their durations, start times and
 * contents; the server moves the current stage when a stage's time runs out or when a member with the right (or
 * a test) sends enter_stage, and tells every connection. The websocket protocol (welcome, ping/pong with the class
 * time, schedule, room, enter_stage, grouping, red packets, interrupt quizzes with PK results, flowers, praise,
 * private messages, bans, reports, close codes 3001-3007) is answered from the state kept here; the HTTP links the
 * module calls are in LiveClassHttp.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import standin.im.ImService;

import static standin.backend.Out.obj;

public final class LiveClass {

    // Stage names, as WangXiaoActivity.stageChanged and its tick handler compare them.
    public static final String PREPARE = "课程准备中";
    public static final String PREVIEW = "课前预习";
    public static final String VIDEO = "视频授课";
    public static final String REST = "课间休息";
    public static final String HONGBAO_PREPARE = "抢红包准备";
    public static final String HONGBAO = "抢红包中";
    public static final String HONGBAO_RESULT = "抢红包结果";
    public static final String FANPAI = "学员翻牌中";
    public static final String FANPAI_RESULT = "学员翻牌结果";
    public static final String GROUP_RESULT = "分组结果公示";
    public static final String INTERRUPT = "中断答题中";
    public static final String INTERRUPT_RESULT = "中断答题结果公示";
    public static final String HOMEWORK = "布置作业";
    public static final String REPLAY = "回放制作中";
    public static final String PAUSE = "暂停";

    // Roles as Room.User compares them (学生, 人工助教, AI助教); the lecturer is 老师.
    static final String ROLE_STUDENT = "学生";
    static final String ROLE_ASSISTANT = "人工助教";
    static final String ROLE_AI = "AI助教";
    static final String ROLE_TEACHER = "老师";

    /** The route the account menu's action opens (WangXiaoActivity's @Route). */
    static final String OPEN_CLASS_ROUTE = "/jalrorixWangXiao/openClass";

    private static final int FLOWERS_PER_STUDENT = 3;
    private static final int EXERCISES_PER_QUIZ = 3;
    private static final int EXERCISE_SCORE = 10;
    private static final int HONGBAO_POT_CENTS = 10000;
    private static final int HONGBAO_OPENS = 5;
    /** How long before the class start the classroom opens (earlier connections get 3002). */
    private static final long OPENS_BEFORE_MS = 30 * 60 * 1000L;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    /** One planned stage: its name and how long it runs (its max_duration). */
    public static final class StageSpec {
        public final String name;
        public final long durationMs;

        public StageSpec(String name, long durationMs) {
            this.name = name;
            this.durationMs = durationMs;
        }

        @Override
        public String toString() {
            return name + "(" + durationMs + "ms)";
        }
    }

    /**
     * The usual lesson: waiting room, preview, grouping, three video parts with a break and two interrupt
     * quizzes, red packets, homework and the replay. The skips the app sends when no student is there
     * (课前预习 → +4, 中断答题中 → +2) land on 视频授课 and 抢红包准备 here, as in the real schedules.
     */
    public static List<StageSpec> defaultPlan() {
        return Arrays.asList(
                new StageSpec(PREPARE, min(10)), new StageSpec(PREVIEW, min(3)),
                new StageSpec(FANPAI, sec(60)), new StageSpec(FANPAI_RESULT, sec(15)), new StageSpec(GROUP_RESULT, sec(15)),
                new StageSpec(VIDEO, min(15)), new StageSpec(INTERRUPT, sec(90)), new StageSpec(INTERRUPT_RESULT, sec(30)),
                new StageSpec(VIDEO, min(10)), new StageSpec(REST, min(5)), new StageSpec(VIDEO, min(10)),
                new StageSpec(INTERRUPT, sec(90)), new StageSpec(INTERRUPT_RESULT, sec(30)),
                new StageSpec(HONGBAO_PREPARE, sec(30)), new StageSpec(HONGBAO, sec(30)), new StageSpec(HONGBAO_RESULT, sec(20)),
                new StageSpec(HOMEWORK, sec(60)), new StageSpec(REPLAY, min(30)));
    }

    private static long min(int m) {
        return m * 60000L;
    }

    private static long sec(int s) {
        return s * 1000L;
    }

    static final class Member {
        final long id;
        final String name;
        final String role;
        final String token;
        boolean living;
        boolean entered;
        long firstEnterAt;
        boolean leftEarly;
        long group;
        int flowersLeft;
        int flowersReceived;
        final List<Long> praiseList = new ArrayList<>();
        int hongBaoCount;
        int hongBaoOpens;
        int totalHongBao;
        boolean allowedHongBao;
        String hongBaoTitle = "";
        long bannedEnd;
        boolean faceSwitchOn;
        long userPresent;
        long focus;
        long videoBufferedAt;
        String captureDir;
        Integer surveyLevel;

        Member(long id, String name, String role, String token) {
            this.id = id;
            this.name = name;
            this.role = role;
            this.token = token;
            this.flowersLeft = ROLE_STUDENT.equals(role) ? FLOWERS_PER_STUDENT : 0;
        }

        boolean student() {
            return ROLE_STUDENT.equals(role);
        }

        /** Teacher and human assistant run the class: they may move stages and ban. */
        boolean staff() {
            return ROLE_TEACHER.equals(role) || ROLE_ASSISTANT.equals(role);
        }
    }

    static final class Group {
        final long id;
        final String name;
        final String slogan;
        final List<Long> users = new ArrayList<>();

        Group(long id, String name, String slogan) {
            this.id = id;
            this.name = name;
            this.slogan = slogan;
        }
    }

    /** One submitted answer (the first per user and exercise counts). */
    static final class Answer {
        int exerciseId;
        int stageIndex;
        boolean correct;
        String answer;
        int score;
        long speed;
    }

    /** One exercise of an interrupt quiz stage. */
    static final class Exercise {
        final int id;
        final int stageIndex;
        final JsonObject json;

        Exercise(int id, int stageIndex, JsonObject json) {
            this.id = id;
            this.stageIndex = stageIndex;
            this.json = json;
        }
    }

    final BackendServer server;
    private final Store store;

    // The class as taken from Store.
    long classId;
    long lessonId;
    String className = "";
    String lessonName = "";
    String nextLessonName = "";
    String nextLessonTime = "";
    long teacherId;
    long assistantId;
    long aiId;
    final Map<Long, Member> members = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();

    // The class clock and its schedule.
    private List<StageSpec> plan = new ArrayList<>();
    private long startMillis;
    private long[] startAt = new long[0];
    private int current = -1;
    private boolean finished;
    private boolean silent;
    private boolean refusing;
    private final List<Group> groups = new ArrayList<>();
    final Map<Integer, List<Exercise>> quizzes = new LinkedHashMap<>();
    final Map<Integer, Exercise> exercises = new LinkedHashMap<>();
    final Map<Long, Map<Integer, Answer>> answers = new HashMap<>();
    private int hongBaoPot;
    private int hongBaoRound = -1;
    private Random random = new Random();
    final List<JsonObject> abuseReports = new ArrayList<>();
    final List<JsonObject> evaluations = new ArrayList<>();
    private final Set<String> brokenLines = new HashSet<>();
    private final List<String> logUploads = new ArrayList<>();

    // Connections.
    private final List<Conn> conns = new ArrayList<>();
    private final Map<Long, List<String>> framesFrom = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "live-class-clock");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> nextTick;

    LiveClass(BackendServer server) {
        this.server = server;
        this.store = server.store;
        takeClassFromStore();
        startPlan(defaultPlan(), 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Public test / start API

    /** Whether the 课前预习 stage holds races (the race_url extra; LiveClassHttp serves them). */
    private boolean races;

    /** Turns the pre-class races on or off for the members who enter from now on. */
    public synchronized void setRaces(boolean on) {
        races = on;
    }

    public synchronized long classId() {
        return classId;
    }

    public synchronized long lessonId() {
        return lessonId;
    }

    public synchronized String imGroupId() {
        return "vsclass_" + classId + "_" + lessonId;
    }

    /** The class code shown to a school instructor (the 课程准备中 stage's invitation_code). */
    public synchronized String invitationCode() {
        return String.format("%06d", (classId * 7919 + lessonId) % 1000000);
    }

    public synchronized List<Long> studentIds() {
        List<Long> out = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.student()) {
                out.add(m.id);
            }
        }
        return out;
    }

    public synchronized long teacherId() {
        return teacherId;
    }

    public synchronized long assistantId() {
        return assistantId;
    }

    /** The member's classroom token (what ws_url and the HTTP links carry), or null when not in the class. */
    public synchronized String tokenFor(long userId) {
        Member m = members.get(userId);
        return m == null || ROLE_AI.equals(m.role) ? null : m.token;
    }

    /** The websocket URL for a token (any string: unknown ones get close code 3005). */
    public String wsUrl(String userToken) {
        String base = server.url().replaceFirst("^http", "ws");
        return base + "/ws/live/" + classId() + "?token=" + (userToken == null ? "" : userToken);
    }

    /**
     * The extras the account menu's live-class action hands to /jalrorixWangXiao/openClass for this user
     * (Strings and Booleans), or null when the user is not in the class.
     */
    public Map<String, Object> classExtras(long userId) {
        JsonObject json = extrasJson(userId);
        if (json == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (e.getValue().getAsJsonPrimitive().isBoolean()) {
                out.put(e.getKey(), e.getValue().getAsBoolean());
            } else {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    /** The same extras as the JSON object the menu action carries in "maps"; null when not in the class. */
    synchronized JsonObject extrasJson(long userId) {
        Member m = members.get(userId);
        if (m == null || ROLE_AI.equals(m.role)) {
            return null;
        }
        JsonObject urls = new JsonObject();
        for (String key : Arrays.asList("pk_info", "class_score", "exercises_review", "next_lesson", "exercise",
                "survey", "reward_task")) {
            urls.addProperty(key, link(m, key));
        }
        String start = Instant.ofEpochMilli(startMillis).atZone(ZoneId.systemDefault()).format(ISO);
        return obj("ws_url", wsUrl(m.token), "start_at", start, "im_group_id", imGroupId(),
                "http_urls", Out.GSON.toJson(urls), "race_url", races ? link(m, "races") : "", "hasIM", true,
                // The teacher watches over the class in the room (school-instructor mode); staff need no face
                // check or quick evaluation, which are the students'.
                "isSchoolInstructor", ROLE_TEACHER.equals(m.role), "hasCamera", m.student(),
                "hasFastEvaluation", m.student());
    }

    /** The route of the replay (ReviewActivity), which the account menu opens once the class is over. */
    static final String REVIEW_ROUTE = "/jalrorixWangXiao/review";

    /**
     * The extras of the account menu's replay action (Strings, Longs and Booleans), or null while the class is
     * not over (replay in the making or finished) or the user is not in it.
     */
    public Map<String, Object> reviewExtras(long userId) {
        JsonObject json = reviewExtrasJson(userId);
        if (json == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            com.google.gson.JsonPrimitive p = e.getValue().getAsJsonPrimitive();
            out.put(e.getKey(), p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsLong() : p.getAsString());
        }
        return out;
    }

    synchronized JsonObject reviewExtrasJson(long userId) {
        sync();
        Member m = members.get(userId);
        if (m == null || ROLE_AI.equals(m.role) || !(finished || current >= 0 && REPLAY.equals(plan.get(current).name))) {
            return null;
        }
        JsonObject extras = extrasJson(userId);
        return obj("review_url", link(m, "review"), "video_url", videoUrl() + "&review=1", "title",
                className + "（" + lessonName + "）", "class_id", classId, "lesson_id", lessonId, "user_id", m.id,
                "user_name", m.name, "user_head_img", headImg(m.id), "http_urls", extras.get("http_urls").getAsString(),
                "submit_url", link(m, "review_submit"));
    }

    /** ReviewData of the replay: the stages (times on the recording, which runs from the class start), users, groups. */
    synchronized JsonObject reviewJson(Member m) {
        JsonArray users = new JsonArray();
        for (Member s : members.values()) {
            if (s.student()) {
                users.add(obj("user_id", s.id, "name", s.name, "head_img", headImg(s.id)));
            }
        }
        JsonArray groupInfo = new JsonArray();
        for (Group g : groups) {
            groupInfo.add(obj("id", g.id, "name", g.name, "slogan", g.slogan, "img", base() + "/app/img/group" + g.id + ".png",
                    "user_id_list", Out.GSON.toJsonTree(g.users)));
        }
        return obj("stage", scheduleJson(m, false).get("stages"), "users", users, "group_info", groupInfo);
    }

    /** Length of the whole class on its plan: the replay's recording. */
    synchronized long classDurationMs() {
        long total = 0;
        for (StageSpec s : plan) {
            total += s.durationMs;
        }
        return total;
    }

    /** A short line for the account menu: class, lesson and current stage. */
    synchronized String menuText() {
        sync();
        String stage = current < 0 ? "未开始" : finished ? "已结束" : plan.get(current).name;
        return className + " · " + stage;
    }

    /** Ms since the class start (the start_at extra) on the server's clock; negative before it. */
    public synchronized long classTime() {
        return now();
    }

    /** Index of the current stage; -1 before the start. */
    public synchronized int currentStageIndex() {
        sync();
        return current;
    }

    /** Name of the current stage; null before the start. */
    public synchronized String currentStageName() {
        sync();
        return current < 0 ? null : plan.get(current).name;
    }

    public synchronized List<StageSpec> plan() {
        return new ArrayList<>(plan);
    }

    /** Moves the class to the stage (as a member's enter_stage does) and tells every connection. */
    public synchronized void enterStage(int index) {
        if (index < 0 || index >= plan.size()) {
            throw new IllegalArgumentException("no stage " + index + " in " + plan);
        }
        sync();
        enter(index, now());
        scheduleTick();
    }

    /** Moves to the next stage with that name after the current one (else the first with it). */
    public synchronized void enterStage(String stageName) {
        sync();
        int found = -1;
        for (int i = 0; i < plan.size(); i++) {
            if (plan.get(i).name.equals(stageName) && (found < 0 || (found <= current && i > current))) {
                found = i;
            }
        }
        if (found < 0) {
            throw new IllegalArgumentException("no stage " + stageName + " in " + plan);
        }
        enterStage(found);
    }

    /**
     * Starts the class again with the plan, started elapsedMs ago (negative: starts later). Every connection
     * is closed with 3007 (class reset); answers, groups, red packets and flowers start afresh.
     */
    public void restart(List<StageSpec> newPlan, long elapsedMs) {
        synchronized (store) {
            synchronized (this) {
                closeEvery(3007, "课程已重置");
                takeClassFromStore();
                startPlan(newPlan, elapsedMs);
            }
        }
    }

    /** Ends the class now: every connection is closed with 3003 and new ones get it too. */
    public synchronized void finish() {
        finished = true;
        if (nextTick != null) {
            nextTick.cancel(false);
        }
        closeEvery(3003, "网课已经结束");
    }

    /** Closes every connection with the code (3001-3007 terminal for the app, 3008-3010 and others reconnect). */
    public synchronized void closeAll(int code, String reason) {
        closeEvery(code, reason);
    }

    /** Closes the user's connections with the code; the others hear user_leave. */
    public synchronized void close(long userId, int code, String reason) {
        for (Conn c : new ArrayList<>(conns)) {
            if (c.member != null && c.member.id == userId) {
                c.closeWith(code, reason);
                dropped(c, true);
            }
        }
    }

    /**
     * While silent the server sends nothing (no welcome, pong, replies or broadcasts; close frames still go
     * out), so the app's 30 s watchdog reconnects. Incoming messages are still acted on.
     */
    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** While refusing, the websocket handshake is answered with 503 (the server is down for new connections). */
    public synchronized void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    synchronized boolean isRefusing() {
        return refusing;
    }

    /** Open websocket connections (refused ones are not counted). */
    public synchronized int connectionCount() {
        int n = 0;
        for (Conn c : conns) {
            if (c.member != null) {
                n++;
            }
        }
        return n;
    }

    public synchronized boolean isOnline(long userId) {
        Member m = members.get(userId);
        return m != null && m.living;
    }

    /** The frames the user sent over the websocket, oldest first. */
    public synchronized List<String> framesFrom(long userId) {
        List<String> list = framesFrom.get(userId);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** The level (0-5) the user gave in the quick evaluation / survey, or null. */
    public synchronized Integer surveyLevel(long userId) {
        Member m = members.get(userId);
        return m == null ? null : m.surveyLevel;
    }

    /** The image_dir of the screenshot the user saved last (save_capture), or null. */
    public synchronized String captureOf(long userId) {
        Member m = members.get(userId);
        return m == null ? null : m.captureDir;
    }

    /** The group id a student is in, 0 when none. */
    public synchronized long groupOf(long userId) {
        Member m = members.get(userId);
        return m == null ? 0 : m.group;
    }

    /** What the user grabbed in the current or last red-packet round, in fen. */
    public synchronized int hongBaoCents(long userId) {
        Member m = members.get(userId);
        return m == null ? 0 : m.hongBaoCount;
    }

    /**
     * A broken video line (route key line1…line3 of /api/app/video_route) delivers a cut-off file, so its length
     * no longer matches /api/app/video-size and the app switches lines by itself.
     */
    public synchronized void setLineBroken(String routeKey, boolean broken) {
        if (broken) {
            brokenLines.add(routeKey);
        } else {
            brokenLines.remove(routeKey);
        }
    }

    public synchronized boolean isLineBroken(String routeKey) {
        return brokenLines.contains(routeKey);
    }

    synchronized void logUploaded(String type, int bytes) {
        logUploads.add(type + ":" + bytes);
    }

    /** Spoken-answer results and quick evaluations the class got (as recorded), oldest first. */
    public synchronized List<String> evaluations() {
        List<String> out = new ArrayList<>();
        for (JsonObject e : evaluations) {
            out.add(Out.GSON.toJson(e));
        }
        return out;
    }

    /** Abuse reports members sent (report_abuse), as JSON, oldest first. */
    public synchronized List<String> abuseReports() {
        List<String> out = new ArrayList<>();
        for (JsonObject e : abuseReports) {
            out.add(Out.GSON.toJson(e));
        }
        return out;
    }

    void shutdown() {
        synchronized (this) {
            if (nextTick != null) {
                nextTick.cancel(false);
            }
            closeEvery(1001, "server shutdown");
        }
        timer.shutdownNow();
    }

    // ---------------------------------------------------------------------------------------------
    // Class set-up

    /** Takes the teacher's running class and its current lesson from Store (the caller holds its lock or owns it). */
    private void takeClassFromStore() {
        Store.User teacher = null;
        for (Store.User u : store.users.values()) {
            if ("teacher".equals(u.role)) {
                teacher = u;
                break;
            }
        }
        Store.VsClass cls = null;
        Store.Application app = null;
        for (Store.Application a : store.apps.values()) {
            if (teacher != null && a.teacherId == teacher.id && "2".equals(a.status) && !a.classes.isEmpty()
                    && (app == null || "1".equals(Store.courseState(a)) && !"1".equals(Store.courseState(app)))) {
                app = a;
                cls = store.classes.get(a.classes.get(0));
            }
        }
        Map<Long, Member> old = new HashMap<>(members);
        members.clear();
        tokens.clear();
        if (teacher == null || cls == null) {
            return;
        }
        classId = cls.id;
        className = cls.name;
        Store.Lesson lesson = null;
        Store.Lesson next = null;
        for (Store.Lesson l : app.calendar) {
            if (lesson != null) {
                next = l;
                break;
            }
            if (l.end.isAfter(LocalDateTime.now())) {
                lesson = l;
            }
        }
        if (lesson == null && !app.calendar.isEmpty()) {
            lesson = app.calendar.get(app.calendar.size() - 1);
        }
        lessonId = lesson == null ? cls.id : lesson.itemId;
        lessonName = lesson == null ? app.name : lesson.itemName;
        nextLessonName = next == null ? "" : next.itemName;
        nextLessonTime = next == null ? "" : next.start.format(Store.TIME);
        teacherId = teacher.id;
        assistantId = cls.assistantId == null ? 0 : cls.assistantId;
        aiId = 900000000L + cls.id;
        addMember(teacher.id, teacher.name, ROLE_TEACHER, old);
        if (cls.assistantId != null && store.users.containsKey(cls.assistantId)) {
            addMember(cls.assistantId, store.users.get(cls.assistantId).name, ROLE_ASSISTANT, old);
        }
        addMember(aiId, "AI小助教", ROLE_AI, old);
        for (Long sid : cls.students) {
            Store.User s = store.users.get(sid);
            if (s != null) {
                addMember(s.id, s.name, ROLE_STUDENT, old);
            }
        }
    }

    private void addMember(long id, String name, String role, Map<Long, Member> old) {
        // A member keeps its token across restarts, so URLs handed out stay valid.
        String token = old.containsKey(id) ? old.get(id).token : Store.token(24);
        Member m = new Member(id, name, role, token);
        members.put(id, m);
        tokens.put(token, id);
    }

    private void startPlan(List<StageSpec> newPlan, long elapsedMs) {
        if (newPlan == null || newPlan.isEmpty()) {
            throw new IllegalArgumentException("empty plan");
        }
        plan = new ArrayList<>(newPlan);
        startMillis = System.currentTimeMillis() - elapsedMs;
        startAt = new long[plan.size()];
        current = -1;
        finished = false;
        replan(0, 0);
        groups.clear();
        groups.add(new Group(classId * 10 + 1, "火箭队", "勇往直前，永不言败"));
        groups.add(new Group(classId * 10 + 2, "闪电队", "快人一步，聪明过人"));
        answers.clear();
        abuseReports.clear();
        evaluations.clear();
        framesFrom.clear();
        hongBaoRound = -1;
        random = new Random(lessonId * 31 + classId);
        buildQuizzes();
        sync();
        scheduleTick();
    }

    /** Lays out the planned start of every stage from index on, from the given start. */
    private void replan(int from, long at) {
        startAt[from] = at;
        for (int i = from + 1; i < plan.size(); i++) {
            startAt[i] = startAt[i - 1] + plan.get(i - 1).durationMs;
        }
    }

    /**
     * Three multiplication questions per interrupt quiz stage, made from the lesson id (the same for a lesson); the
     * second quiz's last one is a sentence to read aloud instead.
     */
    private void buildQuizzes() {
        quizzes.clear();
        exercises.clear();
        int quiz = 0;
        List<Integer> asked = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            if (!INTERRUPT.equals(plan.get(i).name)) {
                continue;
            }
            quiz++;
            List<Exercise> list = new ArrayList<>();
            for (int j = 0; j < EXERCISES_PER_QUIZ; j++) {
                int id = (int) (lessonId % 100000) * 100 + quiz * 10 + j + 1;
                // Seeds next to each other give alike first draws, so the seed is spread first.
                Random r = new Random((lessonId * 1000 + quiz * 10 + j) * 0x9E3779B97F4A7C15L);
                r.nextInt();
                int a;
                int b;
                do {
                    a = 2 + r.nextInt(8);
                    b = 2 + r.nextInt(8);
                } while (asked.contains(a * 10 + b) && asked.size() < 64);
                asked.add(a * 10 + b);
                int answer = a * b;
                List<Integer> values = new ArrayList<>();
                values.add(answer);
                for (int d = 1; values.size() < 4; d++) {
                    for (int v : new int[]{answer + d * (b == a ? 1 : Math.min(a, b)), answer - d}) {
                        if (v > 0 && !values.contains(v) && values.size() < 4) {
                            values.add(v);
                        }
                    }
                }
                Collections.shuffle(values, r);
                JsonArray options = new JsonArray();
                for (int v : values) {
                    options.add(obj("content_type", "文字", "content", String.valueOf(v), "is_correct", v == answer));
                }
                String analyse = a + " × " + b + " = " + answer;
                JsonObject ex = obj("id", id, "type", "单选题", "sub_type", "文字选择",
                        "question", obj("text", a + " × " + b + " = ?", "text_type", "文字", "input", "", "input_type", "选择",
                                "reference", "", "reference_type", "", "attach", "", "attach_type", ""),
                        "options", options, "source_sequence", new JsonArray(), "destination_sequence", new JsonArray(),
                        "correct_answer", String.valueOf(values.indexOf(answer) + 1), "max_duration", 30,
                        "difficulty_level", "简单", "score", EXERCISE_SCORE,
                        "analyse", obj("simple_text", analyse, "rich_text_url", "", "audio_url", "", "video_url", ""),
                        "answer_analyse", analyse, "nonautomaticPlay", false);
                if (quiz == 2 && j == EXERCISES_PER_QUIZ - 1) {
                    ex = readAloud(id);
                }
                Exercise e = new Exercise(id, i, ex);
                list.add(e);
                exercises.put(id, e);
            }
            quizzes.put(i, list);
        }
    }

    /** The second quiz's last exercise: a sentence read aloud (answered by voice, input_type 语音). */
    private static JsonObject readAloud(int id) {
        String text = "I like reading books.";
        return obj("id", id, "type", "朗读题", "sub_type", "句子朗读",
                "question", obj("text", text, "text_type", "文字", "input", "", "input_type", "语音",
                        "reference", "", "reference_type", "", "attach", "", "attach_type", ""),
                "options", new JsonArray(), "source_sequence", new JsonArray(), "destination_sequence", new JsonArray(),
                "correct_answer", "", "max_duration", 30, "difficulty_level", "简单", "score", EXERCISE_SCORE,
                "analyse", obj("simple_text", "朗读：" + text, "rich_text_url", "", "audio_url", "", "video_url", ""),
                "answer_analyse", "朗读：" + text, "nonautomaticPlay", false);
    }

    // ---------------------------------------------------------------------------------------------
    // The clock and the stage machine

    private long now() {
        return System.currentTimeMillis() - startMillis;
    }

    /** Moves the current stage along the clock: each stage whose time ran out hands over to the next. */
    private void sync() {
        while (!finished && !plan.isEmpty()) {
            long t = now();
            if (current < 0) {
                if (t < startAt[0]) {
                    return;
                }
                enter(0, startAt[0]);
            } else if (t >= startAt[current] + plan.get(current).durationMs) {
                if (current == plan.size() - 1) {
                    finished = true;
                    closeEvery(3003, "网课已经结束");
                    return;
                }
                enter(current + 1, startAt[current] + plan.get(current).durationMs);
            } else {
                return;
            }
        }
    }

    private void scheduleTick() {
        if (nextTick != null) {
            nextTick.cancel(false);
        }
        if (finished || plan.isEmpty()) {
            return;
        }
        long due = current < 0 ? startAt[0] : startAt[current] + plan.get(current).durationMs;
        long delay = Math.max(0, due - now());
        nextTick = timer.schedule(() -> {
            synchronized (LiveClass.this) {
                sync();
                scheduleTick();
            }
        }, delay + 1, TimeUnit.MILLISECONDS);
    }

    /** Makes stage index current from class time at, runs what the stage brings and tells every connection. */
    private void enter(int index, long at) {
        current = index;
        replan(index, at);
        String name = plan.get(index).name;
        if (hasGrouping() && index > lastIndexOf(FANPAI, FANPAI_RESULT, GROUP_RESULT) || !hasGrouping()
                || FANPAI_RESULT.equals(name) || GROUP_RESULT.equals(name)) {
            assignUngrouped();
        }
        switch (name) {
            case FANPAI_RESULT:
            case GROUP_RESULT:
                broadcast("finished_group", obj("users", groupedUsers()));
                broadcast("groups", obj("groups", groupsJson()));
                break;
            case HONGBAO_PREPARE:
                startHongBaoRound(index);
                break;
            case HONGBAO:
                if (hongBaoRound < 0 || hongBaoRound != indexBefore(index, HONGBAO_PREPARE)) {
                    startHongBaoRound(index);
                }
                break;
            case HONGBAO_RESULT:
                endHongBaoRound();
                break;
            case INTERRUPT_RESULT:
                broadcast("pk_summary", pkSummary(indexBefore(index, INTERRUPT)));
                broadcast("users", obj("users", scoreUsers()));
                broadcast("groups", obj("groups", groupsJson()));
                break;
            case VIDEO:
                for (Conn c : conns) {
                    if (c.member != null && c.member.student() && c.member.faceSwitchOn) {
                        c.send("query_user_state", new JsonObject());
                    }
                }
                break;
            default:
                break;
        }
        broadcast("enter_stage", obj("stage_index", index, "start_at", at));
    }

    private boolean hasGrouping() {
        return lastIndexOf(FANPAI, FANPAI_RESULT, GROUP_RESULT) >= 0;
    }

    private int lastIndexOf(String... names) {
        int last = -1;
        for (int i = 0; i < plan.size(); i++) {
            if (Arrays.asList(names).contains(plan.get(i).name)) {
                last = i;
            }
        }
        return last;
    }

    /** The last stage with that name at or before index; -1 when none. */
    private int indexBefore(int index, String name) {
        for (int i = Math.min(index, plan.size() - 1); i >= 0; i--) {
            if (plan.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON shapes (field names as the app's beans: Welcome, Schedule, Room, Video, PkResult …)

    String base() {
        return server.url();
    }

    String link(Member m, String name) {
        return base() + "/live/" + classId + "/" + name + "?token=" + m.token;
    }

    String headImg(long id) {
        return base() + "/app/img/" + (id == aiId ? "ai_assistant" : "user" + id) + ".png";
    }

    String videoId() {
        return "lesson" + lessonId;
    }

    String videoUrl() {
        return base() + "/live/" + classId + "/video.mp4?video=" + videoId();
    }

    /** Length of the lesson video: all 视频授课 and 课间休息 stages one after another. */
    public synchronized long videoDurationMs() {
        long total = 0;
        for (StageSpec s : plan) {
            if (VIDEO.equals(s.name) || REST.equals(s.name)) {
                total += s.durationMs;
            }
        }
        return total;
    }

    private JsonObject welcomeJson(Member m) {
        return obj("id", m.id, "living", m.living, "name", m.name, "head_img", headImg(m.id), "group", m.group,
                "rank_in_class", rankInClass(m), "rank_in_group", rankInGroup(m), "is_break", false);
    }

    synchronized JsonObject scheduleJson(Member m, boolean noContent) {
        JsonArray stages = new JsonArray();
        long video = 0;
        for (int i = 0; i < plan.size(); i++) {
            StageSpec s = plan.get(i);
            long duration = i < current ? startAt[i + 1] - startAt[i] : s.durationMs;
            String state = i < current ? "已结束" : i == current ? "进行中" : "未开始";
            JsonObject stage = obj("index", i, "name", s.name, "display_name", s.name, "duration", duration,
                    "max_duration", s.durationMs, "start_at", startAt[i], "state", state);
            if (!noContent) {
                stage.add("content", content(m, i, video));
            }
            if (VIDEO.equals(s.name) || REST.equals(s.name)) {
                video += s.durationMs;
            }
            stages.add(stage);
        }
        // A client that already holds the schedule asks without contents: it gets a partial one, which patches
        // the times and keeps the contents it has.
        return obj("total_stage", plan.size(), "current_stage", current, "partial", noContent, "stages", stages);
    }

    private JsonElement content(Member m, int index, long videoStart) {
        String name = plan.get(index).name;
        switch (name) {
            case PREPARE:
                return obj("invitation_code", invitationCode());
            case VIDEO:
            case REST:
                return obj("url", videoUrl(), "video_start_at", videoStart);
            case INTERRUPT: {
                JsonArray list = new JsonArray();
                for (Exercise e : quizzes.get(index)) {
                    list.add(e.json);
                }
                return obj("exercises", list);
            }
            case INTERRUPT_RESULT:
                // True when another quiz is still to come in this lesson.
                return obj("is_prepare_interrupt", lastIndexOf(INTERRUPT) > index);
            case HOMEWORK:
                return homework(m);
            default:
                return new JsonObject();
        }
    }

    /** The homework card (Zuoye: img_url, tips, title, exercise[{title, score, target}]). */
    JsonObject homework(Member m) {
        JsonArray list = new JsonArray();
        list.add(obj("title", "复习：" + lessonName + "课堂练习", "score", 5, "target", link(m, "homework/1")));
        if (!nextLessonName.isEmpty()) {
            list.add(obj("title", "预习：" + nextLessonName, "score", 5, "target", link(m, "homework/2")));
        }
        return obj("img_url", base() + "/app/img/homework" + lessonId + ".png", "tips", "完成作业可获得学分",
                "title", lessonName + "课后作业", "exercise", list);
    }

    JsonObject classJson() {
        return obj("id", classId, "class_name", className, "school_name", Store.PARTNER);
    }

    JsonObject lessonJson() {
        Member teacher = members.get(teacherId);
        Member assistant = members.get(assistantId);
        JsonObject l = obj("id", lessonId, "lesson_name", lessonName, "lesson_instroduction", className + " " + lessonName);
        person(l, "teacher_", teacher, "主讲老师");
        person(l, "instructor_", assistant, "辅导老师");
        person(l, "AI_instructor_", members.get(aiId), "AI助教");
        return l;
    }

    private void person(JsonObject l, String prefix, Member m, String title) {
        if (m == null) {
            return;
        }
        int surveys = 0;
        int good = 0;
        for (Member s : members.values()) {
            if (s.surveyLevel != null && s.surveyLevel > 0) {
                surveys++;
                good += s.surveyLevel >= 4 ? 1 : 0;
            }
        }
        l.addProperty(prefix + "name", m.name);
        l.addProperty(prefix + "id", m.id);
        l.addProperty(prefix + "head_img", headImg(m.id));
        l.addProperty(prefix + "full_body_shot", base() + "/app/img/body" + m.id + ".png");
        l.addProperty(prefix + "sign", title);
        l.addProperty(prefix + "introduction", m.name + "，" + className + "的" + title + "。");
        l.addProperty(prefix + "favorable_good_rate", surveys == 0 ? 0f : good / (float) surveys);
        l.addProperty(prefix + "flower_count", m.flowersReceived);
    }

    JsonArray groupsJson() {
        JsonArray out = new JsonArray();
        int quiz = current < 0 ? -1 : indexBefore(current, INTERRUPT);
        for (Group g : groups) {
            long total = 0;
            long last = 0;
            for (Long uid : g.users) {
                total += score(uid, -1);
                last += quiz < 0 ? 0 : score(uid, quiz);
            }
            out.add(obj("id", g.id, "name", g.name, "img", base() + "/app/img/group" + g.id + ".png", "slogan", g.slogan,
                    "total_socre", total, "score", last, "user_id_list", new ArrayList<>(g.users)));
        }
        return out;
    }

    JsonObject userJson(Member m) {
        int finished = 0;
        int correct = 0;
        for (Answer a : answersOf(m.id).values()) {
            finished++;
            correct += a.correct ? 1 : 0;
        }
        float rate = finished == 0 ? 0f : correct / (float) finished;
        int score = score(m.id, -1);
        JsonObject face = obj("switchon", m.faceSwitchOn, "userpresent", m.userPresent, "focus", m.focus,
                "integrity", m.faceSwitchOn ? 100 : 0, "reason", "");
        return obj("id", m.id, "living", m.living, "name", m.name, "role", m.role, "head_img", headImg(m.id),
                "group", m.group, "current_score", score, "class_score", score, "praise_list", new ArrayList<>(m.praiseList),
                "flower_count", m.student() ? m.flowersLeft : m.flowersReceived,
                "total_hong_bao_count", m.totalHongBao, "hong_bao_count", m.hongBaoCount,
                "exercises_results", exerciseResults(m.id), "finished_exercises_count", finished,
                "correct_exercises_count", correct, "exercises_correct_rate", rate, "full_atendance_rate", m.entered ? 1f : 0f,
                "correct_rate", rate, "contacts", new JsonArray(), "allowed_to_hong_bao", m.allowedHongBao,
                "hong_bao_title", m.hongBaoTitle, "rank_in_class", rankInClass(m), "rank_in_group", rankInGroup(m),
                "is_later", late(m) ? 1 : 0, "is_break", false, "is_leave_earlier", m.leftEarly ? 1 : 0,
                "absenteeism_lesson_count", 0, "praise_count", m.praiseList.size(), "achieve_count", medals(m).size(),
                "pk_win_rate", pkWinRate(m), "banned_end", m.bannedEnd, "face_detect_state", face);
    }

    private JsonArray usersJson() {
        JsonArray out = new JsonArray();
        for (Member m : members.values()) {
            out.add(userJson(m));
        }
        return out;
    }

    synchronized JsonObject roomJson(Member m) {
        JsonObject links = new JsonObject();
        for (String key : Arrays.asList("leave_room", "submit_exercise", "survey", "pk_info", "class_score",
                "exercises_review", "next_lesson", "exercise", "reward_task")) {
            links.addProperty(key, link(m, key));
        }
        return obj("class", classJson(), "lesson", lessonJson(), "groups", groupsJson(), "users", usersJson(),
                "links", links);
    }

    /** The per-user score fields the "users" message patches (students only). */
    private JsonArray scoreUsers() {
        JsonArray out = new JsonArray();
        for (Member m : members.values()) {
            if (!m.student()) {
                continue;
            }
            JsonObject u = userJson(m);
            JsonObject part = new JsonObject();
            for (String key : Arrays.asList("id", "correct_exercises_count", "correct_rate", "exercises_correct_rate",
                    "current_score", "finished_exercises_count", "rank_in_class", "rank_in_group", "exercises_results")) {
                part.add(key, u.get(key));
            }
            out.add(part);
        }
        return out;
    }

    private JsonArray groupedUsers() {
        JsonArray out = new JsonArray();
        for (Member m : members.values()) {
            if (m.student()) {
                out.add(obj("id", m.id, "group", m.group));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Scores, ranks, PK

    Map<Integer, Answer> answersOf(long userId) {
        Map<Integer, Answer> map = answers.get(userId);
        return map == null ? Collections.<Integer, Answer>emptyMap() : map;
    }

    /** Points of the user's answers in one quiz stage, or in all of them (stageIndex -1). */
    int score(long userId, int stageIndex) {
        int total = 0;
        for (Answer a : answersOf(userId).values()) {
            if (stageIndex < 0 || a.stageIndex == stageIndex) {
                total += a.score;
            }
        }
        return total;
    }

    long speed(long userId, int stageIndex) {
        long total = 0;
        for (Answer a : answersOf(userId).values()) {
            if (stageIndex < 0 || a.stageIndex == stageIndex) {
                total += a.speed;
            }
        }
        return total;
    }

    /** Per exercise of the lesson's quizzes in order: points won, or -2 from the first one not answered on. */
    private List<Long> exerciseResults(long userId) {
        List<Long> out = new ArrayList<>();
        Map<Integer, Answer> mine = answersOf(userId);
        for (Exercise e : exercises.values()) {
            Answer a = mine.get(e.id);
            out.add(a == null ? -2L : (long) a.score);
        }
        return out;
    }

    /** Students by points (then less time, then id), best first. */
    List<Member> ranking(List<Member> among, final int stageIndex) {
        List<Member> list = new ArrayList<>(among);
        Collections.sort(list, new Comparator<Member>() {
            @Override
            public int compare(Member a, Member b) {
                int c = Integer.compare(score(b.id, stageIndex), score(a.id, stageIndex));
                if (c == 0) {
                    c = Long.compare(speed(a.id, stageIndex), speed(b.id, stageIndex));
                }
                return c != 0 ? c : Long.compare(a.id, b.id);
            }
        });
        return list;
    }

    List<Member> students() {
        List<Member> out = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.student()) {
                out.add(m);
            }
        }
        return out;
    }

    /** 0-based place among the class's students; -1 for staff (not ranked). */
    int rankInClass(Member m) {
        return m.student() ? ranking(students(), -1).indexOf(m) : -1;
    }

    /** 0-based place in the student's group; -1 when not in a group. */
    int rankInGroup(Member m) {
        Group g = group(m.group);
        if (!m.student() || g == null) {
            return -1;
        }
        List<Member> mates = new ArrayList<>();
        for (Long uid : g.users) {
            mates.add(members.get(uid));
        }
        return ranking(mates, -1).indexOf(m);
    }

    Group group(long id) {
        for (Group g : groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    boolean late(Member m) {
        int firstVideo = -1;
        for (int i = 0; i < plan.size() && firstVideo < 0; i++) {
            firstVideo = VIDEO.equals(plan.get(i).name) ? i : -1;
        }
        return m.entered && firstVideo >= 0 && firstVideo <= current && m.firstEnterAt > startAt[firstVideo];
    }

    /** Share of the finished quizzes the student's group won. */
    private float pkWinRate(Member m) {
        int played = 0;
        int won = 0;
        for (Integer stage : quizzes.keySet()) {
            if (current > stage && m.group != 0) {
                played++;
                won += m.group == winner(stage) ? 1 : 0;
            }
        }
        return played == 0 ? 0f : won / (float) played;
    }

    /** The group with the higher average in the quiz stage (all quizzes when -1); 0 on a draw. */
    long winner(int stageIndex) {
        long best = 0;
        double bestAvg = -1;
        boolean draw = false;
        for (Group g : groups) {
            double avg = average(g, stageIndex);
            if (avg > bestAvg) {
                bestAvg = avg;
                best = g.id;
                draw = false;
            } else if (avg == bestAvg) {
                draw = true;
            }
        }
        return draw ? 0 : best;
    }

    double average(Group g, int stageIndex) {
        if (g.users.isEmpty()) {
            return 0;
        }
        long total = 0;
        for (Long uid : g.users) {
            total += score(uid, stageIndex);
        }
        return total / (double) g.users.size();
    }

    /** PkResult list for one quiz stage (-1: the whole lesson): groups with their members ranked. */
    JsonArray pkResults(int stageIndex) {
        JsonArray out = new JsonArray();
        List<Exercise> asked = new ArrayList<>();
        for (Exercise e : exercises.values()) {
            if (stageIndex < 0 ? e.stageIndex <= current : e.stageIndex == stageIndex) {
                asked.add(e);
            }
        }
        for (Group g : groups) {
            List<Member> mates = new ArrayList<>();
            for (Long uid : g.users) {
                mates.add(members.get(uid));
            }
            JsonArray rank = new JsonArray();
            long total = 0;
            for (Member m : ranking(mates, stageIndex)) {
                int correct = 0;
                int wrong = 0;
                for (Exercise e : asked) {
                    Answer a = answersOf(m.id).get(e.id);
                    if (a != null) {
                        correct += a.correct ? 1 : 0;
                        wrong += a.correct ? 0 : 1;
                    }
                }
                int score = score(m.id, stageIndex);
                long speed = speed(m.id, stageIndex);
                total += score;
                rank.add(obj("user_id", m.id, "name", m.name, "head_img", headImg(m.id), "score", score, "speed", speed,
                        "correct_exercises", correct, "error_exercises", wrong,
                        "unfinish_exercises", asked.size() - correct - wrong, "exercise_total_time", (int) (speed / 1000),
                        "correct_rate", correct + wrong == 0 ? 0f : correct / (float) (correct + wrong),
                        "finished_exercise", !asked.isEmpty() && correct + wrong == asked.size()));
            }
            out.add(obj("group_id", g.id, "name", g.name, "img", base() + "/app/img/group" + g.id + ".png",
                    "average_score", (int) Math.round(average(g, stageIndex)), "score", total, "rank", rank));
        }
        return out;
    }

    private JsonObject pkSummary(int stageIndex) {
        return obj("groups_results", stageIndex < 0 ? new JsonArray() : pkResults(stageIndex));
    }

    /** Medal keys the student earned this lesson (url key, name, comment). */
    List<String[]> medals(Member m) {
        List<String[]> out = new ArrayList<>();
        if (!m.student()) {
            return out;
        }
        if (m.entered && !late(m) && !m.leftEarly) {
            out.add(new String[]{"attendance", "全勤之星", "准时上课，坚持到最后"});
        }
        int finished = answersOf(m.id).size();
        int correct = 0;
        for (Answer a : answersOf(m.id).values()) {
            correct += a.correct ? 1 : 0;
        }
        if (finished > 0 && correct * 5 >= finished * 4) {
            out.add(new String[]{"answer", "答题达人", "答题正确率达到80%"});
        }
        if (m.group != 0 && !quizzes.isEmpty() && current > lastIndexOf(INTERRUPT) && winner(-1) == m.group) {
            out.add(new String[]{"pk", "团队之星", "所在战队赢得了PK"});
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Groups and red packets

    private void assignUngrouped() {
        for (Member m : members.values()) {
            if (m.student() && m.group == 0) {
                assign(m);
            }
        }
    }

    /** Puts the student into the smaller group and tells everybody (assign_group). */
    private void assign(Member m) {
        Group pick = null;
        for (Group g : groups) {
            if (pick == null || g.users.size() < pick.users.size()) {
                pick = g;
            }
        }
        pick.users.add(m.id);
        m.group = pick.id;
        broadcast("assign_group", obj("user_id", m.id, "group_id", pick.id));
    }

    private void startHongBaoRound(int index) {
        hongBaoRound = indexBefore(index, HONGBAO_PREPARE) < 0 ? index : indexBefore(index, HONGBAO_PREPARE);
        hongBaoPot = HONGBAO_POT_CENTS;
        JsonArray users = new JsonArray();
        for (Member m : members.values()) {
            m.hongBaoCount = 0;
            m.hongBaoOpens = 0;
            m.hongBaoTitle = "";
            m.allowedHongBao = m.student() && m.living;
            users.add(obj("id", m.id, "allowed_to_hong_bao", m.allowedHongBao));
        }
        broadcast("prepare_hong_bao_falling", obj("users", users));
    }

    private void endHongBaoRound() {
        Member best = null;
        for (Member m : members.values()) {
            if (m.allowedHongBao && m.hongBaoCount > 0 && (best == null || m.hongBaoCount > best.hongBaoCount)) {
                best = m;
            }
        }
        JsonArray users = new JsonArray();
        for (Member m : members.values()) {
            if (!m.allowedHongBao) {
                continue;
            }
            m.hongBaoTitle = m == best ? "手气最佳" : m.hongBaoCount >= 50 ? "手气不错" : "再接再厉";
            users.add(obj("id", m.id, "hong_bao_count", m.hongBaoCount, "hong_bao_title", m.hongBaoTitle,
                    "total_hong_bao_count", m.totalHongBao));
        }
        hongBaoRound = -1;
        broadcast("hong_bao_stop_falling", obj("users", users));
    }

    private boolean hongBaoOpen() {
        return hongBaoRound >= 0 && current >= 0
                && (HONGBAO_PREPARE.equals(plan.get(current).name) || HONGBAO.equals(plan.get(current).name));
    }

    // ---------------------------------------------------------------------------------------------
    // Answers (from the websocket or the submit_exercise link)

    /** Records a user's answer: fields exercise_id, stage_index, is_correct, user_answer, score, speed. */
    synchronized String submit(Member m, JsonObject f) {
        sync();
        int exerciseId = Integer.parseInt(Exchange.str(f, "exercise_id"));
        Exercise e = exercises.get(exerciseId);
        if (e == null) {
            return "习题不存在";
        }
        if (!m.student()) {
            return "只有学员可以答题";
        }
        Map<Integer, Answer> mine = answers.get(m.id);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            answers.put(m.id, mine);
        }
        if (mine.containsKey(exerciseId)) {
            return null;
        }
        Answer a = new Answer();
        a.exerciseId = exerciseId;
        a.stageIndex = e.stageIndex;
        a.answer = Exchange.str(f, "user_answer");
        String key = e.json.get("correct_answer").getAsString();
        // The answer decides when it is in the exercise's own form ("2", "1and3"); else the client's verdict.
        a.correct = a.answer.matches("\\d+(and\\d+)*") ? a.answer.equals(key) : Boolean.parseBoolean(Exchange.str(f, "is_correct"));
        a.score = a.correct ? EXERCISE_SCORE : 0;
        String speed = Exchange.str(f, "speed");
        a.speed = speed.isEmpty() ? 0 : Math.max(0, (long) Double.parseDouble(speed));
        mine.put(exerciseId, a);
        boolean all = true;
        int correct = 0;
        int done = 0;
        for (Exercise q : quizzes.get(e.stageIndex)) {
            Answer qa = mine.get(q.id);
            all &= qa != null;
            if (qa != null) {
                done++;
                correct += qa.correct ? 1 : 0;
            }
        }
        if (all) {
            broadcast("finished_exercise", obj("user_id", m.id, "stage_index", e.stageIndex,
                    "score", score(m.id, e.stageIndex), "time_consume", speed(m.id, e.stageIndex),
                    "correct_rate", correct / (float) done));
        }
        broadcast("users", obj("users", scoreUsers()));
        return null;
    }

    /** exercises_statistics: per asked exercise, who answered right, who is in the room, who answered. */
    private JsonObject statistics() {
        JsonObject data = new JsonObject();
        List<Long> living = new ArrayList<>();
        for (Member m : students()) {
            if (m.living) {
                living.add(m.id);
            }
        }
        for (Exercise e : exercises.values()) {
            if (e.stageIndex > current) {
                continue;
            }
            List<Long> correct = new ArrayList<>();
            List<Long> finished = new ArrayList<>();
            for (Member m : students()) {
                Answer a = answersOf(m.id).get(e.id);
                if (a != null) {
                    finished.add(m.id);
                    if (a.correct) {
                        correct.add(m.id);
                    }
                }
            }
            data.add(String.valueOf(e.id), obj("correct_users", correct, "all_living_users", living,
                    "finished_users", finished));
        }
        return obj("msg_data", data);
    }

    /** The user leaves the class (leave_room link or message): the others hear user_leave. */
    synchronized void leave(Member m) {
        sync();
        m.leftEarly = current >= 0 && !REPLAY.equals(plan.get(current).name) && !finished;
        if (m.living) {
            m.living = false;
            broadcastExcept(m.id, "user_leave", userJson(m));
        }
    }

    synchronized Member memberByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : members.get(id);
    }

    synchronized void survey(Member m, int level) {
        m.surveyLevel = level;
        evaluations.add(obj("user_id", m.id, "level", level, "class_time", now()));
    }

    synchronized void capture(Member m, String imageDir) {
        m.captureDir = imageDir;
    }

    // ---------------------------------------------------------------------------------------------
    // Websocket

    /** The handshake answer for a connection to /ws/live/<classId>?token=…; the checks happen on open. */
    WebSocketListener connection(long pathClassId, String token) {
        return new Conn(pathClassId, token);
    }

    final class Conn extends WebSocketListener {
        final long pathClassId;
        final String token;
        Member member;
        WebSocket ws;
        boolean closed;

        Conn(long pathClassId, String token) {
            this.pathClassId = pathClassId;
            this.token = token;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (LiveClass.this) {
                ws = webSocket;
                conns.add(this);
                opened(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (LiveClass.this) {
                if (member != null && !closed) {
                    List<String> log = framesFrom.get(member.id);
                    if (log == null) {
                        log = new ArrayList<>();
                        framesFrom.put(member.id, log);
                    }
                    log.add(text);
                    handle(this, text);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            synchronized (LiveClass.this) {
                dropped(this, true);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (LiveClass.this) {
                dropped(this, true);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (LiveClass.this) {
                dropped(this, true);
            }
        }

        void send(String type, JsonElement data) {
            if (!silent && !closed && ws != null) {
                ws.send(Out.GSON.toJson(obj("type", type, "data", data)));
            }
        }

        void closeWith(int code, String reason) {
            if (!closed && ws != null) {
                ws.close(code, reason);
            }
        }
    }

    /** Checks the new connection (close codes 3001-3006), then welcome and new_user_enter. */
    private void opened(Conn c) {
        sync();
        Member m = memberByTokenUnlocked(c.token);
        int code = 0;
        String reason = null;
        if (c.pathClassId != classId) {
            code = 3001;
            reason = "网课不存在";
        } else if (finished) {
            code = 3003;
            reason = "网课已经结束";
        } else if (c.token == null || c.token.isEmpty() || !tokens.containsKey(c.token)) {
            code = 3005;
            reason = "需要登录";
        } else if (m == null || ROLE_AI.equals(m.role)) {
            code = 3004;
            reason = "没权限进入教室";
        } else if (now() < startAt[0] - OPENS_BEFORE_MS) {
            code = 3002;
            reason = "网课没有开始";
        }
        if (code != 0) {
            c.closeWith(code, reason);
            dropped(c, false);
            return;
        }
        // One device per user: the older connection hears 3006.
        for (Conn other : new ArrayList<>(conns)) {
            if (other != c && other.member == m) {
                other.closeWith(3006, "已在其它设备登录");
                dropped(other, false);
            }
        }
        c.member = m;
        boolean wasLiving = m.living;
        m.living = true;
        if (!m.entered) {
            m.entered = true;
            m.firstEnterAt = now();
        }
        m.leftEarly = false;
        if (m.student() && m.group == 0 && current >= 0
                && (!hasGrouping() || current > lastIndexOf(FANPAI, FANPAI_RESULT, GROUP_RESULT))) {
            assign(m);
        }
        if (m.student() && hongBaoOpen() && !m.allowedHongBao) {
            m.allowedHongBao = true;
        }
        c.send("welcome", welcomeJson(m));
        if (!wasLiving) {
            broadcastExcept(m.id, "new_user_enter", userJson(m));
        }
    }

    private Member memberByTokenUnlocked(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : members.get(id);
    }

    /** A connection ended; its user leaves when no other connection of theirs is open. */
    private void dropped(Conn c, boolean tellOthers) {
        if (c.closed) {
            return;
        }
        c.closed = true;
        conns.remove(c);
        Member m = c.member;
        if (m == null) {
            return;
        }
        for (Conn other : conns) {
            if (other.member == m) {
                return;
            }
        }
        if (m.living) {
            m.living = false;
            if (tellOthers) {
                broadcastExcept(m.id, "user_leave", userJson(m));
            }
        }
    }

    private void closeEvery(int code, String reason) {
        for (Conn c : new ArrayList<>(conns)) {
            c.closeWith(code, reason);
            dropped(c, false);
        }
    }

    private void broadcast(String type, JsonElement data) {
        for (Conn c : conns) {
            if (c.member != null) {
                c.send(type, data);
            }
        }
    }

    private void broadcastExcept(long userId, String type, JsonElement data) {
        for (Conn c : conns) {
            if (c.member != null && c.member.id != userId) {
                c.send(type, data);
            }
        }
    }

    private void sendTo(long userId, String type, JsonElement data) {
        for (Conn c : conns) {
            if (c.member != null && c.member.id == userId) {
                c.send(type, data);
            }
        }
    }

    private void sendToStaff(String type, JsonElement data) {
        for (Conn c : conns) {
            if (c.member != null && c.member.staff()) {
                c.send(type, data);
            }
        }
    }

    private static long num(JsonObject o, String name, long fallback) {
        String v = Exchange.str(o, name);
        try {
            return v.isEmpty() ? fallback : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** One frame from a member: {"type":…, "data":{…}} (area-wx-core.md §6a, client → server). */
    private void handle(Conn c, String text) {
        JsonObject msg;
        try {
            JsonElement parsed = new JsonParser().parse(text);
            msg = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            c.send("error", obj("message", "消息格式错误"));
            return;
        }
        String type = Exchange.str(msg, "type");
        JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
        Member m = c.member;
        sync();
        switch (type) {
            case "ping": {
                long t = now();
                c.send("pong", obj("timestamp", t, "delay", t - num(data, "timestamp", t)));
                break;
            }
            case "pong":
                break;
            case "get_schedule":
                c.send("schedule", scheduleJson(m, "true".equals(Exchange.str(data, "no_content"))));
                break;
            case "get_room":
                c.send("room", roomJson(m));
                break;
            case "get_class":
                c.send("class", classJson());
                break;
            case "get_lesson":
                c.send("lesson", lessonJson());
                break;
            case "get_groups":
                c.send("groups", obj("groups", groupsJson()));
                break;
            case "get_users":
                c.send("users", obj("users", usersJson()));
                break;
            case "enter_stage": {
                long index = num(data, "stage_index", -1);
                if (!m.staff()) {
                    c.send("error", obj("message", "没有权限切换课程阶段"));
                } else if (index < 0 || index >= plan.size()) {
                    c.send("error", obj("message", "课程阶段不存在：" + index));
                } else {
                    enter((int) index, now());
                    scheduleTick();
                }
                break;
            }
            case "leave_room":
                leave(m);
                break;
            case "get_exercises_statistics":
                c.send("exercises_statistics", statistics());
                break;
            case "get_pk_summary":
                c.send("pk_summary", pkSummary(current < 0 ? -1 : indexBefore(current, INTERRUPT)));
                break;
            case "submit_exercise": {
                String error;
                try {
                    error = submit(m, data);
                } catch (NumberFormatException e) {
                    error = "答题参数错误";
                }
                if (error != null) {
                    c.send("error", obj("message", error));
                }
                break;
            }
            case "choose_group":
                if (!m.student()) {
                    c.send("error", obj("message", "只有学员可以加入战队"));
                } else if (m.group == 0) {
                    assign(m);
                } else {
                    c.send("assign_group", obj("user_id", m.id, "group_id", m.group));
                }
                break;
            case "get_hong_bao_access":
                if (m.student() && hongBaoOpen() && !m.allowedHongBao) {
                    m.allowedHongBao = true;
                }
                c.send("hong_bao_access", obj("access", m.allowedHongBao && hongBaoOpen() ? "YES" : "NO"));
                break;
            case "open_hong_bao": {
                long id = num(data, "id", 0);
                if (!m.allowedHongBao || hongBaoRound < 0 || !HONGBAO.equals(plan.get(current).name)) {
                    c.send("hong_bao_content", obj("id", id, "content_type", "money", "count", 0));
                    break;
                }
                int cents = 0;
                // Up to five packets with money each; the pot runs dry; some packets are empty.
                if (m.hongBaoOpens < HONGBAO_OPENS && hongBaoPot > 0 && random.nextInt(10) < 7) {
                    cents = Math.min(hongBaoPot, 1 + random.nextInt(300));
                    hongBaoPot -= cents;
                    m.hongBaoOpens++;
                    m.hongBaoCount += cents;
                    m.totalHongBao += cents;
                }
                c.send("hong_bao_content", obj("id", id, "content_type", "money", "count", cents));
                if (cents > 0) {
                    broadcast("send_hong_bao", obj("user_id", m.id, "count", cents, "content_type", "money"));
                }
                break;
            }
            case "dian_zan": {
                Member target = members.get(num(data, "target_user_id", -1));
                if (target == null) {
                    c.send("error", obj("message", "用户不存在"));
                    break;
                }
                if (!target.praiseList.contains(m.id)) {
                    target.praiseList.add(m.id);
                }
                broadcast("dian_zan", obj("target_user_id", target.id, "from_user_id", m.id));
                break;
            }
            case "flower_to_user": {
                Member target = members.get(num(data, "target_user_id", -1));
                int count = (int) num(data, "count", 1);
                if (target == null || count <= 0) {
                    c.send("error", obj("message", "用户不存在"));
                } else if (m.flowersLeft < count) {
                    c.send("error", obj("message", "小红花已经送完了"));
                } else {
                    m.flowersLeft -= count;
                    target.flowersReceived += count;
                    broadcast("flower_to_user", obj("target_user_id", target.id, "from_user_id", m.id, "count", count,
                            "remaincount", m.flowersLeft));
                }
                break;
            }
            case "message_to_user": {
                Member target = members.get(num(data, "target_user_id", -1));
                String message = Exchange.str(data, "message");
                if (target == null || !target.living) {
                    c.send("error", obj("message", "对方不在教室"));
                } else {
                    sendTo(target.id, "message_to_user", obj("from_user_id", m.id, "message", message));
                }
                break;
            }
            case "message_to_robot": {
                String message = Exchange.str(data, "message");
                Member tutor = members.get(assistantId);
                String reply = current < 0 ? "课程还没开始，请稍等哦"
                        : "收到：" + message + "。现在是" + plan.get(current).name + "，有问题下课后问"
                        + (tutor == null ? "辅导老师" : tutor.name) + "吧";
                c.send("message_to_user", obj("from_user_id", aiId, "message", reply));
                break;
            }
            case "forbid_user_talk": {
                Member target = members.get(num(data, "target_user_id", -1));
                long duration = num(data, "duration", 0);
                if (!m.staff()) {
                    c.send("error", obj("message", "没有权限禁言"));
                } else if (target == null || duration <= 0) {
                    c.send("error", obj("message", "用户不存在"));
                } else {
                    target.bannedEnd = System.currentTimeMillis() + duration * 1000;
                    ImService.get().banMember(imGroupId(), "nmb_" + target.id, duration * 1000);
                    broadcast("forbid_user_talk", obj("target_user_id", target.id, "duration", duration));
                }
                break;
            }
            case "unblock_user_talk": {
                Member target = members.get(num(data, "target_user_id", -1));
                if (!m.staff()) {
                    c.send("error", obj("message", "没有权限解除禁言"));
                } else if (target == null) {
                    c.send("error", obj("message", "用户不存在"));
                } else {
                    target.bannedEnd = 0;
                    ImService.get().banMember(imGroupId(), "nmb_" + target.id, 0);
                    // The app lifts its own ban on any unblock, so only the target (and the sender) hear it.
                    JsonObject d = obj("target_user_id", target.id);
                    sendTo(target.id, "unblock_user_talk", d);
                    if (target.id != m.id) {
                        c.send("unblock_user_talk", d);
                    }
                }
                break;
            }
            case "report_abuse": {
                JsonObject report = obj("target_user_id", Exchange.str(data, "target_user_id"), "from_user_id", m.id,
                        "message", Exchange.str(data, "msg_content"), "msg_seq", Exchange.str(data, "msg_seq"),
                        "grp_id", Exchange.str(data, "grp_id"), "reason", Exchange.str(data, "reason"));
                abuseReports.add(report);
                sendToStaff("report_abuse", obj("target_user_id", num(data, "target_user_id", 0), "from_user_id", m.id,
                        "message", Exchange.str(data, "reason") + "：" + Exchange.str(data, "msg_content")));
                break;
            }
            case "upload_user_state":
                m.faceSwitchOn = "true".equals(Exchange.str(data, "switchon"));
                m.userPresent = num(data, "userpresent", m.userPresent);
                m.focus = num(data, "focus", m.focus);
                break;
            case "video_buffered":
                m.videoBufferedAt = num(data, "buffered_at", m.videoBufferedAt);
                break;
            case "video_loading":
                break;
            default:
                c.send("error", obj("message", "不支持的消息类型：" + type));
                break;
        }
    }
}
