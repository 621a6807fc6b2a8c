// Stand-in for the wangxiao_plugin plug-in's ExerciseVerifyFragment (separately shipped APK loaded through RePlugin
// by class name; not to be had). The exercise-checking screen: the host hands over the interrupts and their
// exercises with initData, digit keys come in as selectIndex, "通过"/"不通过" ask the host to post the exercise's
// _check.pass / _check.fail link (VerifyExerciseActivity.checkExercise), which calls next() once the server took
// it; "解析" opens the host's analysis panel (showExerciseAnalyse).
package com.valletix.wangxiao_plugin;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.wangxiao.VerifyExerciseActivity;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.VerifyExercise;

import java.util.ArrayList;
import java.util.List;

public class ExerciseVerifyFragment extends ColumnFragment {

    private VerifyExercise verifyExercise;
    private List<Exercise> exercises = new ArrayList<>();
    private int index;
    private int selected = -1;
    private List<TextView> optionRows = new ArrayList<>();

    public void initData(VerifyExercise verifyExercise, List<Exercise> exercises) {
        this.verifyExercise = verifyExercise;
        this.exercises = exercises == null ? new ArrayList<>() : exercises;
        // start at the first exercise not yet checked
        index = 0;
        while (index < this.exercises.size() - 1 && this.exercises.get(index)._check != null
                && this.exercises.get(index)._check.is_checked) {
            index++;
        }
        render();
    }

    /** The server took the check: on to the next exercise (the last one stays, marked done). */
    public void next() {
        Exercise e = current();
        if (e != null) {
            if (e._check == null) {
                e._check = new Exercise.Check();
            }
            e._check.is_checked = true;
        }
        if (index < exercises.size() - 1) {
            index++;
        }
        selected = -1;
        render();
    }

    @Override
    public void selectIndex(int index) {
        Exercise e = current();
        if (e == null || e.options == null || index >= e.options.size()) {
            return;
        }
        selected = index;
        ExerciseViews.mark(optionRows, selected);
    }

    private Exercise current() {
        return index < exercises.size() ? exercises.get(index) : null;
    }

    @Override
    protected void render() {
        if (column == null) {
            return;
        }
        column.removeAllViews();
        final Exercise e = current();
        if (e == null) {
            ExerciseViews.text(column, "没有要审核的题目");
            return;
        }
        int done = 0;
        for (Exercise x : exercises) {
            done += x._check != null && x._check.is_checked ? 1 : 0;
        }
        String part = "";
        for (int i = 0; verifyExercise != null && verifyExercise.interrupts != null && i < verifyExercise.interrupts.size(); i++) {
            List<Exercise> list = verifyExercise.interrupts.get(i).exercises;
            if (list != null && list.contains(e)) {
                part = "第" + (i + 1) + "次中断答题 · ";
            }
        }
        ExerciseViews.text(column, part + "第" + (index + 1) + "/" + exercises.size() + "题，已审核" + done + "题");
        ExerciseViews.text(column, ExerciseViews.question(e));
        optionRows = ExerciseViews.options(column, e, this::selectIndex);
        ExerciseViews.mark(optionRows, selected);
        ExerciseViews.text(column, "正确答案：" + ExerciseViews.answerText(e.correct_answer));
        if (e._check != null && e._check.is_checked) {
            ExerciseViews.text(column, "已审核" + (TextUtils.isEmpty(e._check.checktime) ? "" : "（" + e._check.checktime + "）"));
        }
        LinearLayout row = new LinearLayout(column.getContext());
        column.addView(row);
        ExerciseViews.button(row, "通过", v -> check(e._check == null ? null : e._check.pass));
        ExerciseViews.button(row, "不通过", v -> check(e._check == null ? null : e._check.fail));
        ExerciseViews.button(row, "解析", v -> {
            if (getActivity() instanceof VerifyExerciseActivity) {
                ((VerifyExerciseActivity) getActivity()).showExerciseAnalyse();
            }
        });
    }

    private void check(String url) {
        if (!TextUtils.isEmpty(url) && getActivity() instanceof VerifyExerciseActivity) {
            ((VerifyExerciseActivity) getActivity()).checkExercise(url);
        }
    }
}
