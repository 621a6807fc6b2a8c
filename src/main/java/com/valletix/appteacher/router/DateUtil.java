/*
 * Provides date helpers built on Calendar and SimpleDateFormat, reached through a singleton that
 * is created lazily with double-checked locking on a volatile field. The getters read one field
 * from a fresh Calendar on each call, and the builders set the date, or the date and time, on the
 * current instant. formatTime returns an empty string on error, and splitTime returns null.
 * isTimeSlotAvailable checks a proposed lesson start against its neighbours in a timetable, whose
 * times it parses as yyyy-MM-dd HH:mm:ss.
 */
package com.valletix.appteacher.router;

import android.text.TextUtils;

import com.valletix.appteacher.model.ApplicationSchedule;
import com.jalrorix.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateUtil {
    private static volatile DateUtil instance;

    public DateUtil() {
    }

    public static DateUtil getInstance() {
        if (instance == null) {
            synchronized (DateUtil.class) {
                if (instance == null) {
                    instance = new DateUtil();
                }
            }
        }
        return instance;
    }

    public int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Calendar.MONTH is zero-based, so January gives 0; getCalendar and getCalendarWithTime expect
     * the same convention.
     */
    public int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public Calendar getCalendar(int year, int month, int day) {
        // Only year, month and day are set; hour, minute, second and millisecond keep the values
        // of the current instant.
        Calendar dateObj = Calendar.getInstance();
        dateObj.set(year, month, day);
        return dateObj;
    }

    public Calendar getCalendarWithTime(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);
        return calendar;
    }

    public Calendar getToday() {
        // Time of day stays at the current instant; only the date fields are written again.
        Calendar calendar = Calendar.getInstance();
        calendar.set(getYear(), getMonth(), getDay());
        return calendar;
    }

    public String formatTime(long time, String format) {
        String timeStr = "";
        try {
            // A new formatter is made on each call; an invalid pattern throws and is caught below,
            // which leaves the empty result.
            SimpleDateFormat date = new SimpleDateFormat(format);
            Date dateObj = new Date(time);
            timeStr = date.format(dateObj);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("格式化时间报错 e = " + e.toString());
        }
        return timeStr;
    }

    public String[] splitTime(String date, String separator) {
        try {
            if (TextUtils.isEmpty(date))
                return null;
            // separator is a regular expression for String.split; for example "10:30" split on ":"
            // gives {"10", "30"}.
            String[] parts = date.split(separator);
            return parts;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("获取时间数组 e = " + e.toString());
            return null;
        }
    }

    /**
     * 检查时间段是否可用于上课
     * @param dateObj 要检查的时间
     * @param timeTable 要检查的时间所对应的课时表
     * @param currentTimeObj 被检查时间所对应的课时
     * @param intervalSeconds 安全时间，单位：秒
     * @return true-可用 false-不可用
     */
    public boolean isTimeSlotAvailable(Date dateObj, List<ApplicationSchedule.ClassCalendarItem> timeTable, ApplicationSchedule.ClassCalendarItem currentTimeObj, int intervalSeconds) {
        if (timeTable == null)
            return false;
        try {
            if (timeTable.size() == 0)
                return false;
            if (currentTimeObj == null)
                return false;
            // indexOf matches with equals; with more than one entry, an item that is not found
            // gives -1, no branch matches, and the result is false.
            int index = timeTable.indexOf(currentTimeObj);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (timeTable.size() == 1) { // 如果只有一个时间段
                // 当前时间不能晚于上课时间
                long now = System.currentTimeMillis() + (intervalSeconds * 1000); // 增加安全
                long startUnix = dateObj.getTime();
                if (now <= startUnix)
                    return true;
            } else if (index > 0 && index < timeTable.size() - 1) { // 如果是中间一个时间段
                // 当前时间需要大于前一节下课时间
                // 当前时间加课程长度要小于等于后一节的上课时间
                Date preTimeEndObj = dateFormat.parse(timeTable.get(index - 1).end_time);
                Date nextTimeStartObj = dateFormat.parse(timeTable.get(index + 1).start_time);
                // Needs a gap of intervalSeconds on both sides; duration is in seconds.
                if (dateObj.getTime() >= preTimeEndObj.getTime() + (intervalSeconds * 1000)
                        && dateObj.getTime() + (currentTimeObj.duration * 1000) + (intervalSeconds * 1000) <= nextTimeStartObj.getTime())
                    return true;
            } else if (index == 0) { // 如果是第一个时间段
                // 当前时间加课程长度要小于等于下一节的上课时间
                long now = System.currentTimeMillis() + (intervalSeconds * 1000); // 增加安全
                // now plus interval is compared with end plus interval, so the check reduces to
                // now not being past the lesson end; the end plus the interval must also fit
                // before the next start.
                long endUnix = dateObj.getTime() + (currentTimeObj.duration * 1000) + (intervalSeconds * 1000); // 增加安全
                Date nextTimeStartObj = dateFormat.parse(timeTable.get(index + 1).start_time);
                if (now <= endUnix
                        && endUnix <= nextTimeStartObj.getTime()) {
                    return true;
                }
            } else if (index == timeTable.size() - 1) { // 如果是最后一个时间段
                // 当前时间需要大于前一节下课时间
                Date preTimeEndObj = dateFormat.parse(timeTable.get(index - 1).end_time);
                if (dateObj.getTime() >= preTimeEndObj.getTime() + (intervalSeconds * 1000))
                    return true;
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断某时间是否为今天
     * @param dateStr 给定时间
     * @return true-今天 false-不是今天
     */
    public boolean isToday(String dateStr) {
        // Compares with today's date as yyyy-MM-dd in the default time zone, so dateStr has to use
        // that exact zero-padded pattern.
        return TextUtils.equals(dateStr, formatTime(System.currentTimeMillis(), "yyyy-MM-dd"));
    }
}
