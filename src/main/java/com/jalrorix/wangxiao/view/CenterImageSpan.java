/*
 * An ImageSpan that centers its drawable vertically in the line. getSize reshapes the line's font
 * metrics around the drawable's height, and draw places the drawable halfway between the line's
 * top and bottom. It uses the drawable's bounds.right as its width and bounds.bottom as its
 * height.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Context context,int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int halfDrHeight = (rect.bottom - rect.top) / 2;
            int quarterFontHeight = fontHeight / 4;

            // Example: a drawable 40 high gives halfDrHeight 20, and a font 32 high gives
            // quarterFontHeight 8. The ascent becomes -28 and the descent 12, a 40-pixel line
            // whose middle sits 8 above the baseline.
            fm.ascent = -(halfDrHeight + quarterFontHeight);
            fm.top = fm.ascent;
            fm.bottom = halfDrHeight - quarterFontHeight;
            fm.descent = fm.bottom;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        int drawableHeight = drawable.getBounds().bottom;
        // Example: with top 10, bottom 60 and a drawable 30 high, transY = (50 - 30) / 2 + 10 =
        // 20, leaving 10 pixels above and below.
        int transY = (bottom - top - drawableHeight) / 2 + top;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
