/*
 * Draws comments over a stretched bitmap loaded from resources. measure enlarges each item to
 * leave room for the picture and stores the font height in mTextHeight. drawBackground then reads
 * that height to place the bitmap. drawStroke is empty, so no text outline is drawn.
 */
package com.jalrorix.wangxiao.danmu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import com.jalrorix.wangxiao.R;

import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * 为弹幕绘制图片背景
 */
public class BackgroundCacheStuffer extends SpannedCacheStuffer {
    private final Paint paint = new Paint();
    private Bitmap bitmap;
    private float mTextHeight;
    private final int pixelSize;
    private RectF rectF;

    public BackgroundCacheStuffer(Context context) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wx_hongbao_danmu_bg);
        pixelSize = context.getResources().getDimensionPixelSize(R.dimen.hongbao_danmu_bonus_padding);
    }

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        super.measure(danmaku, paint, fromWorkerThread);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        mTextHeight = fontMetrics.bottom - fontMetrics.top;
        // Adds the gap between the measured height and the font height once more: a height of 60
        // with a font height of 40 becomes 80.
        danmaku.paintHeight = danmaku.paintHeight + danmaku.paintHeight - mTextHeight;
        danmaku.paintWidth += 400;
    }

    @Override
    public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
        left = left + bitmap.getWidth() / 3;
        // Trace with canvas height 100, font height 40 and padding 10: top is 20 and bottom is 90,
        // so the bitmap spans one padding above the text band and two below it.
        top = (canvas.getHeight() - mTextHeight) / 2 - pixelSize;
        float right = canvas.getWidth();
        float bottom = canvas.getHeight() - top + pixelSize;
        // The rectangle is reused across draws instead of being allocated for each one.
        if (rectF == null) {
            rectF = new RectF(left, top, right, bottom);
        } else {
            rectF.left = left;
            rectF.top = top;
            rectF.right = right;
            rectF.bottom = bottom;
        }
        canvas.drawBitmap(bitmap, null, rectF, paint);
    }

    @Override
    public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {

    }
}
