/*
 * Checks strings against fixed patterns. Each check returns false for null and needs the whole
 * string to match.
 */
package com.jalrorix.util;

import java.util.regex.Pattern;

public class FormatVerify {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern URL = Pattern.compile("^(?i)https?://[^\\s/?#]+(?:[/?#]\\S*)?$");
    private static final Pattern HEX_COLOR = Pattern.compile("^#(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$");

    /** 11 digits starting with 1. */
    public static boolean checkPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /** An http or https URL with a host and no white space. */
    public static boolean checkUrl(String url) {
        return url != null && URL.matcher(url).matches();
    }

    /** "#RRGGBB" or "#AARRGGBB", the forms Color.parseColor accepts. */
    public static boolean checkHexColor(String color) {
        return color != null && HEX_COLOR.matcher(color).matches();
    }
}
