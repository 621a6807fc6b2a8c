/*
 * Correct rate of one exercise, with the ids of the users who answered correctly, are living, and
 * finished.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class ExerciseCorrectRate {
    public String exerciseId;
    public double correct_rate;
    public List<Integer> correct_users;
    public List<Integer> all_living_users;
    public List<Integer> finished_users;
}
