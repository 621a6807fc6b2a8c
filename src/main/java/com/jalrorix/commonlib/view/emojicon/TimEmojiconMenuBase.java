/*
 * Base layout for emoji menus. Subclasses call the listener stored here when an emoji or the
 * delete key is tapped. setEmojiconMenuListener replaces any earlier listener.
 */
package com.jalrorix.commonlib.view.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalrorix.commonlib.view.emojicon.domain.TimEmojicon;

/**
 * Base of an emoji menu: it reports the emoji the user picks and the delete key.
 */
public abstract class TimEmojiconMenuBase extends LinearLayout {

    /**
     * Null until a listener is set; TimEmojiconMenu checks for null and then ignores taps.
     */
    protected EaseEmojiconMenuListener listener;

    public TimEmojiconMenuBase(Context context) {
        super(context);
    }

    public TimEmojiconMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiconMenuListener(EaseEmojiconMenuListener listener) {
        this.listener = listener;
    }

    public interface EaseEmojiconMenuListener {
        /** An emoji was tapped. */
        void onExpressionClicked(TimEmojicon emojicon);

        /** The delete key was tapped. */
        void onDeleteImageClicked();
    }
}
