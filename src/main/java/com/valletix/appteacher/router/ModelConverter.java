/*
 * Copies fields from the nested AttendClassList.ClassGroup types into LessonSummary and
 * ClassDetail models. toClassItems maps each class item to a ClassDetailItem, and toClassDetail
 * wraps a course schedule with such a list and builds a one-line date-range text. A null input
 * gives null instead of an empty object.
 */
package com.valletix.appteacher.router;

import android.text.TextUtils;

import com.valletix.appteacher.model.AttendClassList;
import com.valletix.appteacher.model.ClassDetail;
import com.valletix.appteacher.model.LessonSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据模型转换器
 */
public class ModelConverter {

    public static LessonSummary toLessonSummary(AttendClassList.ClassGroup group) {
        if (group == null)
            return null;
        LessonSummary summary = new LessonSummary();
        summary.lessonName = group.milesson_name;
        summary.totalStudent = group.student_milesson_count;
        summary.lessIcon = group.milesson_icon;
        return summary;
    }

    public static List<ClassDetail.ClassDetailItem> toClassItems(List<AttendClassList.ClassGroup.ClassItem> classItems) {
        List<ClassDetail.ClassDetailItem> itemList = new ArrayList<>();
        // An empty list also returns null, so callers must handle null and not just an empty list.
        if (classItems == null || classItems.size() <= 0)
            return null;
        for (AttendClassList.ClassGroup.ClassItem item : classItems) {
            ClassDetail.ClassDetailItem detail = new ClassDetail.ClassDetailItem();
            detail.className = item.class_name;
            detail.classID = item.vs_class_id;
            detail.student = item.student_count;
            detail.id = item.vs_class_id_int;
            detail.student_url = item.student_url;
            itemList.add(detail);
        }
        return itemList;
    }

    public static ClassDetail toClassDetail(AttendClassList.ClassGroup.CourseSchedule schedule, List<ClassDetail.ClassDetailItem> detailItems) {
        if (schedule == null)
            return null;
        ClassDetail detail = new ClassDetail();
        // Example: start "S", end "E", rate "R" and lesson_count 12 give "S 至 E R (12)"; a blank
        // rate leaves two spaces before the bracket, and a null start prints as "null".
        String rate = TextUtils.isEmpty(schedule.class_rate) ? "" : schedule.class_rate;
        String date = schedule.class_start + " 至 " + schedule.class_end + " " + rate + " (" + schedule.lesson_count + ")";
        detail.classDate = date;
        detail.totalStudent = schedule.student_course_count;
        detail.schedule_url = schedule.schedule_url;
        // Stores the given list reference, which may be null.
        detail.detailInfo = detailItems;
        return detail;

    }
}
