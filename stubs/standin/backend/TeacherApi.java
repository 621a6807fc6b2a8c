/*
 * Stand-in backend (see BackendServer): the teacher API under /btob/api/ (area-teacher.md §6.3 ops 2-23):
 * home index, class lists, course schedules, class members, applications with their lesson series, members and
 * assistants, phone checks and confirmations, and the account menu. Every reply is computed from Store.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import standin.backend.Store.Application;
import standin.backend.Store.Item;
import standin.backend.Store.Lesson;
import standin.backend.Store.Milesson;
import standin.backend.Store.User;
import standin.backend.Store.VsClass;

import static standin.backend.Exchange.check;
import static standin.backend.Exchange.need;
import static standin.backend.Exchange.str;
import static standin.backend.Out.obj;
import static standin.backend.Out.ok;

final class TeacherApi {
    private static final String API = "/btob/api/";
    private static final String WEB_VIEW_ROUTE = "/jalrorix/openBaseWebView";
    private static final String PHONE = "1\\d{10}";

    private TeacherApi() {
    }

    static void register(BackendServer s) {
        s.route("GET,POST", API + "index/?", TeacherApi::index);
        s.route("GET,POST", API + "class/([012])/?", TeacherApi::classList);
        s.route("GET,POST", API + "account/menu/?", TeacherApi::accountMenu);
        s.route("GET,POST", API + "serial/(\\d+)/?", TeacherApi::serial);
        s.route("GET,POST", API + "level/(\\d+)/applications/(pending|doing)/?", TeacherApi::applicationList);
        s.route("POST", API + "level/(\\d+)/applications/create/?", TeacherApi::createApplication);
        s.route("GET,POST", API + "application/(\\d+)/?", TeacherApi::applicationDetail);
        s.route("POST", API + "application/(\\d+)/(update|submit)/?", TeacherApi::updateApplication);
        s.route("POST", API + "application/(\\d+)/cancel/?", TeacherApi::cancelApplication);
        s.route("GET,POST", API + "application/(\\d+)/members/?", TeacherApi::members);
        s.route("POST", API + "application/(\\d+)/members/(\\d+)/cancel/?", TeacherApi::cancelMember);
        s.route("GET,POST", API + "(application|vsclass)/(\\d+)/add_(student|assistant)/?", TeacherApi::qrInfo);
        s.route("GET,POST", API + "application/(\\d+)/milessons/?", TeacherApi::milessonList);
        s.route("GET,POST", API + "application/(\\d+)/milessons/(\\d+)/items/?", TeacherApi::milessonItems);
        s.route("GET,POST", API + "application/(\\d+)/milessons/selected/?", TeacherApi::milessonSelection);
        s.route("POST", API + "application/(\\d+)/milessons/update/?", TeacherApi::milessonUpdate);
        s.route("POST", API + "application/(\\d+)/confirm/?", TeacherApi::sendConfirm);
        s.route("POST", API + "student_phone_confirm/(\\d+)/?", TeacherApi::studentConfirm);
        s.route("GET,POST", API + "phone-check/?", TeacherApi::phoneCheck);
        s.route("GET,POST", API + "assistants/?", TeacherApi::assistantPool);
        s.route("POST", API + "assistants/(\\d+)/remove/?", TeacherApi::removeAssistant);
        s.route("GET,POST", API + "course/(\\d+)/schedule/?", TeacherApi::schedule);
        s.route("POST", API + "course/(\\d+)/schedule/update/?", TeacherApi::scheduleUpdate);
        s.route("GET,POST", API + "vsclass/(\\d+)/?", TeacherApi::classStudents);
        s.route("POST", API + "vsclass/(\\d+)/students/(\\d+)/delete/?", TeacherApi::deleteStudent);
        s.route("POST", API + "vsclass/(\\d+)/transfer_assistant/?", TeacherApi::transferAssistant);
    }

    // ---- lookups and shared shapes ----

    /** The session user's application, or null. */
    private static Application ownApp(Exchange ex, long id) {
        Application a = ex.store.apps.get(id);
        return a != null && a.teacherId == ex.user().id ? a : null;
    }

    private static Application app(Exchange ex, long id) {
        return need(ownApp(ex, id), "申请不存在");
    }

    /** The session user's class, or null. */
    private static VsClass ownClass(Exchange ex, long id) {
        VsClass c = ex.store.classes.get(id);
        return c != null && ownApp(ex, c.appId) != null ? c : null;
    }

    private static VsClass vsClass(Exchange ex, long id) {
        return need(ownClass(ex, id), "班级不存在");
    }

    private static Application course(Exchange ex, long id) {
        Application a = ownApp(ex, id);
        return need(a != null && "2".equals(a.status) ? a : null, "课程不存在");
    }

    private static boolean editable(Application a) {
        return "0".equals(a.status) || "3".equals(a.status);
    }

    private static boolean finished(Application a) {
        return "2".equals(Store.courseState(a));
    }

    private static String rate(Application a) {
        return "每周" + a.weekTimes.size() + "节";
    }

    private static String classStart(Application a) {
        return (a.calendar.isEmpty() ? a.startDate : a.calendar.get(0).start.toLocalDate()).format(Store.DATE);
    }

    private static String classEnd(Application a) {
        return a.calendar.isEmpty() ? "" : a.calendar.get(a.calendar.size() - 1).end.toLocalDate().format(Store.DATE);
    }

    private static String phone(Exchange ex) {
        String phone = ex.query("phone-number");
        check(phone.matches(PHONE), "手机号码格式不正确");
        return phone;
    }

    /** Account actions in the app's Cmd shape (command, url, maps), as AbsFragment.handleJsonMessage reads them. */
    private static JsonObject openWeb(String url) {
        return obj("command", "open_web", "url", url);
    }

    private static JsonObject openRoute(String path, JsonObject extras) {
        return extras == null ? obj("command", "open_route", "url", path) : obj("command", "open_route", "url", path, "maps", extras);
    }

    private static JsonObject openWebView(String url, String viewName) {
        return openRoute(WEB_VIEW_ROUTE, obj("url", url, "view_name", viewName));
    }

    private static JsonArray items(List<Item> items) {
        JsonArray out = new JsonArray();
        for (Item it : items) {
            out.add(obj("milesson_item_id", it.id, "milesson_item_name", it.name, "duration", it.duration));
        }
        return out;
    }

    private static JsonArray calendar(List<Lesson> lessons) {
        JsonArray out = new JsonArray();
        for (Lesson l : lessons) {
            out.add(obj("start_time", l.start.format(Store.TIME), "end_time", l.end.format(Store.TIME),
                    "is_fixed", !l.start.isAfter(LocalDateTime.now()), "milesson_item_id", l.itemId,
                    "milesson_item_name", l.itemName, "duration", Duration.between(l.start, l.end).getSeconds()));
        }
        return out;
    }

    /** Reads posted lessons, sorted; rejects a lesson that ends before it starts or overlaps the one before. */
    private static List<Lesson> lessons(JsonArray posted) {
        List<Lesson> out = new ArrayList<>();
        for (JsonElement e : posted) {
            JsonObject o = e.getAsJsonObject();
            Lesson l = new Lesson();
            l.start = LocalDateTime.parse(str(o, "start_time"), Store.TIME);
            l.end = LocalDateTime.parse(str(o, "end_time"), Store.TIME);
            l.itemId = str(o, "milesson_item_id").isEmpty() ? 0 : Long.parseLong(str(o, "milesson_item_id"));
            l.itemName = str(o, "milesson_item_name");
            check(l.end.isAfter(l.start), "下课时间必须晚于上课时间：" + str(o, "start_time"));
            out.add(l);
        }
        Store.sortCalendar(out);
        for (int i = 1; i < out.size(); i++) {
            check(!out.get(i).start.isBefore(out.get(i - 1).end), "课程时间冲突：" + out.get(i).start.format(Store.TIME));
        }
        return out;
    }

    private static JsonArray weekTimes(Application a) {
        JsonArray out = new JsonArray();
        for (String[] w : a.weekTimes) {
            out.add(obj("week", w[0], "start_time", w[1]));
        }
        return out;
    }

    private static JsonObject field(String value, List<String> options) {
        return obj("value", value, "value_options", options);
    }

    private static JsonArray assistantUsers(Exchange ex, List<Long> ids) {
        JsonArray out = new JsonArray();
        for (Long id : ids) {
            User u = ex.store.users.get(id);
            out.add(obj("user_id", String.valueOf(id), "user_name", u.name, "approve_time", u.joined.format(Store.TIME),
                    "delete_time", ""));
        }
        return out;
    }

    /** A TeacherStudentList row. */
    private static JsonObject person(Exchange ex, User u, String role, String status, String removeUrl,
                                     String cancelUrl, boolean selected) {
        return obj("user_id", String.valueOf(u.id), "user_name", u.name, "head_image", ex.img("user" + u.id),
                "mobile", u.phone, "confirm_status", status, "role", role,
                "get_user_detail_url", ex.web("/app/user/" + u.id + "/"), "remove_url", removeUrl, "remark_info", "",
                "favorable_rate", (float) u.rate, "timestamp", u.joined.format(Store.TIME), "is_delete", 0,
                "cancel_apply_url", cancelUrl, "is_selected", selected);
    }

    private static JsonObject confirmation(Exchange ex, User u, String role) {
        return obj("object", obj("mobile", u.phone, "role", role, "send_time", LocalDateTime.now().format(Store.TIME),
                "user_url", ex.web("/app/user/" + u.id + "/")));
    }

    private static User findOrCreate(Exchange ex, String phone, String role) {
        User u = ex.store.userByPhone(phone);
        String prefix = role.equals("student") ? "学员" : "助教";
        return u != null ? u : ex.store.addUser(phone, null, prefix + phone.substring(7), role);
    }

    // ---- home, class lists, account ----

    static MockResponse index(Exchange ex) {
        Map<String, JsonArray> categories = new LinkedHashMap<>();
        int index = 0;
        for (Store.Series s : ex.store.series.values()) {
            int open = 0;
            int bought = 0;
            for (Application a : ex.store.apps.values()) {
                boolean inSeries = ex.store.levels.get(a.levelId).seriesId == s.id;
                open += a.teacherId == ex.user().id && inSeries && (editable(a) || "1".equals(a.status)) ? 1 : 0;
            }
            for (Long l : s.levels) {
                bought += ex.store.levels.get(l).bought ? 1 : 0;
            }
            if (!categories.containsKey(s.category)) {
                categories.put(s.category, new JsonArray());
            }
            categories.get(s.category).add(obj("title", s.title, "tag", open > 0 ? open + "个申请进行中" : bought + "个等级已开通",
                    "category", "c" + categories.size(), "category_name", s.category, "icon", ex.img("series" + s.id),
                    "img", ex.img("series" + s.id + "_cover"), "serial_url", ex.api("serial/" + s.id + "/"),
                    "index", String.valueOf(++index), "category_invisible", false));
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> e : categories.entrySet()) {
            list.add(obj("category_name", e.getKey(), "category_icon", ex.img("category" + list.size()),
                    "category_data", e.getValue()));
        }
        return ok("", obj("title", "招生", "moretitle", "全部课程", "logout_url", ex.api("logout"), "list", list));
    }

    /** Courses (approved applications) in state 0/1/2, grouped by lesson series. */
    static MockResponse classList(Exchange ex) {
        Map<Long, JsonArray> groups = new LinkedHashMap<>();
        Map<Long, Integer> groupStudents = new LinkedHashMap<>();
        for (Application a : ex.store.apps.values()) {
            if (a.teacherId != ex.user().id || !"2".equals(a.status) || !Store.courseState(a).equals(ex.path.group(1))) {
                continue;
            }
            JsonArray classes = new JsonArray();
            int students = 0;
            for (Long cid : a.classes) {
                VsClass c = ex.store.classes.get(cid);
                students += c.students.size();
                classes.add(obj("class_name", c.name, "student_url", ex.api("vsclass/" + c.id + "/"), "vs_class_id_int", c.id,
                        "vs_class_id", String.valueOf(c.id), "student_count", String.valueOf(c.students.size())));
            }
            String scheduleUrl = ex.api("course/" + a.id + "/schedule/");
            if (!groups.containsKey(a.milessonId)) {
                groups.put(a.milessonId, new JsonArray());
                groupStudents.put(a.milessonId, 0);
            }
            groups.get(a.milessonId).add(obj("lesson_count", String.valueOf(a.calendar.size()),
                    "student_course_count", String.valueOf(students), "course_schedule_url", scheduleUrl,
                    "class_start", classStart(a), "class_end", classEnd(a), "class_rate", rate(a),
                    "schedule_url", scheduleUrl, "course_data", classes));
            groupStudents.put(a.milessonId, groupStudents.get(a.milessonId) + students);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, JsonArray> g : groups.entrySet()) {
            list.add(obj("milesson_name", ex.store.milessons.get(g.getKey()).name, "milesson_icon",
                    ex.img("milesson" + g.getKey()), "student_milesson_count", String.valueOf(groupStudents.get(g.getKey())),
                    "milesson_data", g.getValue()));
        }
        return ok("", obj("list", list));
    }

    static MockResponse accountMenu(Exchange ex) {
        User u = ex.user();
        int running = 0;
        int open = 0;
        for (Application a : ex.store.apps.values()) {
            running += a.teacherId == u.id && "2".equals(a.status) && !finished(a) ? a.classes.size() : 0;
            open += a.teacherId == u.id && (editable(a) || "1".equals(a.status)) ? 1 : 0;
        }
        String me = ex.web("/app/user/" + u.id + "/");
        JsonArray teaching = new JsonArray();
        teaching.add(item(ex, "classes", "我的班级", running + "个班级在上课", openWeb(me + "#classes")));
        teaching.add(item(ex, "assistants", "我的助教", u.pool.size() + "位助教", openWeb(me + "#assistants")));
        teaching.add(item(ex, "applications", "开课申请", open + "个申请进行中", openWebView(me + "#applications", "applications")));
        teaching.add(item(ex, "statistics", "教学数据", "", new JsonObject()));
        JsonObject liveExtras = ex.server.liveClass().extrasJson(u.id);
        if (liveExtras != null) {
            teaching.add(item(ex, "live_class", "进入直播课堂", ex.server.liveClass().menuText(),
                    openRoute(LiveClass.OPEN_CLASS_ROUTE, liveExtras)));
        }
        JsonObject reviewExtras = ex.server.liveClass().reviewExtrasJson(u.id);
        if (reviewExtras != null) {
            teaching.add(item(ex, "live_review", "观看回放", ex.server.liveClass().menuText(),
                    openRoute(LiveClass.REVIEW_ROUTE, reviewExtras)));
        }
        JsonArray service = new JsonArray();
        service.add(item(ex, "messages", "消息中心", "", openRoute("/app/messageList", null)));
        service.add(item(ex, "notices", "通知与作业", "", openRoute(WEB_VIEW_ROUTE, obj("urls", Arrays.asList(ex.web("/app/msg/notice"),
                ex.web("/app/msg/homework")), "titles", Arrays.asList("通知", "作业"), "view_names", Arrays.asList("notice", "homework"),
                "templates", Arrays.asList("", "")))));
        service.add(item(ex, "help", "使用帮助", "", openWebView(ex.web("/app/help/"), "help")));
        service.add(item(ex, "protocol", "隐私政策", "", openWeb(ex.web("/app/protocol/v3"))));
        service.add(item(ex, "version", "当前版本", "1.0.0", openWeb(ex.web("/app/help/#version"))));
        JsonArray menu = new JsonArray();
        menu.add(obj("type", "teaching", "name", "教学管理", "items", teaching));
        menu.add(obj("type", "service", "name", "服务与帮助", "items", service));
        return ok("", obj("enable_scan_QRCode", "teacher".equals(u.role) ? 1 : 0, "partner_name", Store.PARTNER,
                "user_name", u.name, "head_image", ex.img("user" + u.id), "background_image", ex.img("account_bg"),
                "help_tip", "如需开通更多功能，请联系机构管理员", "logout_url", ex.api("logout"),
                "mobile_phone", u.phone.substring(0, 3) + "****" + u.phone.substring(7), "profile_action", openWeb(me),
                "setting_action", openWebView(ex.web("/app/settings/"), "settings"), "menu", menu));
    }

    private static JsonObject item(Exchange ex, String type, String name, String text, JsonObject action) {
        return obj("type", type, "name", name, "icon", ex.img("menu_" + type), "text", text, "action", action);
    }

    // ---- series and applications ----

    static MockResponse serial(Exchange ex) {
        Store.Series s = need(ex.store.series.get(ex.id(1)), "课程系列不存在");
        JsonArray levels = new JsonArray();
        for (Long id : s.levels) {
            Store.Level l = ex.store.levels.get(id);
            levels.add(obj("level_name", l.name, "level_desc", l.desc, "is_buy", l.bought ? "1" : "0",
                    "pending_application_url", ex.api("level/" + id + "/applications/pending/"),
                    "doing_application_url", ex.api("level/" + id + "/applications/doing/"),
                    "lesson_count", ex.store.milessons.get(l.milessons.get(0)).items.size() + "课时", "level_mark", l.mark,
                    // A bought level opens its application lists (no action); others keep their intro page.
                    "action", l.bought ? null : obj("action", "open_web", "url", ex.web("/app/level/" + id + "/"))));
        }
        String evaluation = ex.web("/app/evaluation/" + s.id + "/");
        JsonObject eval = obj("evaluation_action", obj("action", evaluation, "url", evaluation),
                "evaluation_title", s.title + "入学测评", "evaluation_desc", "根据测评结果推荐合适的等级",
                "evaluation_btn_desc", "开始测评", "evaluation_btn_img", ex.img("evaluation"));
        return ok("", obj("title", s.title, "banner_image", ex.img("series" + s.id + "_banner"),
                "list_data", obj("list_name", "课程等级", "evaluation_obj", eval, "list", levels)));
    }

    /** pending: drafts and rejected ones (editable); doing: submitted, approved and closed ones. */
    static MockResponse applicationList(Exchange ex) {
        Store.Level l = need(ex.store.levels.get(ex.id(1)), "课程等级不存在");
        boolean pending = "pending".equals(ex.path.group(2));
        List<Application> found = new ArrayList<>();
        for (Application a : ex.store.apps.values()) {
            if (a.teacherId == ex.user().id && a.levelId == l.id && editable(a) == pending) {
                found.add(a);
            }
        }
        found.sort((x, y) -> y.updated.compareTo(x.updated));
        JsonArray list = new JsonArray();
        for (Application a : found) {
            Milesson m = ex.store.milesson(a.milessonId);
            list.add(obj("milesson_name", m == null ? "未选择课程" : m.name, "class_start", a.startDate.format(Store.DATE),
                    "student_number", String.valueOf(a.members.size()), "course_name", a.name.isEmpty() ? "未命名申请" : a.name,
                    "url", ex.api("application/" + a.id + "/"), "class_rate", rate(a),
                    "update_time", a.updated.format(Store.TIME), "lesson_count", String.valueOf(a.itemIds.size())));
        }
        return ok("", obj("create_url", ex.api("level/" + l.id + "/applications/create/"), "title", l.name,
                "application_status", pending ? "0" : "1", "list", list));
    }

    static MockResponse createApplication(Exchange ex) {
        Store.Level l = need(ex.store.levels.get(ex.id(1)), "课程等级不存在");
        check(l.bought, "该等级尚未开通，不能申请开课");
        Application a = new Application();
        a.id = ex.store.nextId();
        a.teacherId = ex.user().id;
        a.levelId = l.id;
        ex.store.apps.put(a.id, a);
        return ok("已创建开课申请", obj("application_id", String.valueOf(a.id),
                "application_detail_url", ex.api("application/" + a.id + "/")));
    }

    static MockResponse applicationDetail(Exchange ex) {
        Application a = app(ex, ex.id(1));
        Milesson m = ex.store.milesson(a.milessonId);
        List<Item> chosen = ex.store.items(a);
        int duration = !chosen.isEmpty() ? chosen.get(0).duration : 2400;
        String path = "application/" + a.id + "/";
        JsonObject milesson = m == null ? null : obj("id", String.valueOf(m.id), "lesson_count", chosen.size(),
                "selected_url", ex.api(path + "milessons/selected/?milesson_id=" + m.id), "name", m.name);
        JsonObject object = obj("milesson", milesson, "milesson_item_list", items(chosen), "is_sync", "0",
                "schedule_type", Store.SCHEDULE_TYPES.indexOf(a.scheduleType),
                "schedule_type_field", field(a.scheduleType, Store.SCHEDULE_TYPES),
                "break_time_field", field(a.breakTime, Store.BREAK_TIMES), "config_option", obj("break_time", a.breakTime),
                "assistant_list", assistantUsers(ex, a.assistants), "name", a.name, "class_member_count", a.members.size(),
                "vs_class_start_time", a.startDate.format(Store.DATE), "va_class_week_time_list", weekTimes(a),
                "vs_class_calendar_list", calendar(a.calendar));
        String assistants = ex.api("assistants/?application_id=" + a.id);
        return ok("", obj("application_id", String.valueOf(a.id), "milesson_url", ex.api(path + "milessons/"),
                "partner_id", "1", "lesson", m == null ? "" : Out.GSON.toJson(milesson), "duration", duration,
                "lesson_duration", duration / 60, "break_time", Store.breakSeconds(a.breakTime),
                "lesson_interval", Store.breakSeconds(a.breakTime), "get_assistant_list_url", assistants,
                "partner_assistant_url", ex.api("assistants/"), "assistant_url", assistants,
                "submit_url", ex.api(path + "submit/"), "update_url", ex.api(path + "update/"),
                "cancel_url", ex.api(path + "cancel/"), "title", editable(a) ? "编辑开课申请" : "开课申请详情",
                "get_application_member_url", ex.api(path + "members/"), "application_status", a.status,
                "add_assistant_url", ex.api(path + "add_assistant/"), "object", object));
    }

    /** Body {"data":{"object":{…}}}: fields present are checked, then all written; submit also checks completeness. */
    static MockResponse updateApplication(Exchange ex) {
        Application a = app(ex, ex.id(1));
        check(editable(a), "当前申请已提交，不能修改");
        JsonObject body = ex.json();
        JsonElement data = body.has("data") ? body.get("data") : body;
        JsonObject o = need(data.isJsonObject() && data.getAsJsonObject().has("object")
                ? data.getAsJsonObject().getAsJsonObject("object") : null, "缺少申请内容");
        apply(ex, a, o);
        boolean submit = "submit".equals(ex.path.group(2));
        if (submit) {
            check(!a.name.isEmpty(), "请填写课程名称");
            check(a.milessonId != null, "请选择课程");
            check(!a.assistants.isEmpty(), "请选择助教");
            check(!a.members.isEmpty(), "请添加学生");
            check(!a.weekTimes.isEmpty(), "请设置每周上课时间");
            check(!a.calendar.isEmpty(), "请完成排课");
            check(a.calendar.size() == a.itemIds.size(), "排课" + a.calendar.size() + "节与课程课时" + a.itemIds.size() + "节不一致");
            check(a.calendar.get(0).start.isAfter(LocalDateTime.now()), "开课时间不能早于当前时间");
            a.status = "1";
        }
        JsonObject echo = obj("milesson_id", a.milessonId == null ? "" : String.valueOf(a.milessonId), "name", a.name,
                "schedule_type_field", field(a.scheduleType, Store.SCHEDULE_TYPES),
                "break_time_field", field(a.breakTime, Store.BREAK_TIMES), "vs_class_start_time", a.startDate.format(Store.DATE),
                "vs_class_week_time_list", weekTimes(a), "vs_class_calendar_list", calendar(a.calendar),
                "assistant_list", assistantUsers(ex, a.assistants), "config_option", obj("break_time", a.breakTime));
        return ok(submit ? "已提交开课申请，请等待审核" : "保存成功", obj("data", obj("object", echo)));
    }

    private static void apply(Exchange ex, Application a, JsonObject o) {
        String name = o.has("name") ? str(o, "name") : a.name;
        Long milessonId = str(o, "milesson_id").isEmpty() ? a.milessonId : Long.valueOf(str(o, "milesson_id"));
        String type = fieldValue(o, "schedule_type_field", a.scheduleType);
        String pause = fieldValue(o, "break_time_field", a.breakTime);
        String start = str(o, "vs_class_start_time");
        check(name.length() <= 30, "课程名称不能超过30个字");
        check(milessonId == null || ex.store.levels.get(a.levelId).milessons.contains(milessonId), "所选课程不属于该等级");
        check(Store.SCHEDULE_TYPES.contains(type), "不支持的排课方式：" + type);
        check(Store.BREAK_TIMES.contains(pause), "不支持的课间时长：" + pause);
        List<String[]> weeks = a.weekTimes;
        if (o.has("vs_class_week_time_list") && o.get("vs_class_week_time_list").isJsonArray()) {
            weeks = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("vs_class_week_time_list")) {
                String week = str(e.getAsJsonObject(), "week");
                check(Store.WEEK.contains(week), "上课星期不正确：" + week);
                weeks.add(new String[]{week, LocalTime.parse(str(e.getAsJsonObject(), "start_time"), Store.HM).format(Store.HM)});
            }
        }
        List<Lesson> lessons = o.has("vs_class_calendar_list") && o.get("vs_class_calendar_list").isJsonArray()
                ? lessons(o.getAsJsonArray("vs_class_calendar_list")) : a.calendar;
        List<Long> assistants = a.assistants;
        if (o.has("assistant_list") && o.get("assistant_list").isJsonArray()) {
            assistants = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("assistant_list")) {
                Long id = Long.valueOf(str(e.getAsJsonObject(), "user_id"));
                check(ex.user().pool.containsKey(id), "助教不在您的助教列表中");
                assistants.add(id);
            }
        }
        if (milessonId != null && !milessonId.equals(a.milessonId)) {
            a.itemIds = new ArrayList<>();
            for (Item it : ex.store.milessons.get(milessonId).items) {
                a.itemIds.add(it.id);
            }
        }
        a.name = name;
        a.milessonId = milessonId;
        a.scheduleType = type;
        a.breakTime = pause;
        a.startDate = start.isEmpty() ? a.startDate : LocalDate.parse(start, Store.DATE);
        a.weekTimes = weeks;
        a.calendar = lessons;
        a.assistants = assistants;
        a.updated = LocalDateTime.now();
    }

    private static String fieldValue(JsonObject o, String name, String current) {
        JsonElement f = o.get(name);
        String value = f != null && f.isJsonObject() ? str(f.getAsJsonObject(), "value") : "";
        return value.isEmpty() ? current : value;
    }

    /** Withdraws a submitted application back to the pending tab. */
    static MockResponse cancelApplication(Exchange ex) {
        Application a = app(ex, ex.id(1));
        check("1".equals(a.status), editable(a) ? "申请尚未提交" : "已开课或已关闭的申请不能撤除");
        a.status = "0";
        a.updated = LocalDateTime.now();
        return ok("已撤除申请，可在待申请中重新编辑", new JsonObject());
    }

    static MockResponse members(Exchange ex) {
        Application a = app(ex, ex.id(1));
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, String> e : a.members.entrySet()) {
            String cancel = editable(a) ? ex.api("application/" + a.id + "/members/" + e.getKey() + "/cancel/") : "";
            list.add(person(ex, ex.store.users.get(e.getKey()), "学生", e.getValue(), "", cancel, false));
        }
        return ok("", obj("title", "报名学生", "add_student_url", editable(a) ? ex.api("application/" + a.id + "/add_student/") : "",
                "name", a.name, "role", "学生", "class_rate", rate(a), "total_count", a.members.size(),
                "class_memo", ex.store.levels.get(a.levelId).name, "application_id", a.id, "list", list));
    }

    static MockResponse cancelMember(Exchange ex) {
        Application a = app(ex, ex.id(1));
        check(editable(a), "申请已提交，不能取消报名");
        need(a.members.remove(ex.id(2)), "该学生不在报名名单中");
        a.updated = LocalDateTime.now();
        return ok("已取消" + ex.store.users.get(ex.id(2)).name + "的报名",
                obj("user_id", String.valueOf(ex.id(2)), "application_id", String.valueOf(a.id), "role", "学生"));
    }

    /** The join QR of an application or a class, for adding a student or an assistant. */
    static MockResponse qrInfo(Exchange ex) {
        VsClass c = "vsclass".equals(ex.path.group(1)) ? vsClass(ex, ex.id(2)) : null;
        Application a = c != null ? ex.store.apps.get(c.appId) : app(ex, ex.id(2));
        String target = c != null ? "class/" + c.id : "app/" + a.id;
        String name = c != null ? c.name : a.name.isEmpty() ? ex.store.levels.get(a.levelId).name : a.name;
        return ok("", obj("name", name, "vs_class_id", c == null ? "" : String.valueOf(c.id),
                "application_id", String.valueOf(a.id), "object", obj("url", ex.web("/app/join/" + target + "/?role="
                        + ex.path.group(3)), "expire_time", System.currentTimeMillis() + 7L * 24 * 3600 * 1000)));
    }

    // ---- lesson series (milessons) of an application ----

    static MockResponse milessonList(Exchange ex) {
        Application a = app(ex, ex.id(1));
        String path = "application/" + a.id + "/milessons/";
        JsonArray list = new JsonArray();
        for (Long id : ex.store.levels.get(a.levelId).milessons) {
            list.add(obj("name", ex.store.milessons.get(id).name, "id", String.valueOf(id), "item_url", ex.api(path + id + "/items/")));
        }
        return ok("", obj("application_id", a.id, "update_url", ex.api(path + "update/"),
                "selected_url", ex.api(path + "selected/" + (a.milessonId == null ? "" : "?milesson_id=" + a.milessonId)),
                "total_count", String.valueOf(list.size()), "list", list));
    }

    private static Milesson levelMilesson(Exchange ex, Application a, String id) {
        Milesson m = id.isEmpty() ? null : ex.store.milessons.get(Long.valueOf(id));
        return need(m != null && m.levelId == a.levelId ? m : null, "所选课程不属于该等级");
    }

    static MockResponse milessonItems(Exchange ex) {
        Application a = app(ex, ex.id(1));
        Milesson m = levelMilesson(ex, a, ex.path.group(2));
        return ok("", obj("milesson_id", m.id, "total_count", String.valueOf(m.items.size()),
                "application_id", String.valueOf(a.id), "list", items(m.items)));
    }

    /** The chosen items of the application's series (all items for another series) and the rest. */
    static MockResponse milessonSelection(Exchange ex) {
        Application a = app(ex, ex.id(1));
        String id = !ex.query("milesson_id").isEmpty() ? ex.query("milesson_id") : a.milessonId == null ? "" : "" + a.milessonId;
        check(!id.isEmpty(), "请先选择课程");
        Milesson m = levelMilesson(ex, a, id);
        List<Item> selected = Long.valueOf(m.id).equals(a.milessonId) ? ex.store.items(a) : m.items;
        List<Item> unselected = new ArrayList<>(m.items);
        unselected.removeAll(selected);
        return ok("", obj("selected_list", items(selected), "unselected_list", items(unselected), "milesson_id", m.id,
                "selected_total_count", String.valueOf(selected.size()),
                "unselected_total_count", String.valueOf(unselected.size()),
                "total_count", String.valueOf(m.items.size()), "application_id", a.id));
    }

    /** Body (bare or under "data"): {"milesson_id", and "milesson_item_ids":[ids] or "selected_list"/"list":[{milesson_item_id}|id]}. */
    static MockResponse milessonUpdate(Exchange ex) {
        Application a = app(ex, ex.id(1));
        check(editable(a), "当前申请已提交，不能修改");
        JsonObject b = ex.json();
        b = b.has("data") && b.get("data").isJsonObject() ? b.getAsJsonObject("data") : b;
        Milesson m = levelMilesson(ex, a, str(b, "milesson_id"));
        List<Long> picked = new ArrayList<>();
        for (String key : Arrays.asList("milesson_item_ids", "selected_list", "list")) {
            if (b.has(key) && b.get(key).isJsonArray()) {
                for (JsonElement e : b.getAsJsonArray(key)) {
                    picked.add(e.isJsonObject() ? Long.valueOf(str(e.getAsJsonObject(), "milesson_item_id")) : e.getAsLong());
                }
                break;
            }
        }
        List<Long> ids = new ArrayList<>(); // kept in the posted (dragged) order
        for (Long id : picked) {
            for (Item it : m.items) {
                if (it.id == id && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        picked.removeAll(ids);
        check(picked.isEmpty(), "课时不属于所选课程：" + picked);
        check(!ids.isEmpty(), "请至少选择一节课");
        if (!Long.valueOf(m.id).equals(a.milessonId)) {
            a.calendar = new ArrayList<>();
        }
        a.milessonId = m.id;
        a.itemIds = ids;
        a.updated = LocalDateTime.now();
        return ok("已选择" + m.name + "（" + ids.size() + "课时）", new JsonObject());
    }

    // ---- phone checks, confirmations, assistants ----

    static MockResponse phoneCheck(Exchange ex) {
        return ok("", obj("registered", ex.store.userByPhone(phone(ex)) != null ? 1 : 0));
    }

    /** role 学生: joins the application (or the class when the id is a class); role 助教: joins the assistant pool. */
    static MockResponse sendConfirm(Exchange ex) {
        String role = ex.query("role");
        VsClass c = ownApp(ex, ex.id(1)) == null ? ownClass(ex, ex.id(1)) : null;
        Application a = c != null ? ex.store.apps.get(c.appId) : app(ex, ex.id(1));
        String phone = phone(ex);
        User u = ex.store.userByPhone(phone);
        if ("学生".equals(role) && c != null) {
            return addToClass(ex, a, c, phone);
        } else if ("学生".equals(role)) {
            check(editable(a), "申请已提交，不能再添加学生");
            check(u == null || !a.members.containsKey(u.id), "该学生已在报名名单中");
            u = findOrCreate(ex, phone, "student");
            a.members.put(u.id, "待确认");
            a.updated = LocalDateTime.now();
            return ok("已向" + phone + "发送报名确认", confirmation(ex, u, role));
        }
        check("助教".equals(role), "未知的角色：" + role);
        check(u == null || u.id != ex.user().id, "不能添加自己为助教");
        check(u == null || !ex.user().pool.containsKey(u.id), "该助教已在助教列表中");
        u = findOrCreate(ex, phone, "assistant");
        ex.user().pool.put(u.id, "待确认");
        return ok("已向" + phone + "发送助教邀请", confirmation(ex, u, role));
    }

    static MockResponse studentConfirm(Exchange ex) {
        VsClass c = vsClass(ex, ex.id(1));
        return addToClass(ex, ex.store.apps.get(c.appId), c, phone(ex));
    }

    private static MockResponse addToClass(Exchange ex, Application a, VsClass c, String phone) {
        User u = ex.store.userByPhone(phone);
        check(!finished(a), "班级已结课，不能添加学生");
        check(u == null || !c.students.contains(u.id), "该学生已在班级中");
        u = findOrCreate(ex, phone, "student");
        c.students.add(u.id);
        if (!a.members.containsKey(u.id)) {
            a.members.put(u.id, "待确认");
        }
        return ok("已将" + u.name + "加入" + c.name, confirmation(ex, u, "学生"));
    }

    /** The teacher's assistant pool; is_selected marks the class's or the application's assistant. */
    static MockResponse assistantPool(Exchange ex) {
        User t = ex.user();
        VsClass c = ex.query("vs_class_id").isEmpty() ? null : vsClass(ex, Long.parseLong(ex.query("vs_class_id")));
        Application a = c != null ? ex.store.apps.get(c.appId)
                : ex.query("application_id").isEmpty() ? null : app(ex, Long.parseLong(ex.query("application_id")));
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, String> e : t.pool.entrySet()) {
            boolean selected = c != null ? e.getKey().equals(c.assistantId) : a != null && a.assistants.contains(e.getKey());
            list.add(person(ex, ex.store.users.get(e.getKey()), "助教", e.getValue(),
                    ex.api("assistants/" + e.getKey() + "/remove/"), "", selected));
        }
        return ok("", obj("title", "选择助教", "add_student_url", "", "name", t.name, "role", "助教", "class_rate", "",
                "total_count", list.size(), "class_memo", "共" + list.size() + "位助教",
                "application_id", a == null ? 0 : a.id, "list", list));
    }

    static MockResponse removeAssistant(Exchange ex) {
        User t = ex.user();
        Long uid = ex.id(1);
        check(t.pool.containsKey(uid), "该助教不在您的助教列表中");
        for (Application a : ex.store.apps.values()) {
            if (a.teacherId == t.id) {
                check(!"1".equals(a.status) || !a.assistants.contains(uid), "该助教在审核中的申请里，不能移除");
                for (Long cid : a.classes) {
                    check(!uid.equals(ex.store.classes.get(cid).assistantId) || finished(a), "该助教正在带班，不能移除");
                }
            }
        }
        t.pool.remove(uid);
        for (Application a : ex.store.apps.values()) {
            if (a.teacherId == t.id && editable(a)) {
                a.assistants.remove(uid);
            }
        }
        return ok("已移除助教" + ex.store.users.get(uid).name, obj("user_id", String.valueOf(uid), "application_id", "", "role", "助教"));
    }

    // ---- courses and classes ----

    static MockResponse schedule(Exchange ex) {
        Application a = course(ex, ex.id(1));
        JsonArray classes = new JsonArray();
        for (Long cid : a.classes) {
            VsClass c = ex.store.classes.get(cid);
            classes.add(obj("class_name", c.name, "student_count", String.valueOf(c.students.size()),
                    "finish_lesson_rate", Store.doneLessons(a) + "/" + a.calendar.size(),
                    "student_url", ex.api("vsclass/" + c.id + "/"), "vs_class_id", String.valueOf(c.id), "vs_class_id_int", c.id));
        }
        long duration = a.calendar.isEmpty() ? 2400 : Duration.between(a.calendar.get(0).start, a.calendar.get(0).end).getSeconds();
        List<String> weeks = new ArrayList<>();
        for (String[] w : a.weekTimes) {
            weeks.add("每" + w[0] + " " + w[1] + "-" + LocalTime.parse(w[1], Store.HM).plusSeconds(duration).format(Store.HM));
        }
        return ok("", obj("update_schedule_url", finished(a) ? "" : ex.api("course/" + a.id + "/schedule/update/"),
                "class_start", classStart(a), "class_end", classEnd(a), "class_rate", rate(a), "status", Store.courseState(a),
                "course_name", a.name, "course_id", String.valueOf(a.id), "application_id", String.valueOf(a.id),
                "schedule_type_text", a.scheduleType, "break_time_text", "课间" + a.breakTime,
                "lesson_interval", Store.breakSeconds(a.breakTime), "qrcode_url", ex.web("/app/qr/course/" + a.id + ".png"),
                "course_data", classes, "vs_class_calendar_list", calendar(a.calendar), "vs_class_week_time_list", weeks));
    }

    /** Replaces the lessons still to come; lessons already begun stay, and the number of lessons stays. */
    static MockResponse scheduleUpdate(Exchange ex) {
        Application a = course(ex, ex.id(1));
        JsonObject b = ex.json();
        check(!finished(a), "课程已结束，不能调整课表");
        check(str(b, "schedule_status").isEmpty() || str(b, "schedule_status").equals(Store.courseState(a)), "课程状态已变化，请刷新后重试");
        check(b.has("vs_class_calendar_list") && b.get("vs_class_calendar_list").isJsonArray(), "缺少课表");
        LocalDateTime now = LocalDateTime.now();
        List<Lesson> next = new ArrayList<>();
        for (Lesson l : a.calendar) {
            if (!l.start.isAfter(now)) {
                next.add(l);
            }
        }
        int begun = next.size();
        for (Lesson l : lessons(b.getAsJsonArray("vs_class_calendar_list"))) {
            boolean kept = false;
            for (Lesson f : next.subList(0, begun)) {
                kept |= f.start.equals(l.start) && f.itemId == l.itemId;
            }
            check(kept || l.start.isAfter(now), "不能把课程安排到已经过去的时间：" + l.start.format(Store.TIME));
            if (!kept) {
                next.add(l);
            }
        }
        check(next.size() == a.calendar.size(), "课时数量不一致，应为" + a.calendar.size() + "节");
        Store.sortCalendar(next);
        for (int i = 1; i < next.size(); i++) {
            check(!next.get(i).start.isBefore(next.get(i - 1).end), "课程时间冲突：" + next.get(i).start.format(Store.TIME));
        }
        a.calendar = next;
        return ok("课表已更新", new JsonObject());
    }

    /** Row 0 is the class's assistant (the teacher when there is none), the rest are its students. */
    static MockResponse classStudents(Exchange ex) {
        VsClass c = vsClass(ex, ex.id(1));
        Application a = ex.store.apps.get(c.appId);
        boolean done = finished(a);
        String path = "vsclass/" + c.id + "/";
        JsonArray list = new JsonArray();
        list.add(student(ex, ex.store.users.get(c.assistantId != null ? c.assistantId : a.teacherId), ""));
        for (Long sid : c.students) {
            list.add(student(ex, ex.store.users.get(sid), done ? "" : ex.api(path + "students/" + sid + "/delete/")));
        }
        return ok("", obj("class_name", c.name, "add_student_url", done ? "" : ex.api(path + "add_student/"),
                "get_assistant_list_url", done ? "" : ex.api("assistants/?vs_class_id=" + c.id),
                "add_assistant_url", ex.api(path + "add_assistant/"), "transfer_assistant_url", ex.api(path + "transfer_assistant/"),
                "class_start", classStart(a), "class_end", classEnd(a), "class_rate", rate(a),
                "student_count", c.students.size(), "vs_class_id", String.valueOf(c.id), "list", list));
    }

    private static JsonObject student(Exchange ex, User u, String deleteUrl) {
        return obj("name", u.name, "head_img", ex.img("user" + u.id), "favorable_rate", u.rate, "user_id", String.valueOf(u.id),
                "phonenum", u.phone, "action", obj("action", "open_web", "url", ex.web("/app/user/" + u.id + "/")),
                "delete_student_url", deleteUrl);
    }

    static MockResponse deleteStudent(Exchange ex) {
        VsClass c = vsClass(ex, ex.id(1));
        check(!finished(ex.store.apps.get(c.appId)), "班级已结课，不能移出学生");
        check(c.students.remove(Long.valueOf(ex.id(2))), "该学生不在班级中");
        return ok("已将" + ex.store.users.get(ex.id(2)).name + "移出班级",
                obj("user_id", String.valueOf(ex.id(2)), "application_id", String.valueOf(c.appId), "role", "学生"));
    }

    /** Body {"from_assistant_id","to_assistant_id","vs_class_id"}; from must be the class's current assistant. */
    static MockResponse transferAssistant(Exchange ex) {
        VsClass c = vsClass(ex, ex.id(1));
        Application a = ex.store.apps.get(c.appId);
        JsonObject b = ex.json();
        String to = str(b, "to_assistant_id");
        String current = String.valueOf(c.assistantId != null ? c.assistantId : a.teacherId);
        check(str(b, "vs_class_id").isEmpty() || str(b, "vs_class_id").equals(String.valueOf(c.id)), "班级信息不一致");
        check(!finished(a), "班级已结课，不能更换助教");
        check(!to.isEmpty() && ex.user().pool.containsKey(Long.valueOf(to)), "该助教不在您的助教列表中");
        check(str(b, "from_assistant_id").isEmpty() || str(b, "from_assistant_id").equals(current), "原助教信息已变化，请刷新后重试");
        check(!to.equals(current), "助教没有发生变化");
        c.assistantId = Long.valueOf(to);
        return ok("助教已更换为" + ex.store.users.get(c.assistantId).name, new JsonObject());
    }
}
