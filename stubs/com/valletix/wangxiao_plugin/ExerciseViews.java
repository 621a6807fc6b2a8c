// Part of the stand-in for the wangxiao_plugin plug-in (com.valletix.wangxiao_plugin, shipped as a separate APK
// that the host loads through RePlugin; not to be had): the plain views its fragments draw an exercise with.
package com.valletix.wangxiao_plugin;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.wangxiao.bean.Exercise;

import java.util.ArrayList;
import java.util.List;

final class ExerciseViews {

    interface OnPick {
        void pick(int index);
    }

    private ExerciseViews() {
    }

    static TextView text(ViewGroup parent, CharSequence s) {
        TextView tv = new TextView(parent.getContext());
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16);
        tv.setPadding(0, 8, 0, 8);
        tv.setText(s);
        boolean row = parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL;
        // side by side in a row, one under another in a column
        parent.addView(tv, row ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    static TextView button(ViewGroup parent, CharSequence s, View.OnClickListener l) {
        TextView tv = text(parent, s);
        tv.setBackgroundColor(0xFFE8F0FE);
        tv.setClickable(true);
        tv.setOnClickListener(l);
        return tv;
    }

    /** The question line: its text, or what it is about when it is not text. */
    static String question(Exercise e) {
        if (e == null) {
            return "";
        }
        String q = e.question == null ? "" : e.question.text;
        return (TextUtils.isEmpty(e.type) ? "" : "【" + e.type + "】") + (q == null ? "" : q);
    }

    /** One clickable row per option, "A. content"; a pick reports the option's index. */
    static List<TextView> options(ViewGroup parent, Exercise e, final OnPick pick) {
        List<TextView> rows = new ArrayList<>();
        if (e == null || e.options == null) {
            return rows;
        }
        for (int i = 0; i < e.options.size(); i++) {
            final int index = i;
            Exercise.OptionsBean o = e.options.get(i);
            TextView row = text(parent, letter(i) + ". " + o.content);
            if (pick != null) {
                row.setClickable(true);
                row.setOnClickListener(v -> pick.pick(index));
            }
            rows.add(row);
        }
        return rows;
    }

    static void mark(List<TextView> rows, int selected) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setBackgroundColor(i == selected ? 0xFFFFE082 : Color.TRANSPARENT);
        }
    }

    static String letter(int i) {
        return String.valueOf((char) ('A' + i));
    }

    /** An answer in the exercises' own form ("2", "1and3") as letters ("B", "A、C"); other text as it is. */
    static String answerText(String answer) {
        if (TextUtils.isEmpty(answer)) {
            return "未作答";
        }
        if (!answer.matches("\\d+(and\\d+)*")) {
            return answer;
        }
        StringBuilder sb = new StringBuilder();
        for (String n : answer.split("and")) {
            if (sb.length() > 0) {
                sb.append("、");
            }
            sb.append(letter(Integer.parseInt(n) - 1));
        }
        return sb.toString();
    }

    /** The analysis: the simple text, else answer_analyse. */
    static String analyse(Exercise e) {
        if (e.analyse != null && !TextUtils.isEmpty(e.analyse.simple_text)) {
            return e.analyse.simple_text;
        }
        return e.answer_analyse == null ? "" : e.answer_analyse;
    }

    /** The answer string of option index (1-based, as correct_answer holds it). */
    static String answerOf(int index) {
        return String.valueOf(index + 1);
    }
}
