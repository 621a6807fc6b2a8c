/*
 * Draws the bitmap and then, when a rank string is set, paints that string centred on it, sizing
 * the text from the current bounds on every draw.
 */
package com.jalrorix.wangxiao.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

/**
 * A rank badge: the given bitmap (e.g. wx_rank_else) with the rank number drawn in its centre, so
 * ranks beyond the first three can share one picture.
 */
public class RankDrawable extends BitmapDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String rank;

    public RankDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRank(String rank) {
        this.rank = rank;
        // Redraws with the new rank; an empty or null rank leaves only the bitmap.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (TextUtils.isEmpty(rank)) {
            return;
        }
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // The number takes 40 % of the badge height, shrunk further for long numbers so it stays
        // inside the badge.
        float size = bounds.height() * 0.4f;
        textPaint.setTextSize(size);
        float maxWidth = bounds.width() * 0.7f;
        float width = textPaint.measureText(rank);
        // Example: bounds of 100 x 60 give size 24 and maxWidth 70, so text measuring 80 px is set
        // to 24 * 70 / 80 = 21 to fit.
        if (width > maxWidth && width > 0) {
            textPaint.setTextSize(size * maxWidth / width);
        }
        textPaint.getTextBounds(rank, 0, rank.length(), textBounds);
        // Text bounds are relative to the baseline, so subtracting their centre puts the glyphs'
        // middle on the badge's middle. A centre of 30 with bounds -17..0 gives a baseline at
        // 38.5.
        float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(rank, bounds.exactCenterX(), y, textPaint);
    }
}
