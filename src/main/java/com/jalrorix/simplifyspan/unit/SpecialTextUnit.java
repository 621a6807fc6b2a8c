/*
 * Settings holder whose setters return this for chaining. SimplifySpanBuild reads the values once
 * at append time, so changes made after appending do not affect text already built. Null text
 * becomes empty, which the builder skips.
 */
package com.jalrorix.simplifyspan.unit;

/**
 * A piece of text with its own look for {@link com.jalrorix.simplifyspan.SimplifySpanBuild}:
 * color, size in sp (0 keeps the TextView's size), bold, and, for a size other than the
 * TextView's, where it sits against the rest of the line ({@link #GRAVITY_TOP},
 * {@link #GRAVITY_CENTER}, {@link #GRAVITY_BOTTOM} = on the baseline, the default).
 */
public class SpecialTextUnit {

    public static final int GRAVITY_TOP = 1;
    public static final int GRAVITY_CENTER = 2;
    public static final int GRAVITY_BOTTOM = 3;

    private final String text;
    private int textColor;
    /**
     * The separate flag lets any int be used as a color, including 0 (fully transparent).
     */
    private boolean hasTextColor;
    /**
     * Stays 0 unless set, which means no size span.
     */
    private float textSize;
    private int gravity = GRAVITY_BOTTOM;
    private boolean bold;

    public SpecialTextUnit(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * Same as the text-only constructor, with the color already marked as set.
     */
    public SpecialTextUnit(String text, int textColor) {
        this(text);
        setSpecialTextColor(textColor);
    }

    public SpecialTextUnit setSpecialTextColor(int textColor) {
        this.textColor = textColor;
        this.hasTextColor = true;
        return this;
    }

    /** Size in sp. */
    public SpecialTextUnit setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    /** One of GRAVITY_TOP, GRAVITY_CENTER, GRAVITY_BOTTOM; other values mean GRAVITY_BOTTOM. */
    public SpecialTextUnit setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public SpecialTextUnit useTextBold() {
        this.bold = true;
        return this;
    }

    public String getText() {
        return text;
    }

    public boolean hasTextColor() {
        return hasTextColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getGravity() {
        return gravity;
    }

    public boolean isBold() {
        return bold;
    }
}
