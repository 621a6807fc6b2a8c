/*
 * Pause-stage screen: hands its title, heading and countdown wording to StageScreenFragment and
 * returns one fixed hint for any stage.
 */
package com.jalrorix.wangxiao;

import com.jalrorix.wangxiao.bean.Schedule;

/**
 * live_frame screen of the stage "暂停".
 */
public class PauseFragment extends StageScreenFragment {

    public PauseFragment() {
        super("暂停", "课程暂停中", " 预计 ", " 后继续");
    }

    public static PauseFragment newInstance() {
        return new PauseFragment();
    }

    @Override
    protected CharSequence getTips(Schedule.Stage stage) {
        return "老师暂停了课程，稍后继续，请不要离开哦~";
    }
}
