/*
 * Immutable value that pairs a drawable resource id with the text code it replaces, plus its kind.
 * TimSmileUtils builds these objects. The menu uses the icon for a grid cell and the text both for
 * matching and as the cell's content description.
 */
package com.jalrorix.commonlib.view.emojicon.domain;

/**
 * One emoji of the emoji menu: its icon and the text code ("[微笑]") it stands for in a message.
 */
public class TimEmojicon {

    public enum Type {
        /** Small emoji that go into the text. */
        NORMAL,
        /** Big stickers that are sent on their own. */
        BIG_EXPRESSION
    }

    private final int icon;
    private final String emojiText;
    private final Type type;

    public TimEmojicon(int icon, String emojiText, Type type) {
        this.icon = icon;
        this.emojiText = emojiText;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public String getEmojiText() {
        return emojiText;
    }

    public Type getType() {
        return type;
    }
}
