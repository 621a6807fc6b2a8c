/*
 * Holds a fixed emoji list, built once in the static initializer, and turns the emoji codes in a
 * text into ImageSpanAlignCenter spans. getPngSmiledText copies a text into a
 * SpannableStringBuilder and passes it to addSmiles. addSmiles searches for each code in turn and
 * skips ranges already covered by an ImageSpan, so running it again on the same text adds nothing.
 */
package com.jalrorix.commonlib.view.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.view.emojicon.domain.TimEmojicon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The emoji set and the turning of their text codes ("[微笑]") into images in a text.
 */
public class TimSmileUtils {

    private static final List<TimEmojicon> EMOJICONS;

    static {
        List<TimEmojicon> list = new ArrayList<>();
        list.add(new TimEmojicon(R.drawable.tim_emoji_smile, "[微笑]", TimEmojicon.Type.NORMAL));
        list.add(new TimEmojicon(R.drawable.tim_emoji_laugh, "[大笑]", TimEmojicon.Type.NORMAL));
        list.add(new TimEmojicon(R.drawable.tim_emoji_shy, "[害羞]", TimEmojicon.Type.NORMAL));
        list.add(new TimEmojicon(R.drawable.tim_emoji_clap, "[鼓掌]", TimEmojicon.Type.NORMAL));
        list.add(new TimEmojicon(R.drawable.tim_emoji_good, "[点赞]", TimEmojicon.Type.NORMAL));
        list.add(new TimEmojicon(R.drawable.tim_emoji_heart, "[爱心]", TimEmojicon.Type.NORMAL));
        list.add(new TimEmojicon(R.drawable.tim_emoji_cheer, "[加油]", TimEmojicon.Type.NORMAL));
        list.add(new TimEmojicon(R.drawable.tim_emoji_doubt, "[疑问]", TimEmojicon.Type.NORMAL));
        // The list cannot be changed, so the menu's grid positions, which index into it, stay
        // stable.
        EMOJICONS = Collections.unmodifiableList(list);
    }

    private TimSmileUtils() {
    }

    /** The emoji the menu offers, in order. */
    public static List<TimEmojicon> getEmojicons() {
        return EMOJICONS;
    }

    /**
     * Puts the emoji image over every emoji code in spannable that has none yet; true when it
     * put at least one.
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        boolean changed = false;
        // Adding spans leaves the characters alone, so indexes into this snapshot stay valid for
        // setSpan.
        String text = spannable.toString();
        for (TimEmojicon emojicon : EMOJICONS) {
            String key = emojicon.getEmojiText();
            int from = 0;
            int at;
            // For "[微笑][微笑]", the first match is at 0 with end 4, the search resumes at 4 and
            // finds 4 with end 8, then gets -1. Because from jumps to end, matches never overlap.
            while ((at = text.indexOf(key, from)) >= 0) {
                int end = at + key.length();
                // This skip is what makes a second pass add no spans.
                if (!hasImage(spannable, at, end)) {
                    // Each occurrence gets its own span, and each span keeps its own drawable.
                    spannable.setSpan(new ImageSpanAlignCenter(context, emojicon.getIcon()), at, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    changed = true;
                }
                from = end;
            }
        }
        return changed;
    }

    /** text with its emoji codes shown as images. */
    public static Spannable getPngSmiledText(Context context, CharSequence text) {
        Spannable spannable = new SpannableStringBuilder(text);
        addSmiles(context, spannable);
        return spannable;
    }

    /**
     * True only when one existing ImageSpan covers the whole range. A span over 1..3 does not
     * cover 0..4, so that range still gets a new span.
     */
    private static boolean hasImage(Spannable spannable, int start, int end) {
        for (ImageSpan span : spannable.getSpans(start, end, ImageSpan.class)) {
            if (spannable.getSpanStart(span) <= start && spannable.getSpanEnd(span) >= end) {
                return true;
            }
        }
        return false;
    }
}
