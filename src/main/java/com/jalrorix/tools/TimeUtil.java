/*
 * Converts between Chinese weekday names and Calendar.DAY_OF_WEEK numbers in both directions, with
 * Sunday first as in Calendar and the WEEK_NAMES table.
 */
package com.jalrorix.tools;

import java.util.Calendar;

public class TimeUtil {

    /**
     * Indexed by DAY_OF_WEEK minus one, so index 0 is Sunday, matching Calendar.SUNDAY = 1.
     */
    private static final String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    /**
     * Weekday name ("周一".."周日", also "星期x"/"礼拜x" and "周天") to its {@link Calendar#DAY_OF_WEEK}
     * value: Sunday = 1 … Saturday = 7. Anything else gives -1.
     */
    public static int getIndexOfWeek(String week) {
        if (week == null) {
            return -1;
        }
        String w = week.trim();
        // Checked after trimming; fewer than two characters cannot hold both a prefix and a day.
        if (w.length() < 2) {
            return -1;
        }
        // Everything except the last character must be one of the accepted prefixes; for example,
        // "星期三" splits into "星期" and '三' and gives 4 (Calendar.WEDNESDAY).
        String prefix = w.substring(0, w.length() - 1);
        if (!prefix.equals("周") && !prefix.equals("星期") && !prefix.equals("礼拜")) {
            return -1;
        }
        switch (w.charAt(w.length() - 1)) {
            case '日':
            case '天':
                return Calendar.SUNDAY;
            case '一':
                return Calendar.MONDAY;
            case '二':
                return Calendar.TUESDAY;
            case '三':
                return Calendar.WEDNESDAY;
            case '四':
                return Calendar.THURSDAY;
            case '五':
                return Calendar.FRIDAY;
            case '六':
                return Calendar.SATURDAY;
            default:
                return -1;
        }
    }

    /**
     * {@link Calendar#DAY_OF_WEEK} value (1 = Sunday … 7 = Saturday) to its name "周日".."周六";
     * values outside 1..7 give the empty string.
     */
    public static String switchDayOfWeek(int dayOfWeek) {
        if (dayOfWeek < 1 || dayOfWeek > 7) {
            return "";
        }
        return WEEK_NAMES[dayOfWeek - 1];
    }
}
