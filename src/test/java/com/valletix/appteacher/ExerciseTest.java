/*
 * Drives the exercise screens of the live-class plug-in under Robolectric against the server held
 * by the BackendRule: a student's interrupt quiz and read-aloud answer, the team score it gives,
 * the pre-class race, the review screen and the teacher's verify screen. `link` builds per-user
 * server links from the class id and that user's token. Plain OkHttp calls (`get`,
 * `answerFirstQuiz`) set up or check server state outside the app. Screens open either by ARouter
 * route through `open`, or through `LiveClassSupport.enter`, which fills `controller` so the
 * `@After` hook can tear the classroom down. Assertions walk a fragment's view tree for its text
 * (`texts`, `shown`, `row`) and poll with `waitFor` or `waitLong`, because the app's loading
 * finishes asynchronously.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.wangxiao.ExerciseReviewActivity;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.VerifyExerciseActivity;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.valletix.wangxiao_plugin.CompetitionFragment;
import com.valletix.wangxiao_plugin.CompetitionResultFragment;
import com.valletix.wangxiao_plugin.ExerciseReviewFragment;
import com.valletix.wangxiao_plugin.ExerciseVerifyFragment;
import com.valletix.wangxiao_plugin.InteruptFragment;
import com.valletix.wangxiao_plugin.RaceExerciseFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The exercise screens of the wangxiao_plugin plug-in (stand-in) in the host: interrupt quiz, pre-class race,
 * exercise review and exercise verify, against the stand-in live-class server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ExerciseTest {

    /**
     * JUnit applies only public rule fields; every test reaches the server and the shared helpers
     * through `backend.server`.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Set only by `enterClass`, so `leave` tears down only the classroom tests. Screens opened
     * through `open` are never kept here.
     */
    private ActivityController<WangXiaoActivity> controller;

    /**
     * Joins the server base, `/live/`, the class id, the endpoint name and the user's token as a
     * query parameter. For example, `link(student, "exercises_review")` reaches that student's
     * review data. The token's owner decides what the server answers, which
     * `refusedVerifyLinkToastsAndCloses` relies on.
     */
    private String link(long userId, String name) {
        return backend.server.url() + "/live/" + backend.server.liveClass().classId() + "/" + name + "?token="
                + backend.server.liveClass().tokenFor(userId);
    }

    /**
     * Synchronous GET that returns the body as a string. Try-with-resources closes the response.
     * The status code is not checked, so an error reply comes back as its body text.
     */
    private static String get(String url) throws IOException {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().string();
        }
    }

    /** Opens a route as the app does (ARouter) and starts the activity it asks for. */
    private <T extends FragmentActivity> T open(Class<T> type, String route, Bundle extras) {
        // Under Robolectric, ARouter's navigation starts nothing; the intent is only recorded on
        // the application, and the next line takes it back.
        ARouter.getInstance().build(route).with(extras).navigation(context());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Asserts that the route resolves to the expected activity before building it from the
        // recorded intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // `setup` runs create, start and resume. `visible` attaches the window so that clicks and
        // shown views behave as on screen.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * Returns the first top-level fragment of the type whose view exists. A fragment that is added
     * but has no view yet counts as absent, so a `waitFor` on non-null leaves the caller a
     * fragment whose views can be read. Child fragments are not searched.
     */
    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Depth-first, in layout order. A TextView, including subclasses such as buttons, is collected
     * and not descended into. Hidden views are included.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * One line per TextView in the fragment's tree, so `contains` checks can match any visible or
     * hidden label.
     */
    private static String shown(Fragment f) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : texts(f.getView(), new ArrayList<>())) {
            sb.append(tv.getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the first label starting with the prefix, for example the option row "A. ". On a
     * miss, the assertion message carries the fragment's whole text for diagnosis.
     */
    private static TextView row(Fragment f, String prefix) {
        for (TextView tv : texts(f.getView(), new ArrayList<>())) {
            if (tv.getText().toString().startsWith(prefix)) {
                return tv;
            }
        }
        throw new AssertionError("no row " + prefix + " in " + shown(f));
    }

    /**
     * Repeats `waitFor` until `ms` of wall time have passed. `waitFor` signals its own timeout
     * with an AssertionError, which is swallowed until the deadline and then rethrown. The total
     * wait can exceed `ms` by up to one `waitFor` period.
     */
    private static void waitLong(long ms, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** A student answers the first interrupt quiz through the submit_exercise link: right, wrong, right. */
    private long answerFirstQuiz() throws IOException {
        long student = backend.server.liveClass().studentIds().get(0);
        // Puts the class in the interrupt-quiz stage so the student's review data lists the quiz's
        // exercises.
        backend.server.liveClass().enterStage("中断答题中");
        // Reads the exercises and their correct answers from the server, as the student sees them,
        // before answering.
        JsonObject review = new JsonParser().parse(get(link(student, "exercises_review"))).getAsJsonObject();
        int n = 0;
        for (com.google.gson.JsonElement e : review.getAsJsonArray("exercises")) {
            JsonObject ex = e.getAsJsonObject().getAsJsonObject("content");
            String right = ex.get("correct_answer").getAsString();
            // Only the second exercise (n is 1 when it is read) gets a wrong answer: "2" if the
            // correct one is "1", otherwise "1". Three exercises therefore come out right, wrong,
            // right.
            String answer = n++ == 1 ? (right.equals("1") ? "2" : "1") : right;
            FormBody body = new FormBody.Builder().add("exercise_id", ex.get("id").getAsString())
                    .add("stage_index", "0").add("is_correct", "false").add("user_answer", answer)
                    .add("score", "0").add("speed", "1000").build();
            // One POST per exercise. Each response is closed unread and its status is not checked.
            new OkHttpClient().newCall(new Request.Builder().url(link(student, "submit_exercise")).post(body).build())
                    .execute().close();
        }
        return student;
    }

    // job 3
    @Test
    public void reviewShowsAnsweredExercisesAndLoadErrorCloses() throws IOException {
        // The answers are on the server before the screen opens, so the review shows answered
        // exercises.
        long student = answerFirstQuiz();
        Bundle extras = new Bundle();
        extras.putString("exercises_review_url", link(student, "exercises_review"));
        ExerciseReviewActivity a = open(ExerciseReviewActivity.class, "/jalrorixWangXiao/exerciseReview", extras);
        // Waits for the review fragment to exist with its view created, then reads it once.
        waitFor(() -> fragment(a, ExerciseReviewFragment.class) != null);
        ExerciseReviewFragment review = fragment(a, ExerciseReviewFragment.class);
        // The first exercise was answered right, so it carries the （正确） mark along with the answer
        // and analysis labels.
        assertTrue(shown(review), shown(review).contains("第1/3题") && shown(review).contains("你的答案：")
                && shown(review).contains("（正确）") && shown(review).contains("解析："));
        // 下一题 moves to the second exercise, the one `answerFirstQuiz` answered wrong.
        row(review, "下一题").performClick();
        assertTrue(shown(review), shown(review).contains("第2/3题") && shown(review).contains("（错误）"));
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());

        // The same extras now point at a path the server does not serve, so loading fails.
        extras.putString("exercises_review_url", backend.server.url() + "/live/"
                + backend.server.liveClass().classId() + "/no_such_review");
        ExerciseReviewActivity bad = open(ExerciseReviewActivity.class, "/jalrorixWangXiao/exerciseReview", extras);
        // The failed load toasts and then finishes the screen, so finishing is awaited before
        // reading the toast.
        waitFor(bad::isFinishing);
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
    }

    // job 4
    @Test
    public void verifyDigitKeysAnalysisAndCheck() throws IOException {
        // The verify data is requested with the teacher's token;
        // `refusedVerifyLinkToastsAndCloses` shows that a student's token is refused.
        long teacher = backend.server.liveClass().teacherId();
        Bundle extras = new Bundle();
        extras.putString("exercise_info_url", link(teacher, "exercise_info"));
        ARouter.getInstance().build("/jalrorixWangXiao/verifyExercise").with(extras).navigation(context());
        // Only `create` runs here, so back can be tapped while the exercises have not yet arrived.
        // The rest of the lifecycle follows after that tap.
        ActivityController<VerifyExerciseActivity> screen = Robolectric.buildActivity(VerifyExerciseActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
        VerifyExerciseActivity a = screen.get();
        // Back tapped before the exercises arrive opens and closes an empty analysis panel.
        a.findViewById(R.id.back).performClick();
        // Completes start, post-create, resume and visible on the same controller.
        screen.start().postCreate(null).resume().visible();
        // The early back tap opened an empty analysis panel. It appears once the screen runs and
        // closes on the next back tap.
        waitFor(() -> fragment(a, ExerciseReviewFragment.class) != null);
        a.findViewById(R.id.back).performClick();
        waitFor(() -> fragment(a, ExerciseReviewFragment.class) == null);
        waitFor(() -> fragment(a, ExerciseVerifyFragment.class) != null);
        ExerciseVerifyFragment verify = fragment(a, ExerciseVerifyFragment.class);
        // The first of six exercises is shown, none of them verified yet.
        assertTrue(shown(verify), shown(verify).contains("第1/6题，已审核0题"));

        // The digit key 2 selects the second option. The B row's background colour is then checked
        // against the selected-row colour.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals(0xFFFFE082, ((ColorDrawable) row(verify, "B. ").getBackground()).getColor());

        // 解析 opens the analysis panel in `exercise_analyse_layout`, which shows the correct
        // answer. Back closes the panel and hides it again.
        row(verify, "解析").performClick();
        waitFor(() -> fragment(a, ExerciseReviewFragment.class) != null);
        View panel = a.findViewById(R.id.exercise_analyse_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(shown(fragment(a, ExerciseReviewFragment.class)).contains("正确答案："));
        a.findViewById(R.id.back).performClick();
        waitFor(() -> fragment(a, ExerciseReviewFragment.class) == null);
        assertEquals(View.GONE, panel.getVisibility());

        // 通过 moves on to the next exercise and raises the verified count from 0 to 1.
        row(verify, "通过").performClick();
        waitFor(() -> shown(verify).contains("第2/6题，已审核1题"));
        // Re-reads the server data to confirm that the first interrupt's first exercise is now
        // marked `is_checked`.
        JsonObject info = new JsonParser().parse(get(link(teacher, "exercise_info"))).getAsJsonObject();
        assertTrue(info.getAsJsonArray("interrupts").get(0).getAsJsonObject().getAsJsonArray("exercises").get(0)
                .getAsJsonObject().getAsJsonObject("_check").get("is_checked").getAsBoolean());
    }

    /** Job 4: a verify link the server refuses (a student's) toasts 获取数据失败 and closes the screen. */
    @Test
    public void refusedVerifyLinkToastsAndCloses() {
        Bundle extras = new Bundle();
        // A student's token on the verify link: the server refuses it, so the screen toasts and
        // closes.
        extras.putString("exercise_info_url", link(backend.server.liveClass().studentIds().get(0), "exercise_info"));
        VerifyExerciseActivity a = open(VerifyExerciseActivity.class, "/jalrorixWangXiao/verifyExercise", extras);
        waitFor(a::isFinishing);
        assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the live class for the first student with the extras the account menu's action carries. */
    private WangXiaoActivity enterClass() {
        long student = backend.server.liveClass().studentIds().get(0);
        // Empty extras; `LiveClassSupport.enter` supplies the class's own extras for the student.
        controller = LiveClassSupport.enter(backend.server.liveClass(), student, new Bundle());
        return controller.get();
    }

    /**
     * Destroys the classroom entered by the test so that its timers and connection do not carry
     * into the next test.
     */
    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // job 1
    @Test
    public void interruptQuizSubmitsAnswersAndShowsResult() throws IOException {
        // The stage is set before entering, so the classroom opens straight into the quiz.
        backend.server.liveClass().enterStage("中断答题中");
        WangXiaoActivity a = enterClass();
        waitFor(() -> fragment(a, InteruptFragment.class) != null);
        InteruptFragment quiz = fragment(a, InteruptFragment.class);
        // Each round waits for the title of question i of 3 and then taps option A. After the
        // third answer, the round's score (本轮得分) appears.
        for (int i = 1; i <= 3; i++) {
            final String title = "中断答题 第" + i + "/3题";
            waitFor(() -> shown(quiz).contains(title));
            row(quiz, "A. ").performClick();
        }
        waitFor(() -> shown(quiz).contains("本轮得分"));
        long student = backend.server.liveClass().studentIds().get(0);
        // Confirms through the server that every answer was submitted as "1", the value option A
        // carries.
        JsonObject review = new JsonParser().parse(get(link(student, "exercises_review"))).getAsJsonObject();
        for (com.google.gson.JsonElement e : review.getAsJsonArray("exercises")) {
            assertEquals("1", e.getAsJsonObject().get("my_answer").getAsString());
        }
    }

    @Test
    public void readAloudAnswerIsScoredAndUploaded() throws Exception {
        backend.login(); // the recording goes to storage under the app's login
        // Feeds the microphone samples `i % 50 * 200`: a sawtooth from 0 to 9800 that repeats
        // every 50 samples, so the recording is not silent.
        LiveClassSupport.microphone(i -> i % 50 * 200);
        // the second quiz ends with a sentence read aloud
        backend.server.liveClass().enterStage("中断答题中");
        backend.server.liveClass().enterStage("中断答题中");
        WangXiaoActivity a = enterClass();
        waitFor(() -> fragment(a, InteruptFragment.class) != null);
        InteruptFragment quiz = fragment(a, InteruptFragment.class);
        // Only the first two questions are tapped; the third is the read-aloud one.
        for (int i = 1; i <= 2; i++) {
            final String title = "中断答题 第" + i + "/3题";
            waitFor(() -> shown(quiz).contains(title));
            row(quiz, "A. ").performClick();
        }
        row(quiz, "开始朗读").performClick();
        // Recording runs on real time, so two seconds of wall clock are spent between start and
        // stop.
        Thread.sleep(2000);
        row(quiz, "结束朗读").performClick();
        // The scoring result reaches the server's evaluation list asynchronously, so the list is
        // polled.
        waitFor(() -> !backend.server.liveClass().evaluations().isEmpty());
        JsonObject upload = new JsonParser().parse(backend.server.liveClass().evaluations().get(0)).getAsJsonObject();
        assertEquals("I like reading books.", upload.get("text").getAsString());
        assertFalse(upload.get("osspath").getAsString().isEmpty());
        // The screen must show the same overall score that was uploaded, followed by the tick
        // mark.
        int score = upload.get("overall").getAsInt();
        assertTrue(score > 0);
        assertTrue(shown(quiz), shown(quiz).contains("你的答案：" + score + "分 ✓"));
    }

    /** Job 1: once scored, the 积分 tab shows the team score the quiz gave (the student's 2 right answers: 20分). */
    @Test
    public void pointTabShowsTeamScoreOfQuiz() throws IOException {
        // The classroom is already open when the result stage starts, so the tab reflects the
        // stage change as it happens.
        WangXiaoActivity a = enterClass();
        answerFirstQuiz();
        // Entering the result stage is what releases the score to the 积分 tab.
        backend.server.liveClass().enterStage("中断答题结果公示");
        BackendRule.find(a.findViewById(R.id.tabs), "积分").performClick();
        TextView team = a.findViewById(R.id.wx_fenzu_bottom_group_score1);
        waitFor(() -> "20分".equals(team.getText().toString()));
    }

    // job 2
    @Test
    public void raceRunsWithCountdownExerciseAndResult() {
        // Races are on before the pre-class stage is entered, so the stage starts with a
        // competition.
        backend.server.liveClass().setRaces(true);
        backend.server.liveClass().enterStage("课前预习");
        WangXiaoActivity a = enterClass();
        // Race phases advance on timers, so `waitLong` keeps polling for up to 10 s, longer than a
        // single `waitFor`. The competition page must show one entrant (参赛1人).
        waitLong(10000, () -> fragment(a, CompetitionFragment.class) != null
                && shown(fragment(a, CompetitionFragment.class)).contains("参赛1人"));
        assertTrue(shown(fragment(a, CompetitionFragment.class)).contains("第1/2场"));
        // Waits up to 15 s for the countdown to hand over to the first of two race questions.
        waitLong(15000, () -> fragment(a, RaceExerciseFragment.class) != null
                && shown(fragment(a, RaceExerciseFragment.class)).contains("第1/2题"));
        RaceExerciseFragment race = fragment(a, RaceExerciseFragment.class);
        // The question's text is captured before answering and checked only at the end, showing
        // that the question page had content.
        String text = shown(race);
        row(race, "A. ").performClick();
        // After the answer, the result page must name a winner (获胜者) within 15 s.
        waitLong(15000, () -> fragment(a, CompetitionResultFragment.class) != null
                && shown(fragment(a, CompetitionResultFragment.class)).contains("获胜者"));
        assertFalse(text.isEmpty());
    }
}
