/*
 * Drives the teacher app's enrolment screens under Robolectric against the backend that
 * BackendRule provides, and checks both what each screen shows and what the server returns
 * afterwards. Each test logs in first and reads the URLs it needs from JSON replies fetched
 * directly with OkHttp. It then builds the activity with those URLs as extras, clicks through it
 * and waits for the asynchronous replies. A hop to another screen is checked by catching the next
 * started Intent, and results are fed back by hand with receiveResult. JSON is scanned with
 * regular expressions rather than parsed, so helpers pick the first or nth string value of a key.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.EditText;
import android.widget.TextView;

import com.valletix.appteacher.activity.AddStudentActivity;
import com.valletix.appteacher.activity.ApplyDetailActivity;
import com.valletix.appteacher.activity.ApplyListActivity;
import com.valletix.appteacher.activity.ChangeTeacherActivity;
import com.valletix.appteacher.activity.LessonEditActivity;
import com.valletix.appteacher.activity.QRInfoActivity;
import com.valletix.appteacher.activity.SerialActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The enrolment path: series page, application lists, application detail, members and the
 * confirmation by phone, each started as the screen before it starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

    /**
     * JUnit requires the rule field to be public. Its server and login are used by every test and
     * by fetch and api.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set before every test and sent by fetch in the Cookie header, so direct reads are made as
     * the logged-in user.
     */
    private String cookie;

    @Before
    public void storeSession() throws IOException {
        // JUnit rules wrap @Before methods, so the backend is already up here and cookie is set
        // before any test body calls fetch.
        cookie = backend.login();
    }

    /** The reply of a stand-in URL as the app would get it (a POST with an empty body). */
    private String fetch(String url) throws IOException {
        // An empty byte array with a null media type gives a POST with no content.
        Request request = new Request.Builder().url(url).header("Cookie", cookie)
                .post(RequestBody.create(null, new byte[0])).build();
        // A new client per call, so no connection pool is shared between fetches.
        // Try-with-resources closes the response even if reading the body throws.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Reads the whole reply as text, which callers then scan with first, nth or split.
            return response.body().string();
        }
    }

    /**
     * Only the index is reached through this path. Every other URL is taken from a reply, e.g.
     * api("index/") gives the server base followed by "/btob/api/index/".
     */
    private String api(String path) {
        return backend.server.url() + "/btob/api/" + path;
    }

    /**
     * Matches only "key":"value" with no space after the colon. A value stops at the next double
     * quote, and a non-string value such as a number is never matched.
     */
    private static String first(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(json);
        // A missing key fails the test with the key as its message, so callers never get null.
        assertTrue(key, m.find());
        return m.group(1);
    }

    /**
     * n is zero-based: n=0 behaves like first and n=1 returns the second occurrence, because the
     * loop makes n+1 finds.
     */
    private static String nth(String json, String key, int n) {
        Matcher m = Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(json);
        for (int i = 0; i <= n; i++) {
            // Each find moves past the previous match. Fewer than n+1 matches fail the test with
            // the key name.
            assertTrue(key, m.find());
        }
        return m.group(1);
    }

    /**
     * Builds and shows the detail screen for one application URL and returns once the right-hand
     * label has text. Tests read that label to tell an editable draft from a submitted one.
     */
    private ApplyDetailActivity detail(String url) {
        ApplyDetailActivity d = Robolectric.buildActivity(ApplyDetailActivity.class,
                new Intent(context(), ApplyDetailActivity.class).putExtra("url", url)).setup().visible().get();
        TextView right = d.findViewById(R.id.tv_right);
        // The label stays empty until the detail reply has been applied, so returning earlier
        // would make the mode assertions race the load.
        waitFor(() -> right.getText().length() > 0);
        return d;
    }

    /**
     * Started intents are drained one at a time, so any intent for another screen queued before
     * the wanted one is consumed and dropped.
     */
    private static Intent next(Activity a, Class<?> screen) {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            // Intents without a component are skipped. The match is on the exact class name.
            if (i != null && i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                found[0] = i;
            }
            // Once an Intent is found, later polls keep returning true without draining more
            // intents.
            return found[0] != null;
        });
        return found[0];
    }

    /** The pending list's first application (the seeded draft), as its item URL. */
    private String draftUrl() throws IOException {
        // Three hops: index gives serial_url, the series page gives pending_application_url, and
        // the pending list gives its first item url. Each call hits the backend again.
        String serial = fetch(first(fetch(api("index/")), "serial_url"));
        return first(fetch(first(serial, "pending_application_url")), "url");
    }

    /**
     * Level rows live in nested RecyclerViews. Returns the index-th attached child of the first
     * nested list that has more than index children, or null. The index counts laid-out views, not
     * adapter positions.
     */
    private static View levelRow(RecyclerView list, int index) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View inner = list.getChildAt(i);
            if (inner instanceof RecyclerView && ((RecyclerView) inner).getChildCount() > index) {
                return ((RecyclerView) inner).getChildAt(index);
            }
        }
        return null;
    }

    @Test
    public void seriesPageListsLevelsAndOpensApplicationLists() throws IOException {
        String url = first(fetch(api("index/")), "serial_url");
        SerialActivity serial = Robolectric.buildActivity(SerialActivity.class,
                new Intent(context(), SerialActivity.class).putExtra("url", url)).setup().visible().get();
        RecyclerView rows = serial.findViewById(R.id.rv_serial);
        // Waits for four adapter items and for the third row to be attached, so the clicks below
        // hit real views.
        waitFor(() -> rows.getAdapter().getItemCount() == 4 && levelRow(rows, 2) != null);

        levelRow(rows, 2).performClick(); // Scratch三级 is not bought: grey, nothing opens
        // A null next intent right after the click shows that the grey row started nothing.
        assertNull(shadowOf(serial).getNextStartedActivity());
        levelRow(rows, 0).performClick();
        // The level opens the list screen with both list URLs: url0 for pending and url1 for
        // doing.
        Intent lists = next(serial, ApplyListActivity.class);
        assertTrue(lists.getStringExtra("url0").contains("/pending/"));
        assertTrue(lists.getStringExtra("url1").contains("/doing/"));
    }

    @Test
    public void applicationListsShowBothTabsAndCreateAnApplication() throws IOException {
        // The extras are taken from the series reply, the same way the series screen builds them.
        String serial = fetch(first(fetch(api("index/")), "serial_url"));
        Intent start = new Intent(context(), ApplyListActivity.class)
                .putExtra("url0", first(serial, "pending_application_url"))
                .putExtra("url1", first(serial, "doing_application_url")).putExtra("title", "Scratch一级");
        ApplyListActivity lists = Robolectric.buildActivity(ApplyListActivity.class, start).setup().visible().get();
        ViewPager pager = lists.findViewById(R.id.view_pager);
        // The adapter is set after the replies arrive, so the test waits for two pages before
        // asserting.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // The pager is built once: no reload loop after setAdapter re-selects the first tab.
        Object adapter = pager.getAdapter();
        // Twenty rounds of waitFor with a condition that is already true give posted work room to
        // run. If selecting the first tab set off a reload, a new adapter would appear and the
        // identity check would fail.
        for (int i = 0; i < 20; i++) {
            waitFor(() -> true);
        }
        // Checks reference identity, not equality: the very same adapter object must still be
        // installed.
        assertTrue(adapter == pager.getAdapter());
        assertEquals("待申请", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("申请中", pager.getAdapter().getPageTitle(1).toString());
        // Two tabs picked before the replies: only the last round's two lists are gathered.
        TabLayout tabs = lists.findViewById(R.id.tab_layout);
        // Both tabs are selected back to back before any reply comes in, so two load rounds
        // overlap.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        // A new adapter shows that the later round finished.
        waitFor(() -> pager.getAdapter() != adapter);
        for (int i = 0; i < 20; i++) {
            waitFor(() -> true);
        }
        assertEquals(2, pager.getAdapter().getCount());
        // Reads the private applications field by reflection, so the test breaks if that field is
        // renamed.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(lists, "applications")).size());

        // split yields one more part than there are "url" keys, so comparing part counts before
        // and after works. For example, 3 keys give 4 parts and, after creation, 5.
        int before = fetch(first(serial, "pending_application_url")).split("\"url\"").length;
        // onApply is the click handler; null stands for the clicked view.
        lists.onApply(null);
        Intent detail = next(lists, ApplyDetailActivity.class);
        assertTrue(detail.getStringExtra("url").contains("/application/"));
        // The pending list must hold exactly one more url after the create call.
        assertEquals(before + 1, fetch(first(serial, "pending_application_url")).split("\"url\"").length);
    }

    @Test
    public void membersListCancelsAStudentAndOpensTheQrScreen() throws IOException {
        // The members endpoint is the draft's URL with members/ appended.
        String members = draftUrl() + "members/";
        // Only create() has run, so the screen's list reply has not been handled when the add
        // button is tapped.
        ActivityController<AddStudentActivity> opening = Robolectric.buildActivity(AddStudentActivity.class,
                new Intent(context(), AddStudentActivity.class).putExtra("requestUrl", members)
                        .putExtra("studentNum", "2")).create();
        opening.get().findViewById(R.id.add).performClick(); // tapped before the list reply: nothing opens yet
        assertNull(shadowOf(opening.get()).getNextStartedActivity());
        // Finishes the lifecycle on the same controller, so the list load can complete.
        AddStudentActivity screen = opening.start().postCreate(null).resume().visible().get();
        RecyclerView list = screen.findViewById(R.id.student_list);
        // More than one row, and at least one visible cancel button, means the member rows are
        // laid out.
        waitFor(() -> list.getChildCount() > 1 && findCancel(list) != null);
        // Counts user_id keys the same way the url count works, so one removal lowers the count by
        // one.
        int before = fetch(members).split("\"user_id\"").length;
        findCancel(list).performClick();
        // The latest dialog is the confirmation opened by the cancel tap. Its positive button
        // sends the removal.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        System.gc(); // the removal's reply still reaches its callback
        waitFor(() -> fetch(members).split("\"user_id\"").length == before - 1);
        // The list must drop to one item, matching the server after the removal.
        waitFor(() -> list.getAdapter().getItemCount() == 1); // reloaded after the removal

        screen.findViewById(R.id.add).performClick();
        Intent qr = next(screen, QRInfoActivity.class);
        // The add button opens the QR screen in student confirmation mode.
        assertTrue(qr.getBooleanExtra("confirmStudent", false));
        screen.onBackPressed();
        // On back the screen returns RESULT_OK with the remaining count as a string: 2 were passed
        // in and 1 is left.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("1", shadowOf(screen).getResultIntent().getStringExtra("studentNum"));
    }

    /**
     * Returns the first visible cancel button among attached rows. Hidden buttons are skipped, so
     * rows that cannot be cancelled are passed over.
     */
    private static View findCancel(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(R.id.cancel_confirm);
            if (b != null && b.getVisibility() == View.VISIBLE) {
                return b;
            }
        }
        return null;
    }

    /**
     * Opens the phone confirmation screen for a student, that is, with confirmStudent set to true.
     */
    private QRInfoActivity qrScreen(String url) {
        return Robolectric.buildActivity(QRInfoActivity.class, new Intent(context(), QRInfoActivity.class)
                .putExtra("requestUrl", url).putExtra("confirmStudent", true)).setup().visible().get();
    }

    @Test
    public void phoneConfirmationAddsTheStudentAndOpensTheUserPage() throws IOException {
        String app = draftUrl();
        QRInfoActivity qr = qrScreen(app + "add_student/");
        TextView name = qr.findViewById(R.id.lesson_name);
        // Waits until the load reply has filled the lesson name before typing and sending.
        waitFor(() -> name.getText().length() > 0);
        ((EditText) qr.findViewById(R.id.et_user)).setText("13900000001");
        qr.findViewById(R.id.send_comfirmation_msg).performClick();
        // The screen finishing is the sign that the confirmation succeeded.
        waitFor(qr::isFinishing);
        assertTrue(fetch(app + "members/").contains("13900000001"));
    }

    @Test
    public void anInvalidPhoneIsRefused() throws IOException {
        String app = draftUrl();
        QRInfoActivity qr = qrScreen(app + "add_student/");
        ((EditText) qr.findViewById(R.id.et_user)).setText("1380013");
        qr.findViewById(R.id.send_comfirmation_msg).performClick();
        // One round lets the click's handling run before the toast is read.
        waitFor(() -> true);
        // The toast text must match exactly. The screen must stay open, and the short number must
        // not reach the members list.
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());
        // The trailing quote makes the check look for a JSON value that ends with these digits.
        assertFalse(fetch(app + "members/").contains("1380013\""));
    }

    @Test
    public void applicationDetailSavesAndWithdraws() throws IOException {
        String app = draftUrl();
        ApplyDetailActivity draft = detail(app);
        // The label 保存 marks an editable draft.
        assertEquals("保存", ((TextView) draft.findViewById(R.id.tv_right)).getText().toString());
        ((EditText) draft.findViewById(R.id.et_lesson_edit_value)).setText("暑期Scratch提高班");
        draft.findViewById(R.id.tv_right).performClick();
        // The new name must show up in the server's copy of the application after the save.
        waitFor(() -> fetch(app).contains("暑期Scratch提高班"));

        // The submitted application of the second level is read-only and can be withdrawn.
        String serial = fetch(first(fetch(api("index/")), "serial_url"));
        // Index 1 picks the second level's doing list, and its first url is the submitted
        // application.
        String submitted = first(fetch(nth(serial, "doing_application_url", 1)), "url");
        ApplyDetailActivity doing = detail(submitted);
        assertEquals("撤除", ((TextView) doing.findViewById(R.id.tv_right)).getText().toString());
        // The apply button is hidden for a submitted application, so only withdrawal is offered.
        assertEquals(View.GONE, doing.findViewById(R.id.tv_apply).getVisibility());
        doing.findViewById(R.id.tv_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the withdrawal the server reports application_status "0".
        waitFor(() -> fetch(submitted).contains("\"application_status\":\"0\""));

        // Withdrawn, it is editable again: a lesson postponed from the calendar asks to be saved on back.
        ApplyDetailActivity again = detail(submitted);
        ViewPager calendar = again.findViewById(R.id.view_pager);
        // More than 27 cells means the month grid is laid out: every month has at least 28 days.
        waitFor(() -> calendar.getChildCount() > 0 && ((RecyclerView) calendar.getChildAt(0)).getChildCount() > 27);
        RecyclerView month = (RecyclerView) calendar.getChildAt(0);
        // Clicks the first day whose dot is visible, that is, a day that has a lesson.
        for (int i = 0; i < month.getChildCount(); i++) {
            if (month.getChildAt(i).findViewById(R.id.iv_dot).getVisibility() == View.VISIBLE) {
                month.getChildAt(i).performClick();
                break;
            }
        }
        BackendRule.idle(100); // the day's lessons are listed after a short delay
        RecyclerView dayLessons = again.findViewById(R.id.rl_lesson_schedule);
        waitFor(() -> dayLessons.getChildCount() > 0);
        // Taps the edit icon of the day's first lesson. The positive button confirms the
        // postponement.
        dayLessons.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // With an unsaved change, back opens a dialog that contains 信息保存 instead of finishing.
        again.onBackPressed();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "信息保存") != null);
        assertFalse(again.isFinishing());
    }

    @Test
    public void assistantIsChosenAndConfirmed() throws IOException {
        String app = draftUrl();
        // The detail reply supplies every URL the assistant screen needs.
        String detail = fetch(app);
        Intent start = new Intent(context(), ChangeTeacherActivity.class)
                .putExtra("requestUrl", first(detail, "get_assistant_list_url"))
                .putExtra("qrUrl", first(detail, "add_assistant_url"))
                .putExtra("lessonId", nth(detail, "id", 0))
                .putExtra("assistantUpdateUrl", first(detail, "update_url"));
        ChangeTeacherActivity screen = Robolectric.buildActivity(ChangeTeacherActivity.class, start).setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.teacher_list);
        waitFor(() -> list.getChildCount() > 0);
        // Selects the first assistant, confirms with the sure button, then accepts the dialog.
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.sure_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        // The result must be OK, and its data extra carries the chosen assistant. The server copy
        // must also carry that assistant.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getStringExtra("data").contains("李助教"));
        assertTrue(fetch(app).contains("李助教"));

        screen.findViewById(R.id.tv_right).performClick(); // "添加" opens the phone confirmation for an assistant
        // The default is true, so the assertion passes only if the extra is present and explicitly
        // false.
        assertFalse(next(screen, QRInfoActivity.class).getBooleanExtra("confirmStudent", true));
    }

    /** The first view under root that is a TextView showing text (panels, pickers, list rows). */
    private static TextView text(View root, String text) {
        // Depth-first, parent before children, with an exact text match. Returns the first hit or
        // null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The panel or picker last put over the screen. */
    private static ViewGroup overlay(Activity a) {
        // Returns the last child of the content frame, on the assumption that panels and pickers
        // are added there above the screen.
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void courseIsChosenEditedReorderedAndShown() throws IOException {
        String app = draftUrl();
        ApplyDetailActivity detail = detail(app);
        // The lesson name row starts LessonEditActivity. The test captures that Intent and builds
        // the activity from it by hand.
        detail.findViewById(R.id.rl_lesson_name).performClick();
        Intent start = next(detail, LessonEditActivity.class);
        LessonEditActivity edit = Robolectric.buildActivity(LessonEditActivity.class, start).setup().visible().get();
        RecyclerView series = edit.findViewById(R.id.rv_milesson);
        RecyclerView selected = edit.findViewById(R.id.rv_selected);
        // At first the selected list holds 12 items and the series list shows two rows.
        waitFor(() -> selected.getAdapter().getItemCount() == 12 && series.getChildCount() == 2);
        series.getChildAt(1).performClick(); // Scratch一级精简课: all of its 6 items
        // Picking the second series replaces the selection with its items.
        waitFor(() -> selected.getAdapter().getItemCount() == 6 && selected.getChildCount() > 2);
        selected.getChildAt(0).findViewById(R.id.tv_remove).performClick(); // 第1课 out
        // After the removal the first row shows 第2课, and the removed item appears in the
        // unselected list.
        waitFor(() -> selected.getAdapter().getItemCount() == 5 && text(selected.getChildAt(0), "第2课") != null);
        RecyclerView unselected = edit.findViewById(R.id.rv_unselected);
        waitFor(() -> unselected.getChildCount() == 1 && text(unselected.getChildAt(0), "第1课") != null);
        // ItemTouchHelper is itself the list's first item decoration. Its private mCallback is
        // read by reflection so that onMove can be called directly instead of simulating a drag.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(selected.getItemDecorationAt(0), "mCallback");
        // The selected rows are 第2课, 第3课, 第4课, 第5课 and 第6课. Moving child 2 to position 0 should
        // give the order 第4课, 第2课, 第3课, 第5课, 第6课.
        drag.onMove(selected, selected.getChildViewHolder(selected.getChildAt(2)),
                selected.getChildViewHolder(selected.getChildAt(0))); // 第4课 first
        edit.findViewById(R.id.tv_right).performClick();
        waitFor(edit::isFinishing);
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Scratch一级精简课", result.getStringExtra("lessonName"));
        assertTrue(result.getStringExtra("data").matches(".*第4课.*第2课.*第3课.*第5课.*第6课.*"));
        // [^]]* keeps every match inside the milesson_item_list array, and the array must end its
        // sequence with 第6课.
        assertTrue(fetch(app).matches(".*\"milesson_item_list\":\\[[^]]*第4课[^]]*第2课[^]]*第3课[^]]*第5课[^]]*第6课\"[^]]*].*"));

        // The detail screen is not driven by the real activity result, so the captured result is
        // delivered to it by hand.
        shadowOf(detail).receiveResult(start, Activity.RESULT_OK, result);
        assertEquals("Scratch一级精简课", ((TextView) detail.findViewById(R.id.tv_lesson_name_value)).getText().toString());
    }

    @Test
    public void weeklySlotsPickersCalendarAndSubmit() throws IOException {
        String app = draftUrl();
        // The assistant list is fetched so the result carries a user_id that exists on the server.
        String assistants = fetch(first(fetch(app), "get_assistant_list_url"));
        ApplyDetailActivity detail = detail(app);
        detail.findViewById(R.id.rl_teacher).performClick(); // the assistant as ChangeTeacherActivity returns it
        // The result mimics what ChangeTeacherActivity returns: a JSON array of user_id and
        // user_name.
        shadowOf(detail).receiveResult(next(detail, ChangeTeacherActivity.class), Activity.RESULT_OK, new Intent().putExtra("data",
                "[{\"user_id\":\"" + first(assistants, "user_id") + "\",\"user_name\":\"李助教\"}]"));

        detail.findViewById(R.id.rl_lesson_frequency).performClick(); // two a week: 周一 9:00 and 周一 10:00
        // In the frequency panel, picks the option showing 2 and confirms it.
        text(overlay(detail), "2").performClick();
        overlay(detail).findViewById(R.id.tv_confirm).performClick();
        RecyclerView slots = detail.findViewById(R.id.rl_lesson_time);
        // Two a week gives two slot rows.
        waitFor(() -> slots.getChildCount() == 2);
        assertEquals("每周2节", ((TextView) detail.findViewById(R.id.tv_lesson_frequency_value)).getText().toString());
        slots.getChildAt(1).findViewById(R.id.tv_day_of_week).performClick(); // the second slot moves to 周三
        text(overlay(detail), "周三").performClick();
        overlay(detail).findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> text(slots, "周三") != null);

        detail.findViewById(R.id.rl_lesson_start).performClick(); // a year on: the year wheel + 1
        // The first NumberPicker under the time picker is taken as the year wheel.
        NumberPicker year = firstPicker(overlay(detail).findViewById(R.id.timepicker));
        // NumberPicker.setValue does not notify listeners, so the change listener is called
        // directly with the old and new values.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, year.getValue(), year.getValue() + 1);
        overlay(detail).findViewById(R.id.tv_confirm).performClick();
        // The start value is expected in ISO form, yyyy-MM-dd, exactly one year from today.
        LocalDate from = LocalDate.now().plusYears(1);
        assertEquals(from.toString(), ((TextView) detail.findViewById(R.id.tv_lesson_start_value)).getText().toString());

        detail.findViewById(R.id.rl_lesson_model).performClick();
        // The options are filled asynchronously. Clicking a label's parent selects the whole
        // option row.
        waitFor(() -> text(overlay(detail), "自由排课") != null);
        ((View) text(overlay(detail), "自由排课").getParent()).performClick();
        overlay(detail).findViewById(R.id.tv_confirm).performClick();
        detail.findViewById(R.id.rl_gap_sceens).performClick();
        waitFor(() -> text(overlay(detail), "15分钟") != null);
        ((View) text(overlay(detail), "15分钟").getParent()).performClick();
        overlay(detail).findViewById(R.id.tv_confirm).performClick();
        assertEquals("自由排课", ((TextView) detail.findViewById(R.id.tv_lesson_model_value)).getText().toString());
        assertEquals("15分钟", ((TextView) detail.findViewById(R.id.tv_gap_sceens_value)).getText().toString());

        // 12 lessons on Mondays 9:00 and Wednesdays 10:00 from the start date; the calendar marks their days.
        List<LocalDate> days = new ArrayList<>();
        // Collects the first 12 Mondays and Wednesdays, counting from the start date itself. For
        // example, if the start is a Tuesday, the first lesson is the next day.
        for (LocalDate d = from; days.size() < 12; d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.MONDAY || d.getDayOfWeek() == DayOfWeek.WEDNESDAY) {
                days.add(d);
            }
        }
        // The range shows the first and twelfth dates with dots in place of dashes, joined by a
        // dash.
        String range = days.get(0).toString().replace('-', '.') + "-" + days.get(11).toString().replace('-', '.');
        assertEquals(range, ((TextView) detail.findViewById(R.id.tv_time_range)).getText().toString());
        ViewPager pager = detail.findViewById(R.id.view_pager);
        waitFor(() -> pager.getChildCount() > 0 && ((RecyclerView) pager.getChildAt(0)).getChildCount() > 27);
        RecyclerView month = (RecyclerView) pager.getChildAt(0);
        // Day cells are found through the TextView showing the day number. Its parent is the cell
        // that holds the dot.
        View lessonDay = (View) text(month, String.valueOf(days.get(0).getDayOfMonth())).getParent();
        assertEquals(View.VISIBLE, lessonDay.findViewById(R.id.iv_dot).getVisibility());
        // The day after a Monday or a Wednesday is never a lesson day, so its dot must be hidden.
        View dayAfter = (View) text(month, String.valueOf(days.get(0).getDayOfMonth() + 1)).getParent();
        assertEquals(View.GONE, dayAfter.findViewById(R.id.iv_dot).getVisibility());

        // onApply opens a confirmation dialog. Once accepted, the screen finishes after a
        // successful submit.
        detail.onApply(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        String saved = fetch(app);
        // application_status "1" marks the submitted application.
        assertTrue(saved.contains("\"application_status\":\"1\""));
        for (LocalDate d : days) {
            // Mondays start at 09:00 and Wednesdays at 10:00. Each start_time is the ISO date
            // followed by the time.
            String at = d.getDayOfWeek() == DayOfWeek.MONDAY ? " 09:00:00" : " 10:00:00";
            assertTrue(d + at, saved.contains("\"start_time\":\"" + d + at + "\""));
        }
        assertTrue(saved.contains("自由排课") && saved.contains("15分钟"));
        ApplyDetailActivity submitted = detail(app); // 申请中: read-only, can be withdrawn
        assertEquals("撤除", ((TextView) submitted.findViewById(R.id.tv_right)).getText().toString());
        assertEquals(View.GONE, submitted.findViewById(R.id.tv_apply).getVisibility());
    }

    /**
     * Depth-first search returning the first NumberPicker found, or null.
     */
    private static NumberPicker firstPicker(View root) {
        if (root instanceof NumberPicker) {
            return (NumberPicker) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                NumberPicker found = firstPicker(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void assistantIsRemovedFromThePool() throws IOException {
        String app = draftUrl();
        String detail = fetch(app);
        String pool = first(detail, "get_assistant_list_url");
        // Unlike the assistant-choosing test, no lessonId is passed.
        Intent start = new Intent(context(), ChangeTeacherActivity.class).putExtra("requestUrl", pool)
                .putExtra("qrUrl", first(detail, "add_assistant_url")).putExtra("assistantUpdateUrl", first(detail, "update_url"));
        ChangeTeacherActivity screen = Robolectric.buildActivity(ChangeTeacherActivity.class, start).setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.teacher_list);
        // The pool starts with three assistants.
        waitFor(() -> list.getChildCount() == 3);
        rowOf(list, "赵助教").findViewById(R.id.teacher_status).performClick(); // 赵助教 leads no class
        // Waits until an AlertDialog is actually showing, so the click below cannot hit an earlier
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the server until the removed name is gone, then waits for the list to reload to
        // two items.
        waitFor(() -> !fetch(pool).contains("赵助教"));
        waitFor(() -> list.getAdapter().getItemCount() == 2); // reloaded
        // The toast names the removed assistant.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("赵助教"));
    }

    /** The list row that shows the given text. */
    private static View rowOf(RecyclerView list, String text) {
        // Only attached rows are searched. FIND_VIEWS_WITH_TEXT matches text that contains the
        // given string, ignoring case.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the missing text instead of returning null.
        throw new AssertionError(text + " not listed");
    }
}
