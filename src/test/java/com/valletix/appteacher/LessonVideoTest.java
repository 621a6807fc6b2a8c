package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.first;
import static com.valletix.appteacher.BackendRule.idle;
import static com.valletix.appteacher.BackendRule.message;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.wangxiao.AutoFixActivity;
import com.jalrorix.wangxiao.ExoVideoFragment;
import com.jalrorix.wangxiao.ExoReviewFragment;
import com.jalrorix.wangxiao.GetMedalActivity;
import com.jalrorix.wangxiao.KeHouReviewFragment;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.KeHouFragment;
import com.jalrorix.wangxiao.MediaVideoFragment;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.TabAnswerRecordFragment;
import com.jalrorix.wangxiao.TabClassmatesFragment;
import com.jalrorix.wangxiao.TabLessonFragment;
import com.jalrorix.wangxiao.TabPointFragment;
import com.jalrorix.wangxiao.TvPlayFragment;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.ZuoYeFragment;
import com.jalrorix.wangxiao.detect.DetectionActivity;
import com.jalrorix.wangxiao.event.ChangePlayerEvent;

import com.valletix.wangxiao_base.LabelView;

import org.greenrobot.eventbus.EventBus;
import org.joor.Reflect;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.backend.LiveClass;
import standin.backend.LiveClass.StageSpec;
import standin.device.CameraStandIn;

