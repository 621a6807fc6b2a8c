/*
 * Collects opaque ARGB colour constants and, by extending Color, also exposes the platform's
 * colour constants under the same class name.
 */
package com.jalrorix.wangxiao.util;

import android.graphics.Color;
import android.support.annotation.ColorInt;

public class WxColor extends Color {

    @ColorInt
    public static final int WHITE_DANMU = 0xFFFFFFFF;

    @ColorInt
    public static final int RED_DANMU = 0xFFFF0000;

    /**
     * Holds the same value as RED_DANMU, but each can be changed on its own.
     */
    @ColorInt
    public static final int RED_IM = 0xFFFF0000;

    @ColorInt
    public static final int BLUE_DANMU = 0xFF00B9FF;

    @ColorInt
    public static final int THEME_COLOR_BLUE = 0xFF00B9FF;

    @ColorInt
    public static final int DANMU_STROKE = 0xff000000;

    @ColorInt
    public static final int TEXT_GRAYC = 0xffcccccc;

}
