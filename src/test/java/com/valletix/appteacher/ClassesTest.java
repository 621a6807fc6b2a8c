/*
 * Drives the teacher app's class screens under Robolectric against the backend that BackendRule
 * provides, and checks each UI action against the JSON the backend returns afterwards. Each test
 * first calls home(), which logs in and keeps the session cookie that get() sends when it reads
 * the backend's current data. Navigation clicks views, and nextStarted catches each launched
 * screen. Because Robolectric only records launches, start() builds the caught screen by hand, and
 * the tests deliver results back themselves. Asynchronous loads are awaited with BackendRule's
 * waitFor and idle.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.idle;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valletix.appteacher.activity.ChangeTeacherActivity;
import com.valletix.appteacher.activity.ClassDetailActivity;
import com.valletix.appteacher.activity.LessonDetailActivity;
import com.valletix.appteacher.activity.LessonQrImageActivity;
import com.valletix.appteacher.activity.MainActivity;
import com.valletix.appteacher.activity.QRInfoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The 上课 page: the three class tabs, a course schedule's detail (QR, week slots, calendar, shifting a
 * lesson) and a class's detail (students, remove, add, change assistant, a person's page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class ClassesTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Holds the cookie returned by backend.login() in home(); get() sends it so its reads see the
     * logged-in account, so home() must run before any get().
     */
    private String session;

    /** What the stand-in answers now for a URL (to check what it holds after the app's posts). */
    private JsonObject get(String url) throws IOException {
        // Sends the session as a Cookie header, the same way the app is logged in.
        Request request = new Request.Builder().url(url).header("Cookie", session).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Reads the whole body and returns only its "data" object; try-with-resources closes
            // the response even when parsing throws.
            return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /**
     * getNextStartedActivity consumes the most recent launch, so each intent can be taken only
     * once; if nothing was started, next is null and the assertion line throws instead of failing
     * cleanly.
     */
    private static Intent nextStarted(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start, postCreate and resume, and visible() attaches the window so
        // views are laid out and findViewHolderForAdapterPosition can return rows.
        return Robolectric.buildActivity(screen, intent.setClass(context(), screen)).setup().visible().get();
    }

    /** Opens the 上课 page and the first course schedule of the tab (0 未开始, 1 进行中, 2 已结束). */
    private Intent openSchedule(MainActivity main, int tab) {
        // Maps the tab index to its header view; an index outside 0..2 throws
        // ArrayIndexOutOfBoundsException.
        int[] tabs = {R.id.un_start, R.id.going_on, R.id.finished};
        main.findViewById(tabs[tab]).performClick();
        ViewPager classPager = main.findViewById(R.id.view_pager);
        waitFor(() -> classPager.getCurrentItem() == tab);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // tag finds the fragment shown for the chosen tab.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
        RecyclerView groups = page.getView().findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition stays null until the loaded data has been bound and
        // laid out, so the wait needs all three conditions.
        waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() > 0
                && groups.findViewHolderForAdapterPosition(0) != null);
        View group = groups.findViewHolderForAdapterPosition(0).itemView;
        RecyclerView schedules = group.findViewById(R.id.child_recycler);
        // Tapping the title toggles the group, so it is tapped only when the group is collapsed;
        // tapping an open group would hide its schedules.
        if (schedules.getVisibility() != View.VISIBLE) {
            group.findViewById(R.id.group_title).performClick();
        }
        assertEquals(View.VISIBLE, schedules.getVisibility());
        waitFor(() -> schedules.findViewHolderForAdapterPosition(0) != null);
        schedules.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Returns the LessonDetailActivity intent without starting it, so callers can read
        // LessonUrl or choose how to build the screen.
        return nextStarted(main, LessonDetailActivity.class);
    }

    private MainActivity home() throws IOException {
        // Keeps the login cookie for get(); the rl_1 tap then opens the classes page that
        // openSchedule works on.
        session = backend.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.rl_1).performClick();
        return main;
    }

    @Test
    public void classTabsOpenTheirSchedules() throws IOException {
        MainActivity main = home();
        // Tab i must open a schedule whose backend status is the string i, for example the 进行中 tab
        // (1) gives "1".
        String[] states = {"0", "1", "2"};
        for (int tab = 0; tab < 3; tab++) {
            // The same main screen serves all three tabs, and each openSchedule call consumes its
            // own launch intent.
            String url = openSchedule(main, tab).getStringExtra("LessonUrl");
            assertEquals(states[tab], get(url).get("status").getAsString());
        }
    }

    /** Runs the pager's page scroll to its end (Robolectric does not draw, which would drive it). */
    private static void settle(ViewPager pager) {
        // Twenty rounds of 50 ms idle plus computeScroll step the pager's smooth scroll until
        // scrollX reaches the target page, which dayRows needs in order to find the shown page by
        // its left edge.
        for (int i = 0; i < 20; i++) {
            idle(50);
            pager.computeScroll();
        }
    }

    /**
     * Expects a date string beginning "yyyy-MM-dd", moves the calendar to that month, taps the day
     * and returns how many lessons the day list then holds.
     */
    private static int dayRows(LessonDetailActivity lesson, String date) {
        // The calendar month of the date, then its day cell (a tap lists that day's lessons).
        ViewPager calendar = lesson.findViewById(R.id.view_pager);
        TextView month = lesson.findViewById(R.id.tv_current_time);
        // parseInt drops leading zeros so the title matches the header's unpadded form, for
        // example a month field of "03" becomes "3月".
        String title = Integer.parseInt(date.substring(0, 4)) + "年" + Integer.parseInt(date.substring(5, 7)) + "月";
        // Rewinds to page 0 first, so the forward search below starts from the earliest month the
        // pager holds.
        while (calendar.getCurrentItem() > 0) {
            lesson.findViewById(R.id.iv_previous).performClick();
            settle(calendar);
        }
        // Steps forward at most 24 months; if the header never matches, the assertion that follows
        // fails.
        for (int i = 0; i < 24 && !title.equals(month.getText().toString()); i++) {
            lesson.findViewById(R.id.iv_next).performClick();
            settle(calendar);
        }
        assertEquals(title, month.getText().toString());
        View shown = null;
        // The pager keeps neighbouring pages as children; the shown page is the one whose left
        // edge equals the scroll offset, which only holds once settle has finished the scroll.
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (calendar.getChildAt(i).getLeft() == calendar.getScrollX()) {
                shown = calendar.getChildAt(i);
            }
        }
        RecyclerView days = (RecyclerView) shown;
        // The day is unpadded the same way, so "05" becomes "5" to match the cell text; every cell
        // with that text is tapped.
        String day = String.valueOf(Integer.parseInt(date.substring(8, 10)));
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView cell = days.getChildAt(i).findViewById(R.id.tv_date);
            if (day.equals(cell.getText().toString())) {
                days.getChildAt(i).performClick();
            }
        }
        // Gives the tap's lesson query 200 ms, then counts adapter items rather than visible rows.
        idle(200);
        RecyclerView list = lesson.findViewById(R.id.lesson_list);
        return list.getAdapter().getItemCount();
    }

    @SuppressWarnings("unchecked")
    private static int weekSlots(LessonDetailActivity lesson) throws Exception {
        // Reads the private weekTimes list by reflection, so renaming that field breaks this
        // helper; its size is the number of week slots the screen holds.
        Field f = LessonDetailActivity.class.getDeclaredField("weekTimes");
        f.setAccessible(true);
        return ((List<Object>) f.get(lesson)).size();
    }

    @Test
    public void lessonDetailShowsAndShiftsTheSchedule() throws Exception {
        Intent open = openSchedule(home(), 1);
        String url = open.getStringExtra("LessonUrl");
        JsonObject before = get(url);
        // Only create() runs here, so the taps below land before the lesson reply arrives; the
        // rest of the lifecycle runs afterwards.
        ActivityController<LessonDetailActivity> screen = Robolectric.buildActivity(LessonDetailActivity.class, open).create();
        LessonDetailActivity lesson = screen.get();
        // The QR image and the next-month arrow tapped before the lesson reply do nothing.
        lesson.findViewById(R.id.lesson_qr_img).performClick();
        lesson.findViewById(R.id.iv_next).performClick();
        // Neither early tap started another screen.
        assertNull(shadowOf(lesson).getNextStartedActivity());
        screen.start().postCreate(null).resume().visible();
        TextView date = lesson.findViewById(R.id.lesson_date);
        // The " 至 " range text appears only once the lesson reply has been applied, so this wait
        // marks that the data is loaded.
        waitFor(() -> date.getText().toString().contains(" 至 "));
        assertEquals(before.get("course_name").getAsString(),
                ((TextView) lesson.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView classes = lesson.findViewById(R.id.recycler);
        // One class row is shown per course_data entry.
        assertEquals(before.getAsJsonArray("course_data").size(), classes.getAdapter().getItemCount());

        // Week slots stay as the server lists them after a reload (the class page returning reloads).
        int slots = before.getAsJsonArray("vs_class_week_time_list").size();
        assertEquals(slots, weekSlots(lesson));
        RecyclerView classRows = lesson.findViewById(R.id.recycler);
        waitFor(() -> classRows.findViewHolderForAdapterPosition(0) != null);
        classRows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Rather than running the class screen, the test hands RESULT_OK straight back, which is
        // the return that triggers the reload.
        shadowOf(lesson).receiveResult(nextStarted(lesson, ClassDetailActivity.class), Activity.RESULT_OK, null);
        waitFor(() -> true);
        // Gives the reload time to finish before the slots are counted again; a duplicate append
        // would change the size.
        idle(100);
        assertEquals(slots, weekSlots(lesson));

        // QR image
        lesson.findViewById(R.id.lesson_qr_img).performClick();
        LessonQrImageActivity qr = start(LessonQrImageActivity.class, nextStarted(lesson, LessonQrImageActivity.class));
        assertEquals(before.get("course_name").getAsString(),
                ((TextView) qr.findViewById(R.id.tv_qr_lesson_name)).getText().toString());
        // The id label contains application_id among other text, so only containment is checked.
        assertTrue(((TextView) qr.findViewById(R.id.tv_qr_lesson_id)).getText().toString()
                .contains(before.get("application_id").getAsString()));

        // Shift the first lesson still to come: it takes the next one's time, the last gets a new slot.
        JsonArray lessons = before.getAsJsonArray("vs_class_calendar_list");
        // Skips the is_fixed lessons; for example, if entries 0 and 1 are fixed, first is 2 and
        // nextStart comes from entry 3.
        int first = 0;
        while (lessons.get(first).getAsJsonObject().get("is_fixed").getAsBoolean()) {
            first++;
        }
        String start = lessons.get(first).getAsJsonObject().get("start_time").getAsString();
        String nextStart = lessons.get(first + 1).getAsJsonObject().get("start_time").getAsString();
        String lastStart = lessons.get(lessons.size() - 1).getAsJsonObject().get("start_time").getAsString();
        // That day must list exactly one lesson, so row 0 of lesson_list is the lesson to shift.
        assertEquals(1, dayRows(lesson, start.substring(0, 10)));
        RecyclerView list = lesson.findViewById(R.id.lesson_list);
        list.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // 确定
        // Polls the backend until the last entry's start changes, which marks the shift as
        // applied; the old size is reused, so the list length is expected to stay the same.
        waitFor(() -> !get(url).getAsJsonArray("vs_class_calendar_list").get(lessons.size() - 1).getAsJsonObject()
                .get("start_time").getAsString().equals(lastStart));
        JsonArray after = get(url).getAsJsonArray("vs_class_calendar_list");
        // The shifted position now holds what was the following lesson's start time.
        assertEquals(nextStart, after.get(first).getAsJsonObject().get("start_time").getAsString());
        String newLast = after.get(after.size() - 1).getAsJsonObject().get("start_time").getAsString();
        // These fixed-width strings (date in characters 0-10, time in 11-16) compare lexically in
        // time order, so a greater string means a later slot.
        assertTrue(newLast.compareTo(lastStart) > 0);

        // The calendar shows the moved last lesson.
        assertEquals(1, dayRows(lesson, newLast.substring(0, 10)));
        TextView time = list.getChildAt(0).findViewById(R.id.tv_time);
        // The row's time text begins with the HH:mm part of the new start.
        assertTrue(time.getText().toString().startsWith(newLast.substring(11, 16)));
    }

    @Test
    public void classDetailRemovesAddsAndChangesAssistant() throws Exception {
        Intent open = openSchedule(home(), 1);
        LessonDetailActivity lesson = start(LessonDetailActivity.class, open);
        RecyclerView classes = lesson.findViewById(R.id.recycler);
        waitFor(() -> classes.findViewHolderForAdapterPosition(0) != null);
        classes.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent classIntent = nextStarted(lesson, ClassDetailActivity.class);
        // classUrl is the backend address that get() reads for this class's students and teachers.
        String classUrl = classIntent.getStringExtra("classUrl");
        ClassDetailActivity detail = start(ClassDetailActivity.class, classIntent);
        RecyclerView students = detail.findViewById(R.id.student_list);
        JsonObject before = get(classUrl);
        int count = before.get("student_count").getAsInt();
        // Waits until the row count equals the backend's student_count and the first row is bound.
        waitFor(() -> students.getAdapter().getItemCount() == count && students.findViewHolderForAdapterPosition(0) != null);
        TextView teacher = detail.findViewById(R.id.teacher_name);
        // The first entry of "list" is the assistant, whose name leads the teacher_name text.
        String assistant = before.getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString();
        assertTrue(teacher.getText().toString().startsWith(assistant));

        // Remove the first student through the dialog.
        students.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_student).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // 确认
        // The list must shrink by one, and the backend count is checked to match.
        waitFor(() -> students.getAdapter().getItemCount() == count - 1);
        assertEquals(count - 1, get(classUrl).get("student_count").getAsInt());

        // Add a student by phone number.
        detail.findViewById(R.id.add).performClick();
        Intent addIntent = nextStarted(detail, QRInfoActivity.class);
        // This flag marks the add screen as opened from the class detail page.
        assertTrue(addIntent.getBooleanExtra("isClassDetailIn", false));
        QRInfoActivity add = start(QRInfoActivity.class, addIntent);
        TextView target = add.findViewById(R.id.lesson_name);
        // Sending before the target name has loaded would act on an empty screen, so the test
        // waits for it.
        waitFor(() -> target.getText().length() > 0);
        ((EditText) add.findViewById(R.id.et_user)).setText("13900000012");
        add.findViewById(R.id.send_comfirmation_msg).performClick();
        // The add screen finishes itself after sending; the test then delivers RESULT_OK to the
        // detail screen by hand.
        waitFor(add::isFinishing);
        shadowOf(detail).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitFor(() -> students.getAdapter().getItemCount() == count);
        assertEquals(count, get(classUrl).get("student_count").getAsInt());

        // Change the assistant.
        detail.findViewById(R.id.teacher_status).performClick();
        Intent changeIntent = nextStarted(detail, ChangeTeacherActivity.class);
        ChangeTeacherActivity change = start(ChangeTeacherActivity.class, changeIntent);
        RecyclerView pool = change.findViewById(R.id.teacher_list);
        // At least two teachers are needed so that one other than the current assistant can be
        // chosen.
        waitFor(() -> pool.getAdapter().getItemCount() > 1 && pool.findViewHolderForAdapterPosition(1) != null);
        int other = -1;
        // Picks the first row whose name does not contain the current assistant; the loop stops as
        // soon as other is set.
        for (int i = 0; i < pool.getAdapter().getItemCount() && other < 0; i++) {
            TextView name = pool.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.teacher_name);
            if (!name.getText().toString().contains(assistant)) {
                other = i;
            }
        }
        pool.findViewHolderForAdapterPosition(other).itemView.performClick();
        change.findViewById(R.id.sure_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(change::isFinishing);
        String newAssistant = get(classUrl).getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString();
        // The backend already holds the new assistant before the detail screen is told through its
        // result.
        assertNotEquals(assistant, newAssistant);
        shadowOf(detail).receiveResult(changeIntent, Activity.RESULT_OK, null);
        waitFor(() -> teacher.getText().toString().startsWith(newAssistant));

        // A person's row opens their page: the session cookie is synced for it before the web route.
        String page = get(classUrl).getAsJsonArray("list").get(1).getAsJsonObject()
                .getAsJsonObject("action").get("url").getAsString();
        waitFor(() -> students.findViewHolderForAdapterPosition(0) != null);
        students.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The cookie stored for that page must carry the session value, which shows the app copied
        // its login cookie before routing to the web page; the detail screen itself stays open.
        String cookie = CookieManager.getInstance().getCookie(page);
        assertTrue(cookie != null && cookie.contains(session));
        assertFalse(detail.isFinishing());
    }
}
