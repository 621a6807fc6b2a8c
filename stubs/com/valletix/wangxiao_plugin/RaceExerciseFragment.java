// Stand-in for the wangxiao_plugin plug-in's RaceExerciseFragment (separately shipped APK loaded through RePlugin
// by class name; not to be had). The running race in fullscreen: which exercise shows follows the host's race
// countdown (onRaceTimeTick, each exercise for its max_duration); a pick goes to the race server through the
// host's postRaceMessage as {"type":"answer","exercise_id","user_answer"}; a player with no chances left watches.
package com.valletix.wangxiao_plugin;

import com.google.gson.JsonObject;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.event.LongpollEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

public class RaceExerciseFragment extends ColumnFragment {

    private Races.Race race;
    private int countdown;
    private final Map<Integer, String> answers = new HashMap<>();

    @Override
    public void onRaceTimeTick(Races.Race race, int time) {
        this.race = race;
        this.countdown = time;
        render();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLongpollMessage(LongpollEvent event) {
        render();
    }

    /** The exercise the countdown is in, or -1 before the first / after the last. */
    private int exerciseAt() {
        if (race == null || race.exercises == null) {
            return -1;
        }
        int elapsed = race.exercise_duration - (countdown - race.show_result_duration);
        int end = 0;
        for (int i = 0; i < race.exercises.size(); i++) {
            end += race.exercises.get(i).max_duration;
            if (elapsed < end) {
                return elapsed < 0 ? -1 : i;
            }
        }
        return -1;
    }

    @Override
    public void selectIndex(int option) {
        WangXiaoActivity host = getWxActivity();
        int at = exerciseAt();
        if (host == null || at < 0 || host.getMyCurrentChance() <= 0) {
            return;
        }
        Exercise e = race.exercises.get(at);
        if (answers.containsKey(e.id) || e.options == null || option >= e.options.size()) {
            return;
        }
        String answer = ExerciseViews.answerOf(option);
        answers.put(e.id, answer);
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "answer");
        msg.addProperty("exercise_id", e.id);
        msg.addProperty("user_answer", answer);
        host.postRaceMessage(msg.toString());
        render();
    }

    @Override
    protected void render() {
        WangXiaoActivity host = getWxActivity();
        if (column == null || host == null || race == null) {
            return;
        }
        column.removeAllViews();
        int at = exerciseAt();
        int chances = host.getMyCurrentChance();
        ExerciseViews.text(column, "剩余" + Math.max(0, countdown - race.show_result_duration) + "秒 · 机会" + chances
                + " · 淘汰" + race.failed_user_count + "/" + race.total_user_count);
        if (chances <= 0) {
            ExerciseViews.text(column, "已淘汰，观战中");
        }
        if (at < 0) {
            return;
        }
        Exercise e = race.exercises.get(at);
        ExerciseViews.text(column, "第" + (at + 1) + "/" + race.exercises.size() + "题");
        ExerciseViews.text(column, ExerciseViews.question(e));
        ExerciseViews.options(column, e, chances > 0 ? this::selectIndex : null);
        String mine = answers.get(e.id);
        if (mine != null) {
            ExerciseViews.text(column, "你的答案：" + ExerciseViews.answerText(mine) + (mine.equals(e.correct_answer) ? " ✓" : " ✗"));
        }
    }

}
