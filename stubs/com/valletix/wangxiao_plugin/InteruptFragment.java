// Stand-in for the wangxiao_plugin plug-in's InteruptFragment (separately shipped APK loaded through RePlugin by
// class name; not to be had). The interrupt quiz (中断答题中): the host hands over the stage's exercises with
// setExerciseList; each pick (a tap, or a digit key through selectIndex) is reported with the host's
// submitExercise(exercise, isCorrect, userAnswer, score, costMs) and the next exercise shows; the host's
// finished_exercise (FinishExerciseEvent) and exercises_statistics (ExerciseCorrectRateEvent) fill in the result.
// An exercise answered by voice (question.input_type 语音) is read aloud between the host's startSingEngine and
// stopSingEngine; the score that comes back (handleEngineResult) is the answer, and the host uploads the recording
// with it (uploadToOssAndServer).
package com.valletix.wangxiao_plugin;

import android.os.SystemClock;
import android.widget.TextView;

import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.ExerciseCorrectRateEvent;
import com.jalrorix.wangxiao.event.FinishExerciseEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InteruptFragment extends ColumnFragment {

    private List<Exercise> exercises = new ArrayList<>();
    private final Map<Integer, String> answers = new HashMap<>();
    private final Set<Integer> rightIds = new HashSet<>();
    private final Map<String, Double> classRates = new HashMap<>();
    private int index;
    private long shownAt;
    private String timeLeft = "";
    private FinishExerciseEvent finished;
    private TextView timeView;
    private boolean reading;

    public void setExerciseList(List<Exercise> exercises) {
        this.exercises = exercises == null ? new ArrayList<>() : exercises;
        index = 0;
        answers.clear();
        rightIds.clear();
        shownAt = SystemClock.elapsedRealtime();
        render();
    }

    @Override
    public void selectIndex(int option) {
        Exercise e = index < exercises.size() ? exercises.get(index) : null;
        if (e == null || e.options == null || option >= e.options.size() || getBaseActivity() == null) {
            return;
        }
        String answer = ExerciseViews.answerOf(option);
        answer(e, answer.equals(e.correct_answer), answer);
    }

    private void answer(Exercise e, boolean correct, String answer) {
        long cost = SystemClock.elapsedRealtime() - shownAt;
        answers.put(e.id, answer);
        if (correct) {
            rightIds.add(e.id);
        }
        getBaseActivity().submitExercise(e, correct, answer, correct ? e.score : 0, cost);
        index++;
        shownAt = SystemClock.elapsedRealtime();
        render();
    }

    private static boolean byVoice(Exercise e) {
        return e.question != null && "语音".equals(e.question.input_type);
    }

    /** Starts reading the sentence aloud, or ends it (the score comes to handleEngineResult). */
    private void read(Exercise e) {
        if (getBaseActivity() == null) {
            return;
        }
        reading = !reading;
        if (reading) {
            File wav = new File(getBaseActivity().getCacheDir(), "read_" + e.id + ".wav");
            getBaseActivity().startSingEngine(e.question.text, 0, "sent", wav.getAbsolutePath(), getBaseActivity());
        } else {
            getBaseActivity().stopSingEngine();
        }
        render();
    }

    @Override
    public void handleEngineResult(EvalResult result) {
        Exercise e = index < exercises.size() ? exercises.get(index) : null;
        if (e == null || !byVoice(e) || getBaseActivity() == null) {
            return;
        }
        int score = Math.round(result.score);
        getBaseActivity().uploadToOssAndServer(result, e.id);
        answer(e, score >= 60, score + "分");
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int time) {
        timeLeft = "剩余" + time + "秒";
        if (timeView != null) {
            timeView.setText(timeLeft);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(FinishExerciseEvent event) {
        if (getWxActivity() != null && getWxActivity().welcome != null && event.user_id == getWxActivity().welcome.id) {
            finished = event;
            render();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCorrectRate(ExerciseCorrectRateEvent event) {
        for (ExerciseCorrectRate rate : event.rateList) {
            classRates.put(rate.exerciseId, rate.correct_rate);
        }
        render();
    }

    @Override
    protected void onColumnCreated() {
        shownAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timeView = null;
    }

    @Override
    protected void render() {
        if (column == null) {
            return;
        }
        column.removeAllViews();
        timeView = ExerciseViews.text(column, timeLeft);
        if (index < exercises.size()) {
            Exercise e = exercises.get(index);
            ExerciseViews.text(column, "中断答题 第" + (index + 1) + "/" + exercises.size() + "题");
            ExerciseViews.text(column, ExerciseViews.question(e));
            if (byVoice(e)) {
                ExerciseViews.button(column, reading ? "结束朗读" : "开始朗读", v -> read(e));
            } else {
                ExerciseViews.options(column, e, this::selectIndex);
            }
            return;
        }
        ExerciseViews.text(column, "答题完成");
        int right = 0;
        for (Exercise e : exercises) {
            String mine = answers.get(e.id);
            boolean ok = rightIds.contains(e.id);
            right += ok ? 1 : 0;
            Double rate = classRates.get(String.valueOf(e.id));
            ExerciseViews.text(column, ExerciseViews.question(e) + "  你的答案：" + ExerciseViews.answerText(mine)
                    + (ok ? " ✓" : " ✗") + (rate == null ? "" : "  全班正确率" + Math.round(rate * 100) + "%"));
        }
        if (finished != null) {
            ExerciseViews.text(column, "本轮得分" + finished.score + "分，正确率" + Math.round(finished.correct_rate * 100)
                    + "%，用时" + finished.time_consume / 1000 + "秒");
        } else {
            ExerciseViews.text(column, "答对" + right + "题，等待其他同学完成");
        }
    }
}
