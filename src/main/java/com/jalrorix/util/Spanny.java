/*
 * Builds styled text piece by piece: each append adds characters and can lay any number of spans
 * over exactly those characters. Every append returns the same builder, so calls chain.
 */
package com.jalrorix.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * A SpannableStringBuilder whose append calls return this Spanny and can put any number of spans
 * over the text they add, e.g. {@code new Spanny("ICON", imageSpan).append("12", boldSpan)}.
 */
public class Spanny extends SpannableStringBuilder {

    /**
     * Exclusive at both ends, so text inserted later at either edge of a span is not pulled into
     * it and each span stays on the piece it was set with.
     */
    private int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

    public Spanny() {
        super("");
    }

    public Spanny(CharSequence text) {
        super(text == null ? "" : text);
    }

    /** The text with all spans over its whole length. */
    public Spanny(CharSequence text, Object... spans) {
        super("");
        append(text, spans);
    }

    /** Appends text and sets each span over it; a null text appends nothing. */
    public Spanny append(CharSequence text, Object... spans) {
        if (text == null) {
            return this;
        }
        // start and end bracket only the new characters: appending "12" after "ICON" gives start 4
        // and end 6.
        int start = length();
        super.append(text);
        int end = length();
        // Empty text leaves end equal to start, so no zero-length spans are set; null entries in
        // spans are skipped.
        if (spans != null && end > start) {
            for (Object span : spans) {
                if (span != null) {
                    setSpan(span, start, end, flag);
                }
            }
        }
        return this;
    }

    /**
     * These overrides narrow the return type to Spanny so chains keep the Spanny methods. Null
     * text is dropped instead of reaching the superclass.
     */
    @Override
    public Spanny append(CharSequence text) {
        if (text != null) {
            super.append(text);
        }
        return this;
    }

    @Override
    public Spanny append(char text) {
        super.append(text);
        return this;
    }

    @Override
    public Spanny append(CharSequence text, int start, int end) {
        if (text != null) {
            super.append(text, start, end);
        }
        return this;
    }
}
