/*
 * Colours the part of a name that matches a search, either as one contiguous run or as scattered
 * characters, and sets the result on the TextView.
 */
package com.tencent.qcloud.timchat.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Highlighting of search matches in user names.
 */
public class PingyinUtil {

    private static final int HIGHLIGHT = 0xFF00B9FF;

    private PingyinUtil() {
    }

    /**
     * Shows text in view with the keywords coloured: where keywords occur in text as a whole
     * (ignoring case) that run is coloured, otherwise each keyword character found in order.
     * Empty keywords show the plain text.
     */
    public static void showTextHighlight(TextView view, String text, String keywords) {
        if (text == null) {
            text = "";
        }
        if (TextUtils.isEmpty(keywords)) {
            view.setText(text);
            return;
        }
        SpannableString span = new SpannableString(text);
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the device
        // language; the offsets found apply to the original text as long as lowercasing keeps its
        // length.
        String lower = text.toLowerCase(Locale.ROOT);
        String key = keywords.toLowerCase(Locale.ROOT);
        int at = lower.indexOf(key);
        if (at >= 0) {
            span.setSpan(new ForegroundColorSpan(HIGHLIGHT), at, at + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int from = 0;
            // Example: text "zhangsan" with keywords "zs" has no whole-run match, so 'z' is
            // coloured at 0, then 's' is searched from 1 and coloured at 5. A keyword character
            // that is not found is skipped, and the search position stays where it was.
            for (int i = 0; i < key.length() && from < lower.length(); i++) {
                int found = lower.indexOf(key.charAt(i), from);
                if (found < 0) {
                    continue;
                }
                span.setSpan(new ForegroundColorSpan(HIGHLIGHT), found, found + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = found + 1;
            }
        }
        view.setText(span);
    }
}
