/*
 * Turns a null string meant for a text view into an empty one.
 */
package com.jalrorix.tools;

public class TextViewUtil {

    /**
     * Text for display: null becomes the empty string, anything else is returned as is.
     */
    public static String strFormat(String text) {
        return text == null ? "" : text;
    }
}
