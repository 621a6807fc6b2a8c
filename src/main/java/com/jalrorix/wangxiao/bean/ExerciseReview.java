/*
 * Response of getExerciseReview: for each exercise, its index, correctness, the user's answer, its
 * full content and the overall correct rate.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class ExerciseReview {

    public List<ExerciseReviewBean> exercises;

    public static class ExerciseReviewBean {
        public int index;
        public boolean correct;
        public String my_answer;
        public Exercise content;
        public double correct_rate_total;
    }

}
