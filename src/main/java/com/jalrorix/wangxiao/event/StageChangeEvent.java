/*
 * Wraps one Schedule.Stage reference, stored by the constructor without copying.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.Schedule;

public class StageChangeEvent {
    public Schedule.Stage stage;

    public StageChangeEvent(Schedule.Stage stage) {
        this.stage = stage;
    }
}
