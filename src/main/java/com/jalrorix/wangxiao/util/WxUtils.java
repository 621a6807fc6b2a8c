/*
 * Gathers static helpers for Chinese numbers and durations, clock time, share navigation,
 * soft-keyboard detection and total memory. The methods do not depend on one another, except that
 * the time strings go through format, which delegates to Utils.format. The share screen is opened
 * for a result tagged with REQUEST_SHARE_CHOOSER.
 */
package com.jalrorix.wangxiao.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.util.Utils;
import com.jalrorix.videocache.VideoCacheUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WxUtils {

    public static boolean DEBUG = false;
    //分享
    public static final int REQUEST_SHARE_CHOOSER = 800;


    /**
     * Indexed by a digit's distance from the right end, so it covers up to 13 digits; distance 0
     * takes no unit, and distances 4, 8 and 12 hold the group units.
     */
    private static String[]units={"","十","百","千","万","十","百","千","亿","十","百","千","万"};
    private static char[] numArray = {'零','一','二','三','四','五','六','七','八','九'};
    /**
     * 转换为汉字数
     */
    public static String formatInteger(int number) {
        char[] val=String.valueOf(number).toCharArray();
        int len=val.length;
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<len;i++) {
            String m = val[i] + "";
            int n = Integer.valueOf(m);
            // A lone 0 does not count as a zero digit, so formatInteger(0) appends 零 with an empty
            // unit and returns 零.
            boolean isZero = n == 0 && len > 1;
            String unit=units[(len-1)-i];
            if(isZero){
                //万、亿位为零时，若本组还有非零数字，仍要读出单位
                if((len-1-i)%4==0 && unit.length()>0 && hasNonZeroInGroup(val, i)){
                    sb.append(unit);
                }
                // A run of zeros yields at most one "零", and only before a later non-zero digit.
                // For example, 305 gives 三百零五, while 10 gives 十 and 110 gives 一百一十.
                if(i+1<len && '0'!=val[i+1]) {//不重复加零，末尾的0不读
                    sb.append(numArray[n]);
                }

            }else{
                // Only the leading 1 of 10..19 is left out, so 15 gives 十五 rather than 一十五,
                // while 100 gives 一百 and 111 gives 一百一十一.
                if(n==1 && i==0 && len==2){
                    //对“一十”单独处理
                }else {
                    sb.append(numArray[n]);
                }
                sb.append(unit);
            }
        }

        return  sb.toString();
    }

    /**
     * Scans up to three higher-order digits before index, which are the rest of the four-digit
     * group whose lowest digit sits at index.
     */
    private static boolean hasNonZeroInGroup(char[] digits, int index) {
        for (int i = Math.max(0, index - 3); i < index; i++) {
            if (digits[i] != '0') {
                return true;
            }
        }
        return false;
    }

    public static boolean isTablet(Context context) {
        return Utils.isTablet(context);
    }

    /**
     * Below an hour the minutes are at most 59 and zero-padded, so 125 gives 02:05; from an hour
     * on, 3725 gives 1:02:05 with an unpadded hour.
     */
    public static String makeTimeString(int seconds) {
        if (seconds < 3600) {
            int min = seconds / 60;
            int sec = seconds % 60;
            return format("%02d:%02d", min, sec);
        } else {
            int hour = seconds / 3600;
            int min = seconds / 60 %60;
            int sec = seconds % 60;
            return format("%1$d:%2$02d:%3$02d", hour, min, sec);
        }
    }

    public static String makeChineseTimeString(int seconds) {
        if (seconds < 3600) {
            int min = seconds / 60;
            int sec = seconds % 60;
            return format("%1$02d分%2$02d秒", min, sec);
        } else {
            int hour = seconds / 3600;
            int min = seconds / 60 %60;
            int sec = seconds % 60;
            return format("%1$d时%2$02d分%3$02d秒", hour, min, sec);
        }
    }

    public static String format(String format, Object... args) {
        return Utils.format(format, args);
    }

    /**
     * Formats in the formatter's default time zone, so the same millis can read differently on
     * devices set to different zones.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static String formatTime(long millis) {
        return simpleDateFormat.format(new Date(millis));
    }


    public static void cleanVideoCacheDir(Context context) {
        VideoCacheUtils.cleanVideoCacheDir(context);
    }


    /**
     * The request code lets the activity pick out the share result in its result callback.
     */
    public static void showShareDialog(AbsFunctionActivity activity, File file) {
        ARouter.getInstance().build("/jalrorix/showWxShare")
                .withBoolean("shareImage", true)
                .withString("shareImageFile", file.getAbsolutePath())
                .navigation(activity, REQUEST_SHARE_CHOOSER);
    }

    public static boolean isKeyboardShow(Activity activity) {
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        //获取屏幕密度信息
        DisplayMetrics metric = activity.getWindow().getDecorView().getResources().getDisplayMetrics();
        int bottom = activity.getWindow().getDecorView().getBottom();
        //当视图底部与可见区域底部之差超过100dp
        if((bottom - r.bottom) > 100 * metric.density){
            //表示软键盘弹出
            return true;
        }else{
            //表示软键盘未弹出
            return false;
        }
    }

    public static double getTotalMem() {
        double total_m = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            // Only the first line is read, which on Linux is the MemTotal entry in kB; the second
            // whitespace-separated token is the number.
            String memoryLine = br.readLine();
            String subMemoryLine = memoryLine.split("\\s+")[1];
            br.close();
            if (subMemoryLine != null) {
                // Dividing kB by 1024*1024 gives GB, rounded up to a whole number: 3900000 kB is
                // about 3.72 and becomes 4.0.
                total_m = (int) Math.ceil(Float.valueOf(Float.valueOf(subMemoryLine) / (1024 * 1024))
                        .doubleValue());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return total_m;
    }

}
