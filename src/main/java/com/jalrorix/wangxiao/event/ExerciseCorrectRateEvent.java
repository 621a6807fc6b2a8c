/*
 * Wraps a list of ExerciseCorrectRate entries. The constructor stores the given list reference
 * itself and does not copy it.
 */
package com.jalrorix.wangxiao.event;

import com.jalrorix.wangxiao.bean.ExerciseCorrectRate;

import java.util.List;

public class ExerciseCorrectRateEvent {
    public List<ExerciseCorrectRate> rateList;

    public ExerciseCorrectRateEvent(List<ExerciseCorrectRate> rateList) {
        this.rateList = rateList;
    }
}
