/*
 * Walks the live classroom through stage schedules set on the server and checks each stage's
 * screen: red packets, grouping, PK results, the instructor's waiting room and line speed, bullet
 * comments, guide bubbles and medals. Each test restarts the server's schedule or sets a stage,
 * enters as a student or the teacher, then moves stages from the server side. It polls with
 * idleUntil, which advances the looper's clock in 100 ms steps. Animated screens run with the
 * choreographer paused, so frames advance only with that clock. Frames the app sent are read back
 * from the server, and sounds through a shadow pool that nameSounds prepares.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.first;
import static com.valletix.appteacher.BackendRule.idle;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.R;

import android.media.SoundPool;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.github.jinatonic.confetti.ConfettiView;
import com.jalrorix.wangxiao.BaseActivity;
import com.jalrorix.wangxiao.HongBaoFragment;
import com.jalrorix.wangxiao.HongBaoPrepareFragment;
import com.jalrorix.wangxiao.FenZuFragment;
import com.jalrorix.wangxiao.GetMedalActivity;
import com.jalrorix.wangxiao.bean.MedalQueryInfo;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.wangxiao.util.guide.GuideInfo;
import com.jalrorix.wangxiao.WaitStudentFragment;
import com.jalrorix.wangxiao.event.NetWorkSpeedEvent;
import com.valletix.wangxiao_base.LabelView;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.backend.LiveClass;

/**
 * The classroom's activities in WangXiaoActivity, entered as LiveClassTest does, with the stage set
 * through the stand-in live-class server: red packets, grouping, PK results, the waiting room, bullet comments,
 * medals and guides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ClassActivitiesTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private ActivityController<WangXiaoActivity> controller;
    private WangXiaoActivity activity;
    /**
     * Id of the user who enters. 0 means the first student, and a test may set the teacher's id
     * before enter.
     */
    private long student;

    private LiveClass live() {
        return backend.server.liveClass();
    }

    /** Opens the route with the extras the account menu's live-class action carries, and waits for the stage. */
    private WangXiaoActivity enter() {
        // Defaults only while unset, so an id chosen before enter is kept; JUnit builds a new test
        // object per test, so each test starts at 0.
        if (student == 0) {
            student = live().studentIds().get(0);
        }
        controller = LiveClassSupport.enter(live(), student, new Bundle());
        activity = controller.get();
        return activity;
    }

    @After
    public void leave() {
        // Guards tests that never entered, and the medal test, which calls leave itself before
        // @After runs.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return LiveClassSupport.fragment(activity, type);
    }

    private static int resId(ImageView view) {
        // The resource id the shadow records as the drawable's source. 0 when there is no
        // drawable, so a missing image never equals an R.drawable id.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int backgroundId(View view) {
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return textOf(root.findViewById(id));
    }

    /** What a text view or a LabelView (the outlined title view, which draws its own text) shows. */
    private static String textOf(View view) {
        // Any other kind of view gives null, so shown never matches it.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof LabelView) {
            try {
                Field text = LabelView.class.getDeclaredField("text");
                text.setAccessible(true);
                return String.valueOf(text.get(view));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** A shown view under root that shows exactly the text. */
    private static View shown(View root, String text) {
        // isShown holds only when this view and all its ancestors are visible and attached, so
        // hidden layouts with the same text are skipped.
        if (root.isShown() && text.equals(textOf(root))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private SoundPool sounds;

    /**
     * Lets the test hear the classroom's sounds: the pool loads them from asset descriptors, which Robolectric's
     * asset manager does not open, so each asset name is given an id the shadow pool knows by its path.
     */
    @SuppressWarnings("unchecked")
    private void nameSounds() throws Exception {
        // The fields are private to BaseActivity, so they are looked up on that class rather than
        // on the activity's runtime class.
        Field pool = BaseActivity.class.getDeclaredField("soundPool");
        Field ids = BaseActivity.class.getDeclaredField("soundIds");
        pool.setAccessible(true);
        ids.setAccessible(true);
        // The pool is created some time after entry, so the test waits for it before reading.
        waitFor(() -> {
            try {
                return pool.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        sounds = (SoundPool) pool.get(activity);
        Map<String, Integer> map = (Map<String, Integer>) ids.get(activity);
        for (String name : activity.getAssets().list("wx_sounds")) {
            // Each asset is loaded through a path the shadow pool knows and registered under its
            // file name, replacing any id already mapped. A play by name is then recorded against
            // wx_sounds/name, which played checks.
            map.put(name, sounds.load("wx_sounds/" + name, 1));
        }
    }

    private boolean played(String name) {
        // Only meaningful after nameSounds has set sounds.
        return shadowOf(sounds).wasPathPlayed("wx_sounds/" + name);
    }

    /** Moves the clock on in short steps (animations need it) until the condition holds. */
    private static void idleUntil(java.util.function.BooleanSupplier condition, long maxMs) {
        // t counts fake-clock milliseconds. With maxMs 10000, the clock moves 101 times by 100 ms,
        // and the error comes when t reaches 10100 with the condition still false.
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            if (t > maxMs) {
                throw new AssertionError("not within " + maxMs + " ms");
            }
            idle(100);
            try {
                // The looper's clock alone cannot bring replies from the server's threads, hence a
                // short real sleep each step.
                Thread.sleep(10); // network replies arrive on other threads
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the rain fall in short steps until an envelope is under a tap. */
    private void tapAnEnvelope(ViewGroup rain) {
        // Up to 400 tries of 50 ms each, 20 s of fake clock, before giving up.
        for (int i = 0; i < 400; i++) {
            idle(50);
            if (tapEnvelope(rain)) {
                return;
            }
            try {
                Thread.sleep(10); // the stage's start comes over the network
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no envelope to tap");
    }

    /** Taps the first falling envelope found in the rain. */
    private boolean tapEnvelope(ViewGroup rain) {
        // Until the rain's ConfettiView is in the window there is nothing to tap.
        ConfettiView view = first(rain, ConfettiView.class);
        if (view == null) {
            return false;
        }
        // Scans a 20-pixel grid across the view, row by row. The first point whose down event the
        // view consumes counts as a hit.
        for (int y = 0; y < view.getHeight(); y += 20) {
            for (int x = 0; x < view.getWidth(); x += 20) {
                long t = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
                boolean hit = view.dispatchTouchEvent(down);
                // The up is sent whether or not the down hit, so every probe is a complete tap and
                // no gesture is left open.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                if (hit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Job 1: 抢红包准备 asks for access and shows it in every round; 抢红包中 rains envelopes, a tap opens one and
     * shows what the server gave; 抢红包结果 shows the round's grade and the running total.
     */
    @Test
    public void redPacketsAccessRainOpenAndResult() throws Exception {
        // Each stage lasts 600000 ms, ten minutes, so the schedule never advances on its own
        // during the test; stages move only through enterStage.
        live().restart(Arrays.asList(new LiveClass.StageSpec(LiveClass.HONGBAO_PREPARE, 600000),
                new LiveClass.StageSpec(LiveClass.HONGBAO, 600000), new LiveClass.StageSpec(LiveClass.HONGBAO_RESULT, 600000),
                new LiveClass.StageSpec(LiveClass.VIDEO, 600000), new LiveClass.StageSpec(LiveClass.HONGBAO_PREPARE, 600000),
                new LiveClass.StageSpec(LiveClass.PAUSE, 600000)), 0);
        enter();
        nameSounds();
        waitFor(() -> fragment(HongBaoPrepareFragment.class) != null);
        // The prepare screen asks for access over the classroom socket, seen here among the frames
        // the server received from this student.
        waitFor(() -> live().framesFrom(student).toString().contains("get_hong_bao_access"));
        ImageView prepare = activity.findViewById(R.id.wx_hongbao_prepare_img);
        waitFor(() -> resId(prepare) == R.drawable.wx_hongbao_prepare_access_bg);
        assertEquals(R.drawable.wx_hongbao_access_bg, resId(activity.findViewById(R.id.wx_hongbao_fullscreen_bg)));
        // the rain: a tap on an envelope opens it and shows what the server put in it
        // the rain is one endless animation: frames must wait for the test's clock, not push it on themselves
        ShadowChoreographer.setPaused(true);
        live().enterStage(LiveClass.HONGBAO);
        waitFor(() -> fragment(HongBaoFragment.class) != null);
        View rainRoot = fragment(HongBaoFragment.class).getView();
        ViewGroup rain = (ViewGroup) activity.getWindow().getDecorView();
        int opened = 0;
        for (int round = 0; round < 3; round++) {
            tapAnEnvelope(rain);
            opened++;
            final int n = opened;
            // Each tap must yield exactly one more open_hong_bao frame; after the second round,
            // for example, the count must be 2.
            waitFor(() -> count(live().framesFrom(student), "open_hong_bao") == n);
            View more = rainRoot.findViewById(R.id.tv_continue_hongbao);
            idleUntil(more::isShown, 10000);
            String money = text(rainRoot, R.id.hongbao_money);
            // An opened envelope shows either 空红包 or an amount ending in 元.
            assertTrue(money, money.equals("空红包") || money.endsWith("元"));
            // The continue button returns to the rain for the next round.
            more.performClick();
            idle(500);
        }
        assertTrue(played("05抢红包-点击红包.mp3"));
        // The server's running total for this student, in cents, after three envelopes.
        int cents = live().hongBaoCents(student);
        // the result: best luck for the only grabber with money, else the weak grade; the total in yuan
        live().enterStage(LiveClass.HONGBAO_RESULT);
        idleUntil(() -> fragment(HongBaoFragment.class) == null, 10000);
        View result = fragment(HongBaoPrepareFragment.class).getView();
        idleUntil(() -> result.findViewById(R.id.wx_hongbao_tv_stage).isShown(), 10000);
        // This student is the only grabber, so any money at all earns the best grade; zero gives
        // the weak grade and its background.
        assertEquals(cents > 0 ? "手气最佳" : "再接再厉", text(result, R.id.wx_hongbao_tv_stage));
        assertEquals(cents > 0 ? R.drawable.wx_hongbao_result_best_bg : R.drawable.wx_hongbao_result_weak_bg,
                backgroundId(result.findViewById(R.id.wx_hongbao_frame_bg)));
        // The total appears in yuan as yuan() formats it, e.g. 1250 cents as 12.5.
        assertEquals("累计红包：" + yuan(cents) + "元", text(result, R.id.tv_money));
        // the next round builds a new prepare screen: it asks again and shows access again
        live().enterStage(LiveClass.VIDEO);
        idleUntil(() -> fragment(HongBaoPrepareFragment.class) == null, 10000);
        live().enterStage(LiveClass.HONGBAO_PREPARE);
        idleUntil(() -> fragment(HongBaoPrepareFragment.class) != null && fragment(HongBaoPrepareFragment.class).getView() != null, 10000);
        // At least two access requests: one from the first prepare screen and one from the rebuilt
        // screen.
        idleUntil(() -> count(live().framesFrom(student), "get_hong_bao_access") >= 2, 10000);
        ImageView again = fragment(HongBaoPrepareFragment.class).getView().findViewById(R.id.wx_hongbao_prepare_img);
        idleUntil(() -> resId(again) == R.drawable.wx_hongbao_prepare_access_bg, 10000);
    }

    /**
     * Job 2: 学员翻牌中 shuffles two cards; a tap sends choose_group, the server's assign_group puts the student in
     * a group (join sound); 分组结果公示 shows both groups of the room.
     */
    @Test
    public void groupingFlipsCardAndShowsGroups() throws Exception {
        live().restart(Arrays.asList(new LiveClass.StageSpec(LiveClass.FANPAI, 600000),
                new LiveClass.StageSpec(LiveClass.FANPAI_RESULT, 600000), new LiveClass.StageSpec(LiveClass.GROUP_RESULT, 600000),
                new LiveClass.StageSpec(LiveClass.PAUSE, 600000)), 0);
        enter();
        nameSounds();
        ShadowChoreographer.setPaused(true);
        idleUntil(() -> fragment(FenZuFragment.class) != null, 10000);
        View root = fragment(FenZuFragment.class).getView();
        // Before choosing, the student has no group, which groupOf reports as 0.
        assertEquals(0, live().groupOf(student));
        // a classmate chooses first and takes the first group, so the student lands in the second
        long other = live().studentIds().get(1);
        // A classmate on a raw socket whose listener ignores everything; its choose_group goes out
        // before the student's.
        okhttp3.WebSocket classmate = new okhttp3.OkHttpClient().newWebSocket(new okhttp3.Request.Builder()
                .url(live().wsUrl(live().tokenFor(other))).build(), new okhttp3.WebSocketListener() { });
        classmate.send("{\"type\":\"choose_group\",\"data\":{}}");
        idleUntil(() -> live().groupOf(other) != 0, 10000);
        // the cards take a tap once the shuffle is over
        idleUntil(() -> {
            root.findViewById(R.id.front1).performClick();
            return live().framesFrom(student).toString().contains("choose_group");
        }, 10000);
        idleUntil(() -> live().groupOf(student) != 0, 10000);
        idleUntil(() -> played("02分组-学员进入战队.mp3"), 10000);
        // The room data's group for the student matches the server's assignment.
        assertEquals(live().groupOf(student), activity.getRoomData().getUser(student).group);
        live().enterStage(LiveClass.GROUP_RESULT);
        idleUntil(() -> root.findViewById(R.id.group_name1) != null && root.findViewById(R.id.group_name1).isShown(), 10000);
        // the student's own (second) group on the left
        assertEquals("闪电队", text(root, R.id.group_name1));
        assertEquals("火箭队", text(root, R.id.group_name2));
        // a tap on a teammate on the left, then on the classmate first on the mirrored right grid, shows them
        ShadowChoreographer.setPaused(false); // frames again, to lay the grids out
        idle(100);
        // The left grid holds the student's own group, so its first cell is the student; the first
        // cell on the right is the classmate who chose first.
        tapFirstCell(root.findViewById(R.id.group_users1), false);
        assertEquals(activity.getRoomData().getUser(student).name, detailName());
        tapFirstCell(root.findViewById(R.id.group_users2), true);
        assertEquals(activity.getRoomData().getUser(other).name, detailName());
        classmate.close(1000, null);
    }

    /** Taps a head grid's first cell, which a mirrored grid (hv_revert) draws at its right end. */
    private static void tapFirstCell(View grid, boolean mirrored) {
        // Both coordinates come from the width: 5% in from the top, and from the left or, on a
        // mirrored grid, from the right. A 400-pixel grid is tapped at (20, 20), or at (380, 20)
        // when mirrored.
        float x = grid.getWidth() * (mirrored ? 0.95f : 0.05f), y = grid.getWidth() * 0.05f;
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    /** The name on the user detail dialog on screen, or null. */
    private static String detailName() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Uses Robolectric's most recent dialog, giving null when none has shown or it is no
        // longer showing.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.user_name)).getText().toString() : null;
    }

    /** Job 3: 中断答题结果公示 shows the two groups' PK result from pk_summary, in whichever layout was drawn. */
    @Test
    public void pkResultShowsGroupsFromSummary() throws Exception {
        live().restart(Arrays.asList(new LiveClass.StageSpec(LiveClass.VIDEO, 600000),
                new LiveClass.StageSpec(LiveClass.INTERRUPT, 600000), new LiveClass.StageSpec(LiveClass.INTERRUPT_RESULT, 600000),
                new LiveClass.StageSpec(LiveClass.PAUSE, 600000)), 0);
        enter();
        nameSounds();
        ShadowChoreographer.setPaused(true);
        live().enterStage(LiveClass.INTERRUPT);
        // The app must reach INTERRUPT before the result stage is set, so the app sees both stages
        // in order.
        idleUntil(() -> LiveClass.INTERRUPT.equals(activity.getCurrentStage().name), 10000);
        live().enterStage(LiveClass.INTERRUPT_RESULT);
        View decor = activity.getWindow().getDecorView();
        // Both group names must be on screen, wherever the drawn layout puts them.
        idleUntil(() -> shown(decor, "火箭队") != null && shown(decor, "闪电队") != null, 10000);
        // nobody answered: a draw
        idleUntil(() -> played("5.PK结果平.mp3") || played("interupt_draw.mp3"), 10000);
    }

    /** Job 5: a classmate coming in, sending a flower and leaving scroll over the video as bullet comments. */
    @Test
    public void bulletCommentsForEnterFlowerAndLeave() throws Exception {
        // No schedule restart here, only the stage is set.
        live().enterStage(LiveClass.VIDEO);
        enter();
        long other = live().studentIds().get(1);
        String name = activity.getRoomData().getUser(other).name;
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.WebSocket classmate = client.newWebSocket(new okhttp3.Request.Builder()
                .url(live().wsUrl(live().tokenFor(other))).build(), new okhttp3.WebSocketListener() { });
        // The classmate's socket joining is enough to queue the entry comment.
        idleUntil(() -> danmus().contains(name + "进入教室"), 10000);
        classmate.send("{\"type\":\"flower_to_user\",\"data\":{\"target_user_id\":" + live().teacherId() + ",\"count\":1}}");
        // Only that some comment mentions 鲜花 is checked, not its exact wording.
        idleUntil(() -> danmus().toString().contains("鲜花"), 10000);
        classmate.close(1000, null);
        // Closing the socket leads to the leaving comment.
        idleUntil(() -> danmus().contains(name + "离开教室"), 10000);
    }

    /** The texts of the bullet comments on the classroom's overlay, queued or on screen. */
    private List<String> danmus() {
        List<String> out = new ArrayList<>();
        collectDanmus(activity.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Collects from every DanmakuView in the tree. Entries in waiting are BaseDanmaku themselves,
     * while entries in shown hold one in an item field. Both lists are copied before reading,
     * since the view may change them meanwhile.
     */
    private static void collectDanmus(View root, List<String> out) {
        if (root instanceof master.flame.danmaku.ui.widget.DanmakuView) {
            try {
                Field waiting = root.getClass().getDeclaredField("waiting");
                Field shown = root.getClass().getDeclaredField("shown");
                waiting.setAccessible(true);
                shown.setAccessible(true);
                for (Object d : new ArrayList<>((List<?>) waiting.get(root))) {
                    out.add(String.valueOf(((master.flame.danmaku.danmaku.model.BaseDanmaku) d).text));
                }
                for (Object s : new ArrayList<>((List<?>) shown.get(root))) {
                    Field item = s.getClass().getDeclaredField("item");
                    item.setAccessible(true);
                    out.add(String.valueOf(((master.flame.danmaku.danmaku.model.BaseDanmaku) item.get(s)).text));
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collectDanmus(((ViewGroup) root).getChildAt(i), out);
            }
        }
    }

    /**
     * Job 4: the school instructor (the teacher in the room) waits in 课程准备中 with the class code and the joined
     * students; 开始上课 sends enter_stage and the class moves on to 课前预习.
     */
    @Test
    public void instructorWaitsForStudentsAndStartsClass() throws Exception {
        live().restart(Arrays.asList(new LiveClass.StageSpec(LiveClass.PREPARE, 600000),
                new LiveClass.StageSpec(LiveClass.PREVIEW, 600000), new LiveClass.StageSpec(LiveClass.PAUSE, 600000)), 0);
        // The teacher enters, so the waiting room shows the instructor's view.
        student = live().teacherId(); // the user who enters
        enter();
        ShadowChoreographer.setPaused(true);
        idleUntil(() -> fragment(WaitStudentFragment.class) != null && fragment(WaitStudentFragment.class).getView() != null, 10000);
        View root = fragment(WaitStudentFragment.class).getView();
        // The code may be displayed with spaces between groups, so they are removed before
        // comparing.
        idleUntil(() -> live().invitationCode().equals(text(root, R.id.tv_class_code).replace(" ", "")), 10000);
        // a student comes in: the waiting room counts them
        long pupil = live().studentIds().get(0);
        okhttp3.WebSocket ws = new okhttp3.OkHttpClient().newWebSocket(new okhttp3.Request.Builder()
                .url(live().wsUrl(live().tokenFor(pupil))).build(), new okhttp3.WebSocketListener() { });
        // The joined count contains 1 once the pupil's socket is in.
        idleUntil(() -> text(root, R.id.tv_num_in).contains("1"), 10000);
        root.findViewById(R.id.btn_start_class).performClick();
        // The click's enter_stage frame moves the server's schedule on to PREVIEW.
        idleUntil(() -> LiveClass.PREVIEW.equals(live().currentStageName()), 10000);
        assertTrue(live().framesFrom(student).toString().contains("enter_stage"));
        ws.close(1000, null);
    }

    /** The device's received-bytes counter: the host's, over its network interfaces (/proc/net/dev). */
    @Implements(TrafficStats.class)
    public static class ShadowHostTrafficStats {
        @Implementation
        protected static long getTotalRxBytes() throws java.io.IOException {
            // Sums received bytes over /proc/net/dev's interface lines. A line such as "eth0: 1500
            // 12 ..." trims and splits on colons and whitespace into [eth0, 1500, 12, ...], so
            // f[1] is the bytes received. The two header lines have no colon and add 0.
            long total = 0;
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/net/dev"))) {
                String[] f = line.trim().split("[:\\s]+");
                total += line.contains(":") ? Long.parseLong(f[1]) : 0;
            }
            return total;
        }
    }

    /**
     * Job 4's waiting room measures the line (speed_detect over https, then its test file's bytes received over the
     * seconds taken) and the lesson's tag shows it to the school instructor: 8 MiB/s is 非常好.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = ShadowHostTrafficStats.class)
    public void waitingRoomMeasuresSpeedFromDownload() throws Exception {
        // the tag's class time counts from the first video stage: one has been (1 s in), the waiting room is now
        live().restart(Arrays.asList(new LiveClass.StageSpec(LiveClass.PREVIEW, 1000),
                new LiveClass.StageSpec(LiveClass.VIDEO, 1000), new LiveClass.StageSpec(LiveClass.PREPARE, 600000),
                new LiveClass.StageSpec(LiveClass.VIDEO, 600000), new LiveClass.StageSpec(LiveClass.PAUSE, 600000)), 2500);
        student = live().teacherId();
        // A sticky NetWorkSpeedEvent left by an earlier test would satisfy the wait below at once,
        // so it is removed first.
        EventBus.getDefault().removeStickyEvent(NetWorkSpeedEvent.class);
        enter();
        // A new sticky event means the waiting room has finished measuring.
        waitFor(() -> EventBus.getDefault().getStickyEvent(NetWorkSpeedEvent.class) != null);
        // Starting 2500 ms into the schedule above leaves PREVIEW (0 to 1000) and VIDEO (1000 to
        // 2000) behind and lands 500 ms into PREPARE. Entering VIDEO here moves the class on from
        // the waiting room.
        live().enterStage(LiveClass.VIDEO);
        TextView tag = activity.findViewById(R.id.live_tag);
        idleUntil(() -> tag.getText().toString().contains("当前网速："), 10000);
        // The speed word must be the tag's last part.
        assertTrue(tag.getText().toString(), tag.getText().toString().endsWith("当前网速：非常好"));
    }

    /**
     * Job 7: a guide bubble shows on entering and is remembered for the lesson in preferences; a guide already
     * shown in three other classes is not shown again.
     */
    @Test
    public void guidesShowAtMostInThreeClasses() throws Exception {
        // Three lesson ids already saved under SCREEN_SHOT_NOTE_PORTRAIT put that guide at its
        // limit.
        HashSet<String> full = new HashSet<>(Arrays.asList("1", "2", "3"));
        PreferenceUtil.saveGuideByKey(context(), GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT.getValue(), full);
        live().enterStage(LiveClass.VIDEO);
        enter();
        ShadowChoreographer.setPaused(true);
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), 10000);
        String shownText = textOf(((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).findViewById(R.id.tv_guide));
        GuideInfo shownGuide = null;
        // Maps the bubble's text back to a guide; if several guides share a text, the last match
        // wins.
        for (GuideInfo g : GuideInfo.values()) {
            if (g.getInfo().equals(shownText)) {
                shownGuide = g;
            }
        }
        assertTrue(shownText, shownGuide != null && shownGuide != GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT);
        // The shown guide has this lesson's id saved in its set.
        assertTrue(PreferenceUtil.getGuideByKey(context(), shownGuide.getValue()).contains(String.valueOf(live().lessonId())));
        // The guide already at its limit keeps exactly its three saved ids.
        assertEquals(full, PreferenceUtil.getGuideByKey(context(), GuideInfo.SCREEN_SHOT_NOTE_PORTRAIT.getValue()));
    }

    /** Job 6: a student who came in on time gets the attendance medal: 领取勋章 asks the server and shows it. */
    @Test
    public void medalIsClaimedAndShown() throws Exception {
        live().enterStage(LiveClass.PREVIEW);
        // Entering once supplies room data for the student's name; the destroyed activity object
        // is still read below.
        enter();
        leave();
        MedalQueryInfo.MedalMsg medal = new MedalQueryInfo.MedalMsg();
        // The medal's claim URL and image both point at the server, with the student's token on
        // the claim.
        medal.url = backend.server.url() + "/live/" + live().classId() + "/medal/attendance?token=" + live().tokenFor(student);
        medal.medal_img = backend.server.url() + "/app/img/medal_attendance.png";
        Intent intent = new Intent(context(), GetMedalActivity.class)
                .putExtra("medal_msg", new ArrayList<>(Arrays.asList(medal)))
                .putExtra("user_name", activity.getRoomData().getUser(student).name).putExtra("hide_share", true);
        // setup runs the activity up to resumed, and visible attaches its window so clicks reach
        // the views.
        ActivityController<GetMedalActivity> medals = Robolectric.buildActivity(GetMedalActivity.class, intent).setup().visible();
        ShadowChoreographer.setPaused(true);
        View root = medals.get().getWindow().getDecorView();
        assertEquals("领取勋章", text(root, R.id.tvGetMedal));
        root.findViewById(R.id.tvGetMedal).performClick();
        // The title fills in from the server's reply to the claim.
        idleUntil(() -> "全勤之星".equals(text(root, R.id.tvMedalTitle)), 10000);
        medals.pause().stop().destroy();
    }

    /**
     * Counts frames that hold the type inside quotes, so a type that is only part of a longer name
     * is not counted; three frames containing "open_hong_bao" give 3.
     */
    private static int count(List<String> frames, String type) {
        int n = 0;
        for (String f : frames) {
            n += f.contains("\"" + type + "\"") ? 1 : 0;
        }
        return n;
    }

    /**
     * Whole yuan keep one decimal, so 1200 gives 12.0. Otherwise, multiples of 10 cents round half
     * up to one place and other amounts to two: 1250 gives 12.5, and 1234 gives 12.34.
     */
    private static String yuan(int cents) {
        return cents % 100 == 0 ? String.valueOf((float) (cents / 100))
                : String.valueOf(new java.math.BigDecimal(cents / 100f).setScale(cents % 10 == 0 ? 1 : 2,
                java.math.BigDecimal.ROUND_HALF_UP).floatValue());
    }
}