/**
 * The lesson video, its controls and lines, homework and the after-class report in the live classroom
 * (entered as LiveClassTest enters it), the stage set through the stand-in live-class server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = LessonVideoTest.ShadowShownTextureView.class)
public class LessonVideoTest {

    /** Robolectric has no GPU: a TextureView with a surface hands back a frame of its size (as the display does). */
    @Implements(TextureView.class)
    public static class ShadowShownTextureView extends ShadowView {
        @RealObject
        private TextureView view;

        @Implementation
        protected Bitmap getBitmap() {
            return Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        }
    }

    @Rule
    public BackendRule backend = new BackendRule();

    private ActivityController<WangXiaoActivity> controller;
    private WangXiaoActivity activity;
    private long student;

    private LiveClass live() {
        return backend.server.liveClass();
    }

    /** A lesson of 10 min video, 5 min break, homework and replay, started elapsedMs ago. */
    private void lesson(long elapsedMs) {
        live().restart(Arrays.asList(new StageSpec(LiveClass.VIDEO, 600000), new StageSpec(LiveClass.REST, 300000),
                new StageSpec(LiveClass.HOMEWORK, 600000), new StageSpec(LiveClass.REPLAY, 1800000)), elapsedMs);
    }

    private WangXiaoActivity enter(Object... extra) {
        return enterAs(live().studentIds().get(0), extra);
    }

    /** Opens the route with the extras the account menu's live-class action carries for the user, on Wi-Fi. */
    private WangXiaoActivity enterAs(long user, Object... extra) {
        student = user;
        Bundle more = new Bundle();
        for (int i = 0; i < extra.length; i += 2) {
            more.putBoolean((String) extra[i], (Boolean) extra[i + 1]);
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // pages an earlier classroom opened
        }
        controller = LiveClassSupport.enter(live(), student, more);
        activity = controller.get();
        return activity;
    }

    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return fragment(activity.getSupportFragmentManager().getFragments(), type);
    }

    /** The added fragment of the type, also among the fragments' own children. */
    private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T child = f.isAdded() ? fragment(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen hands the video its surface (Robolectric draws no TextureView). */
    private ExoVideoFragment shownVideo() {
        waitFor(() -> fragment(ExoVideoFragment.class) != null && fragment(ExoVideoFragment.class).getView() != null);
        ExoVideoFragment video = fragment(ExoVideoFragment.class);
        TextureView texture = video.getView().findViewById(R.id.texture_view);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        return video;
    }

    /**
     * Lets the class run, the looper's clock keeping pace with the wall clock the class clock follows, until the
     * condition holds (at most 15 s).
     */
    private static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                idle(100);
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (drift checks run every 5 s) until the video is within 1.5 s of the class clock plus offset. */
    private void inStep(ExoVideoFragment video, long offset) {
        until(() -> Math.abs(video.getVideoCurrentPosition() - live().classTime() - offset) < 1500);
    }

    private boolean sent(String type) {
        return live().framesFrom(student).toString().contains("\"" + type + "\"");
    }

    /** Job 1: the stage's video plays at the class clock, reports buffering; media player and TV fallbacks. */
    @Test
    public void lessonVideoPlaysInStepWithClassClock() throws Exception {
        lesson(60000);
        enter();
        ExoVideoFragment video = shownVideo();
        inStep(video, 0);
        waitFor(() -> sent("video_buffered") && sent("video_loading"));
        // the player runs 20 s ahead of the class: the 5 s drift check seeks it back
        idle(20000);
        assertTrue(video.getVideoCurrentPosition() - live().classTime() > 15000);
        inStep(video, 0);
        // the break goes on in the same video, 10 min in
        live().enterStage(LiveClass.REST);
        waitFor(() -> LiveClass.REST.equals(activity.getCurrentStage().name));
        long restStart = live().classTime();
        inStep(fragment(ExoVideoFragment.class), 600000 - restStart);
        // the system player takes over on ChangePlayerEvent
        EventBus.getDefault().post(new ChangePlayerEvent(true));
        waitFor(() -> fragment(MediaVideoFragment.class) != null);
        // its screenshot is the video's own frame at the playing position, as the device's decoder gives it
        MediaVideoFragment media = fragment(MediaVideoFragment.class);
        ShadowMediaMetadataRetriever.addFrame(media.getArguments().getString("url"), media.getVideoCurrentPosition() * 1000,
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        backend.login();
        activity.findViewById(R.id.video_cut).performClick();
        until(() -> live().captureOf(live().teacherId()) != null);
        leave();
        // no video on this device: the TV screen
        lesson(60000);
        enter("hasVideo", false);
        waitFor(() -> fragment(TvPlayFragment.class) != null);
        assertTrue(fragment(ExoVideoFragment.class) == null);
    }

    /** Job 2: tap toggles the bars; bullet comments, fullscreen, lock, screenshot note, watch on PC; the more-menu. */
    @Test
    public void controlBarsAndScreenModes() throws Exception {
        lesson(60000);
        enter();
        ExoVideoFragment video = shownVideo();
        View bar = activity.findViewById(R.id.control_bar_simple);
        boolean shown = bar.getVisibility() == View.VISIBLE;
        video.getView().performClick();
        idle(100);
        assertEquals(!shown, bar.getVisibility() == View.VISIBLE);
        // bullet comments are off in the video stage until the user turns them on
        ImageView danmu = bar.findViewById(R.id.video_danmu);
        assertEquals(R.drawable.wx_video_danmu_off, shadowOf(danmu.getDrawable()).getCreatedFromResId());
        danmu.performClick();
        idle(1100);
        assertEquals(R.drawable.wx_video_danmu_on, shadowOf(danmu.getDrawable()).getCreatedFromResId());
        // the screenshot is uploaded through the OSS token and recorded with save_capture, under the app's login
        backend.login();
        bar.findViewById(R.id.video_cut).performClick();
        long account = live().teacherId();
        until(() -> live().captureOf(account) != null);
        assertTrue(live().captureOf(account), live().captureOf(account).contains("vschool/capture"));
        idle(1100);
        // watch on PC: scan the code the PC page shows
        CameraStandIn.show(backend.scanCode("vschool_pc", ""));
        bar.findViewById(R.id.video_pc).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(message((AlertDialog) ShadowDialog.getLatestDialog()).contains("扫码登录成功"));
        idle(1100);
        // lock hides the bars; fullscreen turns the phone
        ImageView lock = activity.findViewById(R.id.lock_land);
        lock.performClick();
        idle(100);
        assertEquals(R.drawable.wx_lock_screen, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertFalse(bar.getVisibility() == View.VISIBLE);
        idle(1100);
        lock.performClick();
        idle(1100);
        bar.findViewById(R.id.video_fullscreen).performClick();
        idle(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        leave();
        // the more-menu in the tablet's landscape header: device check, customer service, change line
        RuntimeEnvironment.setQualifiers("+w1280dp-h800dp-xlarge-land");
        lesson(60000);
        enter();
        activity.findViewById(R.id.live_action_more).performClick();
        idle(1100); // the menu's options take taps a second after it opens
        AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the face check of the class entry
        }
        more.findViewById(R.id.wx_alert_detect).performClick();
        idle(100);
        assertEquals(DetectionActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        idle(1100);
        activity.findViewById(R.id.live_action_more).performClick();
        idle(1100);
        more.findViewById(R.id.wx_alert_kefu).performClick();
        idle(100);
        Intent kefu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("网校直播相关问题", Uri.parse(kefu.getStringExtra("url")).getQueryParameter("title"));
    }

    /** Job 3: the change-line dialog lists the server's lines and switches; a cut-off line switches itself; 一键修复. */
    @Test
    public void linesChangeByDialogBySizeAndAutoFix() {
        lesson(60000);
        enter();
        shownVideo();
        // a congested line delivers a cut-off file
        live().setLineBroken("line2", true);
        find(activity.findViewById(R.id.tabs), "课程").performClick();
        idle(100);
        TabLessonFragment lessonTab = fragment(TabLessonFragment.class);
        lessonTab.getView().findViewById(R.id.wx_change_line).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.radio_button2) != null);
        Dialog lines = ShadowDialog.getLatestDialog();
        assertEquals("线路一", ((RadioButton) lines.findViewById(R.id.radio_button1)).getText().toString());
        assertEquals("线路二（拥堵）", ((RadioButton) lines.findViewById(R.id.radio_button2)).getText().toString());
        assertEquals("线路三", ((RadioButton) lines.findViewById(R.id.radio_button3)).getText().toString());
        lines.findViewById(R.id.radio_button2).performClick();
        lines.findViewById(R.id.button1).performClick();
        waitFor(() -> fragment(ExoVideoFragment.class) != null && fragment(ExoVideoFragment.class).getUrl().contains("route=line2"));
        // its length does not match /api/app/video-size: the app moves to the first line it has not tried
        shownVideo();
        until(() -> fragment(ExoVideoFragment.class) != null && fragment(ExoVideoFragment.class).getUrl().contains("route=line1"));
        // 一键修复 probes the lines after the current one and has the classroom build a new player on the first
        // that answers
        live().setLineBroken("line2", false);
        ExoVideoFragment video = shownVideo();
        video.getView().findViewById(R.id.auto_fix_text).performClick();
        idle(100);
        Intent fix = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AutoFixActivity.class.getName(), fix.getComponent().getClassName());
        assertTrue(fragment(ExoVideoFragment.class) == null);
        AutoFixActivity fixer = Robolectric.buildActivity(AutoFixActivity.class, fix).setup().get();
        until(() -> fragment(ExoVideoFragment.class) != null);
        assertTrue(fragment(ExoVideoFragment.class).getUrl(), fragment(ExoVideoFragment.class).getUrl().contains("route=line2"));
        until(fixer::isFinishing);
    }

    /** Job 4: class info in the portrait tabs and the tablet header; the school instructor's classmates and answers. */
    @Test
    public void classInfoTabsAndInstructorPanels() {
        List<StageSpec> plan = LiveClass.defaultPlan();
        live().restart(plan, plan.get(0).durationMs + 5000); // 课前预习, before grouping
        enter();
        View point = fragment(TabPointFragment.class).getView();
        waitFor(() -> texts(point).contains("1/" + live().studentIds().size() + "人已进入教室"));
        assertTrue(texts(point).contains("所属战队：--"));
        find(activity.findViewById(R.id.tabs), "课程").performClick();
        idle(100);
        String lesson = texts(fragment(TabLessonFragment.class).getView());
        for (String shown : new String[]{"授课老师：", "上课人数：1", "课堂ID：" + live().lessonId(), "辅导老师", "AI辅导老师",
                "联系客服", "设备检测", "切换线路"}) {
            assertTrue(lesson, lesson.contains(shown));
        }
        // after grouping: the two teams
        live().enterStage(LiveClass.VIDEO);
        find(activity.findViewById(R.id.tabs), "积分").performClick();
        waitFor(() -> texts(point).contains("火箭队") && texts(point).contains("闪电队"));
        assertFalse(texts(point).contains("所属战队：--"));
        leave();
        // the tablet header, and the teacher watching over the class as school instructor
        RuntimeEnvironment.setQualifiers("+w1280dp-h800dp-xlarge-land");
        enter();
        String header = texts(activity.findViewById(R.id.main_frame));
        for (String shown : new String[]{"上课人数：1", "课堂ID：" + live().lessonId(), "火箭队", "闪电队", "电脑看", "更多"}) {
            assertTrue(header, header.contains(shown));
        }
        leave();
        enterAs(live().teacherId());
        waitFor(() -> fragment(TabClassmatesFragment.class) != null && fragment(TabAnswerRecordFragment.class) != null);
        RecyclerView mates = fragment(TabClassmatesFragment.class).getView().findViewById(R.id.rv_classmates);
        waitFor(() -> mates.getAdapter() != null && mates.getAdapter().getItemCount() == live().studentIds().size());
        activity.findViewById(R.id.wx_new_qc_tab_classmates).performClick();
        idle(100);
        // every student with their correct rate; the student who left is offline
        waitFor(() -> texts(mates).split("离线\\|本课准确率：0%").length - 1 == live().studentIds().size());
    }

    /** Job 5: 布置作业 lists the stage's homework; an item opens its page. */
    @Test
    public void homeworkListsStageHomeworkAndOpensItem() {
        lesson(60000);
        live().enterStage(LiveClass.HOMEWORK);
        enter();
        waitFor(() -> fragment(ZuoYeFragment.class) != null && fragment(ZuoYeFragment.class).getView() != null);
        ViewGroup list = fragment(ZuoYeFragment.class).getView().findViewById(R.id.zuo_ye_list);
        waitFor(() -> list.getChildCount() > 0);
        View item = find(list, "课堂练习");
        assertNotNull(item);
        ((View) item.getParent()).performClick();
        idle(200);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertTrue(String.valueOf(opened.getExtras()), String.valueOf(opened.getExtras()).contains("/homework/1"));
    }

    /** A lesson of one 10 min video part, 5 min of it left, then homework. */
    private void lastVideoPart() {
        live().restart(Arrays.asList(new StageSpec(LiveClass.VIDEO, 600000), new StageSpec(LiveClass.HOMEWORK, 600000)),
                600000 - 305000);
    }

    /** Job 6: after class the report's sequence (PK result, ranks with likes, credit report, teacher) and its tabs. */
    @Test
    public void afterClassReportSequenceAndTabs() {
        live().restart(LiveClass.defaultPlan(), 0);
        enter(); // in time: the attendance medal
        live().enterStage(LiveClass.REPLAY);
        waitFor(() -> fragment(KeHouFragment.class) != null && fragment(KeHouFragment.class).getView() != null);
        View report = fragment(KeHouFragment.class).getView();
        View next = report.findViewById(R.id.btn_close);
        View steps = report.findViewById(R.id.content_frame2);
        View tab = report.findViewById(R.id.content_frame);
        idle(600);
        waitFor(() -> next.getVisibility() == View.VISIBLE
                && texts(steps).contains("我的得分："));
        next.performClick();
        // the two teams' ranks; a like for a teammate goes to the server
        waitFor(() -> texts(steps).contains("火箭队|闪电队"));
        View like = visible(steps, R.id.wx_ke_hou_item_favor);
        like.performClick();
        waitFor(() -> sent("dian_zan"));
        next.performClick();
        waitFor(() -> texts(tab).contains("超过本班"));
        next.performClick();
        waitFor(() -> texts(tab).contains("本节课的表现"));
        visible(tab, R.id.btnAward).performClick();
        idle(100);
        assertEquals(GetMedalActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        next.performClick();
        idle(100);
        assertEquals(View.GONE, next.getVisibility());
        // the tabs: next lesson, homework, credit report, teacher comment; the survey page
        String[][] tabs = {{"tab2_bg", "下节课预告"}, {"tab3_bg", "课后作业"}, {"tab4_bg", "超过本班"}, {"tab5_bg", "本节课的表现"}};
        for (String[] t : tabs) {
            long end = System.currentTimeMillis() + 1100; // the tab clicks are throttled to one a second
            until(() -> System.currentTimeMillis() > end);
            report.findViewById(context().getResources().getIdentifier(t[0], "id", context().getPackageName())).performClick();
            waitFor(() -> texts(tab).contains(t[1]));
        }
        report.findViewById(R.id.btn_feedback).performClick();
        waitFor(() -> visible(steps, R.id.web_view) != null);
        String page = shadowOf((WebView) visible(steps, R.id.web_view)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(live().classExtras(student).get("http_urls").toString().replaceAll(".*\"survey\":\"([^\"]+)\".*", "$1")));
    }

    private static View visible(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root instanceof TextView && root.isShown()) {
            out.append(((TextView) root).getText()).append('|');
        } else if (root instanceof LabelView && root.isShown()) {
            // the outlined label draws its text as a path
            out.append((String) Reflect.on(root).get("text")).append('|');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Job 8: the replay from the account menu's action: seek blocked in the quiz, the report in review mode. */
    @Test
    public void replayBlocksSeekInQuizAndShowsReviewReport() {
        List<StageSpec> plan = LiveClass.defaultPlan();
        live().restart(plan, 0);
        live().finish();
        student = live().studentIds().get(0);
        LiveClassSupport.onWifi();
        Bundle extras = new Bundle();
        for (Map.Entry<String, Object> e : live().reviewExtras(student).entrySet()) {
            if (e.getValue() instanceof Long) {
                long v = (Long) e.getValue();
                if (v == (int) v) {
                    extras.putInt(e.getKey(), (int) v); // as the menu's open_route puts numbers
                } else {
                    extras.putLong(e.getKey(), v);
                }
            } else {
                extras.putString(e.getKey(), (String) e.getValue());
            }
        }
        ARouter.getInstance().build("/jalrorixWangXiao/review").with(extras).navigation(context());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ReviewActivity> review = Robolectric.buildActivity(ReviewActivity.class, intent).setup().visible();
        ReviewActivity replay = review.get();
        waitFor(() -> replay.getSupportFragmentManager().findFragmentById(R.id.wx_new_review_video_frame) instanceof ExoReviewFragment
                && replay.getSupportFragmentManager().findFragmentById(R.id.wx_new_review_video_frame).getView() != null);
        ExoReviewFragment video = (ExoReviewFragment) replay.getSupportFragmentManager().findFragmentById(R.id.wx_new_review_video_frame);
        TextureView texture = first(video.getView(), TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        long duration = 0;
        long quizAt = -1;
        for (StageSpec stage : plan) {
            quizAt = quizAt < 0 && stage.name.equals(LiveClass.INTERRUPT) ? duration : quizAt;
            duration += stage.durationMs;
        }
        SeekBar bar = first(video.getView(), SeekBar.class);
        long total = duration;
        video.getView().findViewById(R.id.exo_play).performClick();
        until(() -> video.isPlaying());
        // into the first quiz: allowed
        drag(bar, (int) ((quizAt + 10000) * bar.getMax() / total));
        until(() -> replay.getCurrentStage() != null && LiveClass.INTERRUPT.equals(replay.getCurrentStage().name));
        // during the quiz a seek is ignored
        long at = video.getTime();
        drag(bar, (int) (5000L * bar.getMax() / total));
        idle(600);
        assertTrue(video.getTime() >= at);
        // the report in review mode: starts on the first tab, no fifth tab
        replay.findViewById(R.id.wx_new_review_report).performClick();
        waitFor(() -> replay.getSupportFragmentManager().findFragmentById(R.id.wx_new_review_live_frame) instanceof KeHouReviewFragment);
        View report = replay.getSupportFragmentManager().findFragmentById(R.id.wx_new_review_live_frame).getView();
        waitFor(() -> report != null && report.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, report.findViewById(R.id.tab5_bg).getVisibility());
        long end = System.currentTimeMillis() + 1100;
        until(() -> System.currentTimeMillis() > end);
        report.findViewById(R.id.tab2_bg).performClick();
        waitFor(() -> texts(report.findViewById(R.id.content_frame)).contains("下节课预告"));
        review.pause().stop().destroy();
    }

    /** The user drags the seek bar's thumb to the progress. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    /** Job 7: the quick evaluation shows with 5 min of video left; a face posts its level, silence posts 0. */
    @Test
    public void quickEvaluationPostsLevelToSurveyLink() {
        lastVideoPart();
        enter();
        inStep(shownVideo(), 0);
        until(() -> activity.findViewById(R.id.layout_evaluate) != null);
        RecyclerView faces = activity.findViewById(R.id.recycler_view);
        faces.getChildAt(3).performClick();
        waitFor(() -> Integer.valueOf(4).equals(live().surveyLevel(student)));
        leave();
        lastVideoPart();
        enter();
        inStep(shownVideo(), 0);
        until(() -> activity.findViewById(R.id.layout_evaluate) != null);
        idle(10500);
        waitFor(() -> Integer.valueOf(0).equals(live().surveyLevel(student)));
    }
}
