// Stand-in for the wangxiao_plugin plug-in's CompetitionFragment (separately shipped APK loaded through RePlugin by
// class name; not to be had). The pre-class race panel (课前预习 with race_url): the current race with its
// countdown, the players and the eliminated (refreshed by the host's long poll, LongpollEvent), the reward, the
// rules, the winners once a race's result comes (onGetRaceResult) and the statistics after the last race.
package com.valletix.wangxiao_plugin;

import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.event.LongpollEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompetitionFragment extends ColumnFragment {

    private Races.Race race;
    private int countdown;
    private Races.Result lastResult;
    private String statistics;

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

    @Override
    public void onGetRaceResult(Races.Result result) {
        lastResult = result;
        render();
    }

    @Override
    public void onGetRaceStatistics(String content) {
        statistics = content;
        render();
    }

    @Override
    protected void render() {
        WangXiaoActivity host = getWxActivity();
        if (column == null || host == null) {
            return;
        }
        column.removeAllViews();
        Races.Rule rule = host.getRule();
        ExerciseViews.text(column, rule == null || rule.title == null ? "课前竞答" : rule.title);
        if (race != null) {
            ExerciseViews.text(column, "第" + (host.getCurrentRaceIndex() + 1) + "/" + host.getRaces().size() + "场 "
                    + (race.level == null ? "" : race.level));
            int exercising = race.exercise_duration + race.show_result_duration;
            ExerciseViews.text(column, countdown > exercising ? "距开始" + (countdown - exercising) + "秒"
                    : countdown >= race.show_result_duration ? "答题中" : "公布结果");
            ExerciseViews.text(column, "参赛" + race.total_user_count + "人，已淘汰" + race.failed_user_count + "人，奖励"
                    + race.reward_score + "学分");
            ExerciseViews.text(column, "我的机会：" + host.getMyCurrentChance());
        }
        if (lastResult != null && lastResult.winners != null) {
            StringBuilder sb = new StringBuilder("上一场获胜者：");
            for (Races.Winner w : lastResult.winners) {
                sb.append(w.name).append(' ');
            }
            ExerciseViews.text(column, lastResult.winners.isEmpty() ? "上一场无人获胜" : sb.toString().trim());
        }
        if (statistics != null) {
            ExerciseViews.text(column, "竞答统计：" + statistics);
        }
        if (rule != null && rule.items != null) {
            for (String item : rule.items) {
                ExerciseViews.text(column, "· " + item);
            }
        }
    }
}
