/*
 * Integer resource identifiers, grouped into nested holder classes by use: notification number
 * text, toast layouts and toast drawables.
 */
package com.jalrorix.resources;

public final class ResIds {

    //通知数字
    public final static class NotificationIds{
        /**
         * These are compile-time constants, so callers inline them and must be recompiled when one
         * changes.
         */
        public final static int notification_number = 2131755080;
        public final static int number_format = 2131755081;
    }

    //提示布局
    public final static class ToastLayoutIds{
        public final static int ntoast_layout_id = 2131297037;
        public final static int ntoast_layout_id2 = 2131297038;
    }

    //提示图片资源
    public final static class ToastDrawableIds{
        public final static int toast_bg = 2131231118;
        public final static int toast_bg2 = 2131231119;
        public final static int toast_icon = 2131231120;
    }
}
