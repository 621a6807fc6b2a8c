/*
 * Plain data holder for an icon, a lesson name and a student total, all kept as strings.
 */
package com.valletix.appteacher.model;

public class LessonSummary {

    public String lessIcon;
    public String lessonName;
    public String totalStudent;
}
