// Stand-in for the wangxiao_plugin plug-in's ExerciseReviewFragment (the plug-in is a separately shipped APK that
// the host loads through RePlugin by class name; not to be had). Shows answered exercises one at a time with the
// user's answer, the right answer, the class's correct rate and the analysis; the host hands the list over with
// setExerciseList and moves with setIndex.
package com.valletix.wangxiao_plugin;

import android.widget.LinearLayout;

import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.ExerciseReview;

import java.util.ArrayList;
import java.util.List;

public class ExerciseReviewFragment extends ColumnFragment {

    private List<ExerciseReview.ExerciseReviewBean> exercises = new ArrayList<>();
    private int index;
    private boolean showRate;

    public void setExerciseList(List<ExerciseReview.ExerciseReviewBean> exercises) {
        setExerciseList(exercises, 0, false);
    }

    /** The list is kept as given (the answer record goes on filling it); showRate adds the class's rate. */
    public void setExerciseList(List<ExerciseReview.ExerciseReviewBean> exercises, int index, boolean showRate) {
        this.exercises = exercises == null ? new ArrayList<>() : exercises;
        this.showRate = showRate;
        setIndex(index);
    }

    public void setIndex(int index) {
        this.index = Math.max(0, Math.min(index, exercises.size() - 1));
        render();
    }

    @Override
    protected void render() {
        if (column == null) {
            return;
        }
        column.removeAllViews();
        if (exercises.isEmpty()) {
            ExerciseViews.text(column, "暂无答题记录");
            return;
        }
        ExerciseReview.ExerciseReviewBean bean = exercises.get(index);
        Exercise e = bean.content;
        ExerciseViews.text(column, "第" + (index + 1) + "/" + exercises.size() + "题");
        ExerciseViews.text(column, ExerciseViews.question(e));
        if (e != null) {
            ExerciseViews.mark(ExerciseViews.options(column, e, null), -1);
            boolean answered = bean.my_answer != null && !bean.my_answer.isEmpty();
            if (answered) {
                ExerciseViews.text(column, "你的答案：" + ExerciseViews.answerText(bean.my_answer)
                        + (bean.correct ? "（正确）" : "（错误）"));
            }
            ExerciseViews.text(column, "正确答案：" + ExerciseViews.answerText(e.correct_answer));
            if (showRate) {
                ExerciseViews.text(column, "全班正确率：" + Math.round(bean.correct_rate_total * 100) + "%");
            }
            ExerciseViews.text(column, "解析：" + ExerciseViews.analyse(e));
        }
        LinearLayout row = new LinearLayout(column.getContext());
        column.addView(row);
        if (index > 0) {
            ExerciseViews.button(row, "上一题", v -> setIndex(index - 1));
        }
        if (index < exercises.size() - 1) {
            ExerciseViews.button(row, "下一题", v -> setIndex(index + 1));
        }
    }
}
