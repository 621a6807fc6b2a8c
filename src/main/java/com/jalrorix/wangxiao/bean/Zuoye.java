/*
 * Response of getKehouZuoYe: an image, tips and a title, plus exercises that each have a title,
 * score and target.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class Zuoye {
    public String img_url;
    public String tips;
    public String title;
    public List<ExerciseBean> exercise;

    public static class ExerciseBean {
        public String title;
        public int score;
        public String target;
    }
}
