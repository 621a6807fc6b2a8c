/*
 * Image span that centres its drawable on the text line instead of sitting it on the baseline.
 */
package com.jalrorix.wangxiao.danmu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

/**
 * Span ：组合图文问题居中
 */

public class CenterAlignImageSpan extends ImageSpan {
    public CenterAlignImageSpan(Drawable b) {
        super(b);
    }

    public CenterAlignImageSpan(Bitmap b) {
        super(b);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        //获取顶部
        int topAssets = (fm.descent + y + y + fm.ascent) / 2 - drawable.getBounds().bottom / 2;
        canvas.save();
        //画到画布
        canvas.translate(x, topAssets);
        drawable.draw(canvas);
        canvas.restore();

    }
}
