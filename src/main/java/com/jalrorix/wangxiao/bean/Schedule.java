/*
 * Lesson schedule: a stage count, the current stage, a partial flag and the list of stages. Each
 * Stage carries an index, names, timing fields, a state and free-form JSON content. Two stages are
 * equal when their indexes match.
 */
package com.jalrorix.wangxiao.bean;

import com.google.gson.JsonElement;

import java.util.List;

public class Schedule {
    public int total_stage;
    //当前阶段
    public int current_stage;
    //是否属于进教室前获取的信息,起点信息不全面
    public boolean partial;
    public List<Stage> stages;


    public static class Stage {
        public int index;
        public String name;
        public String display_name;
        public long duration;
        //起始比较特殊，某个阶段最长可以从上课时间到实时时间,干脆单独出来一个
        public long max_duration;
        public long start_at;
        public String state;
        public JsonElement content;

        /**
         * True only for two fixed stage names, compared exactly. Any other name, or null, gives
         * false.
         */
        public boolean isVideoStage() {
            return "课间休息".equals(name) || "视频授课".equals(name);
        }

        public Stage(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof Stage && ((Stage) obj).index == index;
        }

        public String toString() {
            return "[" + index + " " + name + "]";
        }

    }
}
