/*
 * Response of getExercises: interruption points, each with an id, page, duration and exercises,
 * plus interrupt_index.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class VerifyExercise {
    public int interrupt_index;
    public List<Interrupt> interrupts;

    public static class Interrupt {
        public int id;
        public int page;
        public int duration;
        public List<Exercise> exercises;
    }
}
