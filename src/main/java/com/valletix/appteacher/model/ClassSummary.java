/*
 * Per-class row of ClassSchedule.course_data; the class id comes both as a String and as an int.
 */
package com.valletix.appteacher.model;

public class ClassSummary {

    public String class_name;
    public String student_count;
    public String finish_lesson_rate;
    public String student_url;
    public String vs_class_id;
    public int vs_class_id_int;
}
