/*
 * Response of getNextLesson: the next lesson's name, time, description and tips, all as strings.
 */
package com.jalrorix.wangxiao.bean;

public class NextLesson {
    public String name;
    public String time;
    public String desc;
    public String tips;
}
