/*
 * An ImageSpan that centres its drawable on the middle of the font's ascent–descent band. getSize
 * widens the line's metrics so a tall image fits, and draw shifts the canvas by the same centre
 * offset. Both use the one drawable kept by getDrawable, so measuring and drawing work on the same
 * instance.
 */
package com.jalrorix.commonlib.view.emojicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan drawn centred on the text line instead of on the baseline; the line grows when the
 * image is taller than the font.
 */
public class ImageSpanAlignCenter extends ImageSpan {

    /**
     * Filled on the first getDrawable call and reused after that.
     */
    private Drawable cached;

    public ImageSpanAlignCenter(Context context, int drawableRes) {
        super(context, drawableRes);
    }

    @Override
    public Drawable getDrawable() {
        if (cached == null) {
            cached = super.getDrawable();
        }
        return cached;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // This is the middle of the text band, relative to the baseline. For example, ascent
            // -40 and descent 10 give centerY -15; a 60 px image gives half 30, so ascent becomes
            // min(-40, -45) = -45 and descent becomes max(10, 15) = 15.
            int centerY = (pfm.ascent + pfm.descent) / 2;
            int half = rect.height() / 2;
            fm.ascent = Math.min(pfm.ascent, centerY - half);
            fm.descent = Math.max(pfm.descent, centerY + half);
            fm.top = Math.min(pfm.top, fm.ascent);
            fm.bottom = Math.max(pfm.bottom, fm.descent);
        }
        // The width is the bounds' right edge, which equals the image width only when the bounds
        // start at 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The image's top sits half its height above the band's middle. With the numbers above, y
        // - 15 - 30 = y - 45, which matches the ascent that getSize reserved.
        int transY = y + (fm.ascent + fm.descent) / 2 - drawable.getBounds().height() / 2;
        // save/restore keeps the translation from moving whatever is drawn after this span.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
