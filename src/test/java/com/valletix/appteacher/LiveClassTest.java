/*
 * Robolectric tests that drive WangXiaoActivity against the backend rule's live-class server as
 * its first student. They cover entering and stage changes, websocket close codes and reconnect
 * back-off, the exit dialogs, the customer-service link, and the layouts across screen modes. Each
 * test sets up the server's stage before enter(), which keeps the controller so the @After hook
 * can tear the activity down. Timing checks go through BackendRule's idle and waitFor, and
 * reconnect delays are read back from the app's own log lines.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.find;
import static com.valletix.appteacher.BackendRule.idle;
import static com.valletix.appteacher.BackendRule.message;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jalrorix.wangxiao.MainFragment;
import com.jalrorix.wangxiao.PageAdapter;
import com.jalrorix.wangxiao.PauseFragment;
import com.jalrorix.wangxiao.PrepareFragment;
import com.jalrorix.wangxiao.PreviewFragment;
import com.jalrorix.wangxiao.TabImFragment;
import com.jalrorix.wangxiao.TabLessonFragment;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.R;
import com.valletix.appteacher.web.BaseWebViewActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.backend.LiveClass;

/**
 * The live classroom (WangXiaoActivity, route /jalrorixWangXiao/openClass, as the account menu's 进入直播课堂
 * action opens it) against the stand-in live-class server, as a student on Wi-Fi on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class LiveClassTest {

    /**
     * The rule supplies a server per test; live() reads its live class fresh on every call.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set by enter() and cleared by leave(); while it is null, leave() does nothing.
     */
    private ActivityController<WangXiaoActivity> controller;
    private WangXiaoActivity activity;
    private long student;

    private LiveClass live() {
        return backend.server.liveClass();
    }

    /** Opens the route with the extras the account menu's live-class action carries, and waits for the stage. */
    private WangXiaoActivity enter() {
        // Always the first listed student; later checks on frames and presence use this id.
        student = live().studentIds().get(0);
        controller = LiveClassSupport.enter(live(), student, new Bundle());
        activity = controller.get();
        return activity;
    }

    @After
    public void leave() {
        // Tests that call leave() mid-test null the controller, so this hook skips an activity
        // already destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return LiveClassSupport.fragment(activity, type);
    }

    /** The reconnect delays the app logged, in ms, oldest first. */
    private static List<Long> reconnectDelays() {
        List<Long> out = new ArrayList<>();
        // Collects every matching log line in ShadowLog order, so index 0 is the first reconnect
        // and the list grows by one per scheduled retry.
        Pattern p = Pattern.compile("delay (\\d+)ms 后重连");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher m = p.matcher(item.msg);
            if (m.find()) {
                out.add(Long.parseLong(m.group(1)));
            }
        }
        return out;
    }

    /** Job 1: the route with the extras shows the loading video, then the main frame; ping/pong, schedule, room. */
    @Test
    public void entersClassAndShowsCurrentStage() {
        // The stage is set before entering, so the first schedule the app receives already names
        // PREVIEW.
        live().enterStage(LiveClass.PREVIEW);
        enter();
        assertTrue(fragment(MainFragment.class) != null);
        waitFor(() -> fragment(PreviewFragment.class) != null);
        assertEquals(LiveClass.PREVIEW, activity.getCurrentStage().name);
        // Exactly one websocket connection: entering must not open a second.
        assertEquals(1, live().connectionCount());
        List<String> frames = live().framesFrom(student);
        // The first frame the student's client sends has to be a ping.
        assertTrue(frames.toString(), frames.get(0).contains("\"ping\""));
        assertTrue(frames.toString(), frames.toString().contains("get_schedule") && frames.toString().contains("get_room"));
        assertTrue(activity.getScheduleData() != null && activity.getRoomData() != null);
        // the IM logs in once the welcome has told the user id
        waitFor(() -> activity.getImStatus() == 2);
        // the clock follows the server's class time
        assertTrue(Math.abs(activity.getCurrentTime() - live().classTime()) < 1000);
    }

    /** Job 2: 课程准备中 → PrepareFragment; enter_stage → 课前预习; the local timer moves on to 暂停. */
    @Test
    public void stagesFollowServerAndLocalTimer() {
        // A 4 s preview sits between two ten-minute stages, so only the preview's own timer can
        // move the class on within the wait.
        live().restart(Arrays.asList(new LiveClass.StageSpec(LiveClass.PREPARE, 600000),
                new LiveClass.StageSpec(LiveClass.PREVIEW, 4000), new LiveClass.StageSpec(LiveClass.PAUSE, 600000)), 0);
        enter();
        waitFor(() -> fragment(PrepareFragment.class) != null);
        live().enterStage(LiveClass.PREVIEW);
        waitFor(() -> fragment(PreviewFragment.class) != null);
        assertNull(fragment(PrepareFragment.class));
        // the server says nothing more: the stage's own timer runs out and the app moves on itself
        live().setSilent(true);
        waitFor(() -> fragment(PauseFragment.class) != null);
        assertEquals(LiveClass.PAUSE, activity.getCurrentStage().name);
    }

    /** Job 3: close codes 3001-3007 end with their message; others reconnect with a growing delay; 30 s silence. */
    @Test
    public void connectionCloseCodesReconnectAndSilence() {
        String[] texts = {"网课不存在", "网课没有开始", "网课已经结束了", "没权限进入教室", "需要登录", "已在其它设备登录", "课程已重置"};
        // Each code gets a fresh classroom; leave() and ShadowDialog.reset() end every round so
        // getLatestDialog cannot return the previous round's dialog. The message is matched by
        // index, e.g. code 3004 expects texts[3], 没权限进入教室, together with "3004".
        for (int code = 3001; code <= 3007; code++) {
            enter();
            live().closeAll(code, "test");
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(message(dialog), message(dialog).contains(texts[code - 3001]) && message(dialog).contains(String.valueOf(code)));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(100);
            assertTrue(activity.isFinishing());
            leave();
            ShadowDialog.reset();
        }
        enter();
        // another code: silent reconnects, the delay growing while the server refuses
        live().setRefusing(true);
        live().closeAll(4000, "test");
        // Refusing makes every retry fail, so each failure logs the next delay.
        waitFor(() -> reconnectDelays().size() == 1);
        long first = reconnectDelays().get(0);
        // The first delay falls between 5 and 9 s, and the second adds another 5 to 9 s: a first
        // of 7000 allows a second of 12000 to 16000.
        assertTrue(first >= 5000 && first <= 9000);
        // Idling the full first delay lets the scheduled retry fire and be refused, which logs the
        // second delay.
        idle(first);
        waitFor(() -> reconnectDelays().size() == 2);
        long second = reconnectDelays().get(1);
        assertTrue(second >= first + 5000 && second <= first + 9000);
        live().setRefusing(false);
        // With refusing off, idling the second delay lets that retry connect.
        idle(second);
        waitFor(() -> live().connectionCount() == 1);
        assertFalse(activity.isFinishing());
        // 30 s without a word from the server: the app drops the connection and connects again
        live().setSilent(true);
        // 29 s of silence is still under the 30 s limit, so the connection must remain.
        idle(29000);
        assertEquals(1, live().connectionCount());
        // Replies still in flight when the server fell silent count as its last words.
        waitFor(() -> {
            // Small 250 ms steps let the app's silence check fire whenever it falls due, without
            // fixing the exact moment.
            idle(250);
            return live().connectionCount() == 0;
        });
        live().setSilent(false);
        // 9 s covers the reconnect delay range asserted above, so the next attempt should find the
        // server answering.
        idle(9000);
        waitFor(() -> live().connectionCount() == 1);
        assertFalse(activity.isFinishing());
    }

    /** Job 4: back shows the stage's exit dialog; staying keeps the class; leaving posts leave_room. */
    @Test
    public void backShowsStageExitDialogAndLeavingPostsLeaveRoom() {
        // The rest stage has its own exit warning, checked by the 休息时间很短 text.
        live().enterStage(LiveClass.REST);
        enter();
        activity.onBackPressed();
        idle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog), message(dialog).contains("休息时间很短"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 留在教室
        idle(100);
        assertFalse(activity.isFinishing());
        // Switching stage while inside checks that the back dialog follows the current stage, not
        // the one at entry.
        live().enterStage(LiveClass.HONGBAO_PREPARE);
        waitFor(() -> LiveClass.HONGBAO_PREPARE.equals(activity.getCurrentStage().name));
        activity.onBackPressed();
        idle(200);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog), message(dialog).contains("退出将错过现金红包"));
        // The positive button is the one that leaves the class.
        assertEquals("仍要退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        // Leaving posts leave_room, so the server ends up showing the student offline.
        waitFor(() -> !live().isOnline(student));
    }

    /** The lesson tab's 联系客服 opens the customer-service page of the base URL with the class's question and details. */
    @Test
    public void contactButtonOpensCustomerServicePage() throws IOException {
        live().enterStage(LiveClass.PREVIEW);
        enter();
        // Drains the Intents started while entering, so the next one read is the customer-service
        // page.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the class entry opened
        }
        find(activity.findViewById(R.id.tabs), "课程").performClick();
        idle(100);
        fragment(TabLessonFragment.class).getView().findViewById(R.id.wx_lesson_kefu).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String url = open.getStringExtra("url");
        assertTrue(url, url.startsWith(backend.server.url() + "/app/kefu/"));
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class, open).setup().get();
        // Waits until the page's WebView has loaded exactly the URL from the Intent.
        waitFor(() -> url.equals(shadowOf(page.getWebFragment().getWebView()).getLastLoadedUrl()));
        // The shadow WebView records the URL without rendering it, so the page content is checked
        // with a direct OkHttp request to the same URL.
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            String html = served.body().string();
            assertEquals(200, served.code());
            // The class details appear HTML-escaped in the page, so their quotes are matched as
            // &quot; before the lesson id.
            assertTrue(html, html.contains("<h2>网校直播相关问题</h2>") && html.contains("课堂信息&quot;:&quot;" + live().lessonId()));
        }
    }

    /** Job 5: portrait tabs 积分/课程/聊天; fullscreen on turning the phone; the split landscape on a tablet. */
    @Test
    public void portraitTabsAndScreenLayouts() {
        live().enterStage(LiveClass.PREVIEW);
        enter();
        View tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.tab_vp);
        View content = activity.findViewById(R.id.content_layout);
        // Portrait phone is mode 0, with tabs, the pager and a 16:9 video and no side chat frame.
        assertEquals(0, activity.getScreenMode());
        assertTrue(tabs.isShown());
        assertTrue(pager.getAdapter() instanceof PageAdapter);
        assertEquals(View.GONE, activity.findViewById(R.id.im_frame).getVisibility());
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) content.getLayoutParams()).dimensionRatio);
        // The tabs map to pager items in order: 课程 is 1 and 聊天 is 2.
        find(tabs, "课程").performClick();
        idle(100);
        assertEquals(1, pager.getCurrentItem());
        find(tabs, "聊天").performClick();
        idle(100);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, activity.getTabPosition());
        assertTrue(((PageAdapter) pager.getAdapter()).getFragment(2) instanceof TabImFragment);
        // a phone goes to fullscreen when turned
        activity.changeFullscreen();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(100);
        // Fullscreen is mode 2; the 16:9 ratio is cleared so the video fills the screen, and the
        // tabs are hidden.
        assertEquals(2, activity.getScreenMode());
        assertNull(((ConstraintLayout.LayoutParams) content.getLayoutParams()).dimensionRatio);
        assertFalse(tabs.isShown());
        // back leaves fullscreen and turns the phone back
        activity.onBackPressed();
        idle(200);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // The 2.5 s idle lets the return to portrait settle before the mode is checked.
        idle(2500);
        assertEquals(0, activity.getScreenMode());
        assertTrue(tabs.isShown());
        // The phone classroom is closed before the tablet qualifiers apply, since enter() replaces
        // controller and activity.
        leave();
        // a tablet in landscape splits: video, camera and the chat beside it, no tabs
        RuntimeEnvironment.setQualifiers("+w1280dp-h800dp-xlarge-land");
        enter();
        // A landscape tablet opens straight in mode 1, the split layout, with no turn needed.
        assertEquals(1, activity.getScreenMode());
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) activity.findViewById(R.id.content_layout).getLayoutParams()).dimensionRatio);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_frame).getVisibility());
        assertFalse(activity.findViewById(R.id.tabs).isShown());
    }
}
