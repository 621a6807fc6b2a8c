/*
 * Bundles a user id, a stage index, a score, a time consumed and a correct rate into public
 * fields. The constructor assigns them without any range checks.
 */
package com.jalrorix.wangxiao.event;

public class FinishExerciseEvent {
    public long user_id;
    public int stage_index;
    public long score;
    public long time_consume;
    public float correct_rate;

    public FinishExerciseEvent(long user_id, int stage_index, long score, long time_consume, float correct_rate) {
        this.user_id = user_id;
        this.stage_index = stage_index;
        this.score = score;
        this.time_consume = time_consume;
        this.correct_rate = correct_rate;
    }
}
