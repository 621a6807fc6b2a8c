/*
 * Response of getPkInfo: the user's correct rate, score and two ranks, plus the per-group results.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class PkInfo {
    public float my_correct;
    public int my_score;
    public int my_rank_in_class;
    public int my_rank_in_group;
    public List<PkResult> groups_results;

}
