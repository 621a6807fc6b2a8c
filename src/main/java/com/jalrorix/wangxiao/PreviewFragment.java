/*
 * Preview-stage screen: hands its title, heading and countdown wording to StageScreenFragment and
 * returns one fixed hint for any stage.
 */
package com.jalrorix.wangxiao;

import com.jalrorix.wangxiao.bean.Schedule;

/**
 * live_frame screen of the stage "课前预习".
 */
public class PreviewFragment extends StageScreenFragment {

    public PreviewFragment() {
        super("课前预习", "课前预习", " 距离正式上课 ", "");
    }

    public static PreviewFragment newInstance() {
        return new PreviewFragment();
    }

    @Override
    protected CharSequence getTips(Schedule.Stage stage) {
        return "课程马上开始，先做好课前预习吧~";
    }
}
