/*
 * Plain data holder with no request helper: a date, a student total, a schedule link and per-class
 * items with their student links.
 */
package com.valletix.appteacher.model;

import java.util.List;

public class ClassDetail {

    public String classDate;
    public String totalStudent;
    public String schedule_url;
    public List<ClassDetailItem> detailInfo;

    public static class ClassDetailItem {
        public int id;
        public String classID;
        public String className;
        public String student;
        public String student_url;
    }
}
