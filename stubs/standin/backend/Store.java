/*
 * Stand-in backend (see BackendServer): the in-memory state of the teacher platform: users, sessions, captcha
 * and SMS codes, course series with their levels and lesson series (milessons), the teachers' applications
 * (an approved application is a running course with its classes) and each teacher's assistant pool.
 */
package standin.backend;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
import java.util.Set;

final class Store {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("H:mm");
    static final List<String> WEEK = Arrays.asList("周一", "周二", "周三", "周四", "周五", "周六", "周日");
    static final List<String> SCHEDULE_TYPES = Arrays.asList("固定时间排课", "自由排课");
    static final List<String> BREAK_TIMES = Arrays.asList("5分钟", "10分钟", "15分钟");
    static final String PARTNER = "启明教育";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        long id;
        String phone, password, name, role;
        int rate = 5;
        LocalDateTime joined = LocalDateTime.now();
        /** Assistant pool of a teacher: assistant id -> confirm status. */
        final Map<Long, String> pool = new LinkedHashMap<>();
    }

    static final class Session {
        String id;
        Long userId;
        String imgCode;
    }

    static final class Series {
        long id;
        String title, category;
        final List<Long> levels = new ArrayList<>();
    }

    static final class Level {
        long id, seriesId;
        String name, desc, mark;
        boolean bought;
        final List<Long> milessons = new ArrayList<>();
    }

    static final class Milesson {
        long id, levelId;
        String name;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        long id;
        String name;
        int duration;
    }

    static final class Lesson {
        LocalDateTime start, end;
        long itemId;
        String itemName;
    }

    /** Status: "0" draft, "1" submitted, "2" approved (a course with classes), "3" rejected, "4" closed. */
    static final class Application {
        long id, teacherId, levelId;
        String status = "0", name = "", scheduleType = SCHEDULE_TYPES.get(0), breakTime = BREAK_TIMES.get(1);
        LocalDate startDate = LocalDate.now().plusDays(1);
        Long milessonId;
        List<Long> itemIds = new ArrayList<>();
        List<String[]> weekTimes = new ArrayList<>();
        List<Lesson> calendar = new ArrayList<>();
        List<Long> assistants = new ArrayList<>();
        final Map<Long, String> members = new LinkedHashMap<>();
        final List<Long> classes = new ArrayList<>();
        LocalDateTime updated = LocalDateTime.now();
    }

    static final class VsClass {
        long id, appId;
        String name;
        Long assistantId;
        final List<Long> students = new ArrayList<>();
    }

    private long seq = 10000;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Set<String> userKeys = new HashSet<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> lastSms = new HashMap<>();
    final Map<String, String> scanTokens = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    String cookielessImgCode;
    final Map<Long, Series> series = new LinkedHashMap<>();
    final Map<Long, Level> levels = new LinkedHashMap<>();
    final Map<Long, Milesson> milessons = new LinkedHashMap<>();
    final Map<Long, Application> apps = new LinkedHashMap<>();
    final Map<Long, VsClass> classes = new LinkedHashMap<>();

    Store() {
        seed();
    }

    long nextId() {
        return ++seq;
    }

    static String random(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String token(int length) {
        return random("abcdefghijkmnpqrstuvwxyz23456789ABCDEFGHJKLMNPQRSTUVWXYZ", length);
    }

    Session newSession(Long userId) {
        Session s = new Session();
        s.id = token(32);
        s.userId = userId;
        sessions.put(s.id, s);
        return s;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    User addUser(String phone, String password, String name, String role) {
        User u = new User();
        u.id = nextId();
        u.phone = phone;
        u.password = password;
        u.name = name;
        u.role = role;
        users.put(u.id, u);
        return u;
    }

    Milesson milesson(Long id) {
        return id == null ? null : milessons.get(id);
    }

    List<Item> items(Application a) {
        List<Item> out = new ArrayList<>();
        Milesson m = milesson(a.milessonId);
        if (m != null) {
            for (Long id : a.itemIds) { // in the teacher's chosen order
                for (Item it : m.items) {
                    if (it.id == id) {
                        out.add(it);
                    }
                }
            }
        }
        return out;
    }

    /** "0" not started, "1" in progress, "2" finished; taken from the calendar against now. */
    static String courseState(Application a) {
        LocalDateTime now = LocalDateTime.now();
        if (a.calendar.isEmpty() || now.isBefore(a.calendar.get(0).start)) {
            return "0";
        }
        return now.isAfter(a.calendar.get(a.calendar.size() - 1).end) ? "2" : "1";
    }

    static int doneLessons(Application a) {
        int n = 0;
        for (Lesson l : a.calendar) {
            if (l.end.isBefore(LocalDateTime.now())) {
                n++;
            }
        }
        return n;
    }

    static int breakSeconds(String breakTime) {
        return Integer.parseInt(breakTime.replaceAll("\\D", "")) * 60;
    }

    static void sortCalendar(List<Lesson> calendar) {
        Collections.sort(calendar, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson a, Lesson b) {
                return a.start.compareTo(b.start);
            }
        });
    }

    /** Lays the items on the weekly slots, one per slot, from the start date on. */
    static List<Lesson> plan(LocalDate start, List<String[]> weekTimes, List<Item> items) {
        List<Lesson> out = new ArrayList<>();
        for (LocalDate day = start; out.size() < items.size() && !weekTimes.isEmpty(); day = day.plusDays(1)) {
            List<LocalTime> times = new ArrayList<>();
            for (String[] slot : weekTimes) {
                if (DayOfWeek.of(WEEK.indexOf(slot[0]) + 1) == day.getDayOfWeek()) {
                    times.add(LocalTime.parse(slot[1], HM));
                }
            }
            Collections.sort(times);
            for (LocalTime t : times) {
                if (out.size() < items.size()) {
                    Item it = items.get(out.size());
                    Lesson l = new Lesson();
                    l.start = day.atTime(t);
                    l.end = l.start.plusSeconds(it.duration);
                    l.itemId = it.id;
                    l.itemName = it.name;
                    out.add(l);
                }
            }
        }
        return out;
    }

    private void seed() {
        User teacher = addUser("13800138000", "123456", "王老师", "teacher");
        String[][] assistants = {{"13800138001", "李助教"}, {"13800138002", "张助教"}, {"13800138003", "赵助教"}};
        List<Long> asst = new ArrayList<>();
        for (String[] a : assistants) {
            User u = addUser(a[0], "123456", a[1], "assistant");
            asst.add(u.id);
            teacher.pool.put(u.id, asst.size() < 3 ? "已确认" : "待确认");
        }
        String[] names = {"陈小明", "林一一", "周可可", "吴天天", "郑乐乐", "孙悦", "黄子轩", "刘思思", "杨帆", "何欢",
                "马骁", "罗晴"};
        List<Long> kids = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            kids.add(addUser(String.format("139000000%02d", i + 1), null, names[i], "student").id);
        }
        Series scratch = series("少儿编程", "Scratch创意编程");
        Series python = series("少儿编程", "Python趣味编程");
        Series math = series("数学思维", "数学思维训练");
        Level s1 = level(scratch, "Scratch一级", "认识舞台与角色，掌握顺序和循环", "L1", true, 12, 2400);
        Level s2 = level(scratch, "Scratch二级", "条件判断、变量与小游戏制作", "L2", true, 12, 2400);
        level(scratch, "Scratch三级", "列表、克隆与综合项目", "L3", false, 16, 2400);
        Level p1 = level(python, "Python入门", "用Python画图和写小程序", "L1", true, 8, 3600);
        Level m1 = level(math, "思维一阶", "数感、图形与简单推理", "M1", true, 10, 1800);
        level(math, "思维二阶", "分类、规律与逻辑推理", "M2", false, 10, 1800);
        LocalDate today = LocalDate.now();
        Application a1 = app(teacher, s1, "2", "Scratch周末班", today.minusWeeks(3), asst.get(0), kids.subList(0, 7),
                new String[]{"周二", "19:00"}, new String[]{"周六", "10:00"});
        addClass(a1, "Scratch一班", asst.get(0), kids.subList(0, 4));
        addClass(a1, "Scratch二班", asst.get(1), kids.subList(4, 7));
        Application a2 = app(teacher, s2, "2", "Scratch进阶班", today.plusWeeks(1), asst.get(0), kids.subList(7, 10),
                new String[]{"周三", "18:30"});
        addClass(a2, "进阶一班", asst.get(0), kids.subList(7, 10));
        Application a3 = app(teacher, p1, "2", "Python启蒙班", today.minusWeeks(12), asst.get(1), kids.subList(2, 6),
                new String[]{"周日", "15:00"});
        addClass(a3, "Python一班", asst.get(1), kids.subList(2, 6));
        Application a4 = app(teacher, s1, "0", "暑期Scratch班", today.plusWeeks(2), null, kids.subList(8, 10));
        a4.members.put(kids.get(9), "待确认");
        app(teacher, s2, "1", "Scratch进阶周末班", today.plusWeeks(3), asst.get(1), kids.subList(10, 12),
                new String[]{"周六", "14:00"});
        app(teacher, m1, "3", "数学思维秋季班", today.plusWeeks(2), asst.get(0), kids.subList(0, 2),
                new String[]{"周五", "19:00"});
    }

    private Series series(String category, String title) {
        Series s = new Series();
        s.id = nextId();
        s.category = category;
        s.title = title;
        series.put(s.id, s);
        return s;
    }

    private Level level(Series s, String name, String desc, String mark, boolean bought, int count, int duration) {
        Level l = new Level();
        l.id = nextId();
        l.seriesId = s.id;
        l.name = name;
        l.desc = desc;
        l.mark = mark;
        l.bought = bought;
        levels.put(l.id, l);
        s.levels.add(l.id);
        for (String variant : new String[]{"标准课", "精简课"}) {
            Milesson m = new Milesson();
            m.id = nextId();
            m.levelId = l.id;
            m.name = name + variant;
            int n = variant.equals("标准课") ? count : count / 2;
            for (int i = 1; i <= n; i++) {
                Item it = new Item();
                it.id = nextId();
                it.name = "第" + i + "课";
                it.duration = duration;
                m.items.add(it);
            }
            milessons.put(m.id, m);
            l.milessons.add(m.id);
        }
        return l;
    }

    private Application app(User teacher, Level level, String status, String name, LocalDate start, Long assistant,
                            List<Long> members, String[]... weekTimes) {
        Application a = new Application();
        a.id = nextId();
        a.teacherId = teacher.id;
        a.levelId = level.id;
        a.status = status;
        a.name = name;
        a.startDate = start;
        Milesson m = milessons.get(level.milessons.get(0));
        a.milessonId = m.id;
        for (Item it : m.items) {
            a.itemIds.add(it.id);
        }
        a.weekTimes.addAll(Arrays.asList(weekTimes));
        a.calendar = plan(start, a.weekTimes, m.items);
        if (assistant != null) {
            a.assistants.add(assistant);
        }
        for (Long k : members) {
            a.members.put(k, "已确认");
        }
        a.updated = LocalDateTime.now().minusDays(members.size());
        apps.put(a.id, a);
        return a;
    }

    private void addClass(Application a, String name, Long assistant, List<Long> students) {
        VsClass c = new VsClass();
        c.id = nextId();
        c.appId = a.id;
        c.name = name;
        c.assistantId = assistant;
        c.students.addAll(students);
        classes.put(c.id, c);
        a.classes.add(c.id);
    }
}
