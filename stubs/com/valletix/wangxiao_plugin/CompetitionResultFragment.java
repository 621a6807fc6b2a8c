// Stand-in for the wangxiao_plugin plug-in's CompetitionResultFragment (separately shipped APK loaded through
// RePlugin by class name; not to be had). A race's result in fullscreen (onGetRaceResult): my score, the winners
// with their reward, and for a winner a share button (the host's shareRaceImage builds the picture).
package com.valletix.wangxiao_plugin;

import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Races;

public class CompetitionResultFragment extends ColumnFragment {

    private Races.Result result;
    private int countdown;

    @Override
    public void onRaceTimeTick(Races.Race race, int time) {
        countdown = time;
        render();
    }

    @Override
    public void onGetRaceResult(Races.Result result) {
        this.result = result;
        render();
    }

    @Override
    protected void onColumnCreated() {
        WangXiaoActivity host = getWxActivity();
        // the result may have come before this fragment was shown
        if (result == null && host != null && host.getRaceResults() != null && host.getCurrentRaceIndex() >= 0
                && host.getCurrentRaceIndex() < host.getRaceResults().length) {
            result = host.getRaceResults()[host.getCurrentRaceIndex()];
        }
    }

    @Override
    protected void render() {
        if (column == null) {
            return;
        }
        column.removeAllViews();
        ExerciseViews.text(column, "本场结果" + (countdown > 0 ? "（" + countdown + "秒）" : ""));
        if (result == null) {
            ExerciseViews.text(column, "正在统计…");
            return;
        }
        ExerciseViews.text(column, result.me != null ? "恭喜你获胜！获得" + (result.me.reward == null ? 0 : result.me.reward.score) + "学分"
                : "本场得分" + result.score);
        if (result.winners != null) {
            ExerciseViews.text(column, "获胜者" + result.winners.size() + "人");
            for (Races.Winner w : result.winners) {
                ExerciseViews.text(column, w.name + (w.class_name == null ? "" : "（" + w.class_name + "）")
                        + (w.reward == null ? "" : " +" + w.reward.score));
            }
        }
        final Races.Winner me = result.me;
        if (me != null && getWxActivity() != null) {
            ExerciseViews.button(column, "分享", v -> getWxActivity().shareRaceImage(me));
        }
    }
}
