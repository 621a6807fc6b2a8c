/*
 * Draws a gradient light strip that travels around the four edges of a rectangle, driven by calls
 * to draw once per frame. A strip bitmap spanning width plus height, with the field height as its
 * thickness, is built lazily while dirty and then reused. Each frame advances distance by speed.
 * After lineCount passes the strip stops and fades, and reset restarts it.
 */
package com.valletix.wangxiao_base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class GradientMarquee {
    private Settings2 settings;

    private float height = 10;
    private float lineLength = 100;
    private int   radius = 0;
    private int   alpha = 0xff;

    private boolean running;
    private boolean dirty  = true;
    private int     cycleCount;

    //用于记录前进的偏移间距，每次加上speed
    private int     distance;

    //缓存的渐变条图片，每次绘制都从它画
    private Bitmap bitmap;

    //负责呈现bitmap
    private Paint    bitmapPaint    = new Paint();
    private Paint    gradientPaint;
    private RectF    rect;

    public GradientMarquee(Settings2 settings) {
        bitmapPaint.setAntiAlias(true);

        gradientPaint = new Paint();
        gradientPaint.setAntiAlias(true);

        rect = new RectF();

        this.settings = settings;
    }

    /**
     * 触发光效开始播放循环动画
     *
     */
    public void reset() {
        dirty = true;
        cycleCount = 0;
        distance = 0;
        alpha = 0xff;
        running = true;
    }

    /**
     * 设定流光长度
     *
     * @param length
     */
    public void setLineLength(float length) {
        // Non-positive lengths are ignored, and only an actual change calls reset, so the next
        // draw rebuilds the bitmap.
        if (length <= 0) {
            return;
        }

        if (lineLength != length) {
            lineLength = length;
            reset();
        }
    }

    public void setHeight(float h) {
        if (h <= 0) {
            return;
        }

        if (height != h) {
            height = h;
            reset();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void draw(Canvas canvas, float left, float top, float width, float height) {
        // One pass along the edges covers width plus height; a 100 by 50 area gives 150, which
        // distance must reach to finish a cycle.
        float scopeSize = width + height;

        if (cycleCount >= settings.lineCount) {
            // Alpha falls from 255 in steps of 5 and reaches 0 after 51 frames; distance no longer
            // advances meanwhile, so the strip fades in place.
            if (alpha == 0) {
                // 播放结束
                running = false;
                return;
            } else {
                alpha = alpha - 5;
            }
        } else {
            distance += settings.speed;
        }

        if (distance >= scopeSize) {
            cycleCount ++;
            distance = 0;
        }

        buildBitmap(width, height);

        float offset = settings.reversed ? distance : -distance;
        // With a scope of 150, reversed, distance 30 and offset 400, this gives 30 plus 400 % 150
        // = 130; a value past ±scope is pulled back by one scope.
        offset += settings.offset % scopeSize;

        if (offset < -scopeSize) {
            offset += scopeSize;
        } else if (offset > scopeSize) {
            offset -= scopeSize;
        }

        // The transforms below accumulate, each rotation turning the frame a quarter turn for the
        // next edge, and the single restore undoes them all.
        canvas.save();
        canvas.clipRect(left, top, left + width, top + height);
        canvas.translate(left, top);

        bitmapPaint.setAlpha(alpha);
        //沿四条边依次绘制
        drawSegment(canvas, offset, scopeSize);

        canvas.rotate(90, width, 0);
        drawSegment(canvas, offset, scopeSize);

        canvas.translate(scopeSize, 0);
        canvas.rotate(90, 0, 0);
        drawSegment(canvas, offset, scopeSize);

        canvas.rotate(90, width, 0);
        drawSegment(canvas, offset, scopeSize);
        canvas.restore();

        running = true;
    }

    private void buildBitmap(float width, float height) {
        if (!dirty) {
            return;
        }
        dirty = false;

        // A strip longer than one pass would put its gradient stop past the final stop at 1.
        if (lineLength > (width + height)) {
            throw new IllegalStateException(
                    "line length " + lineLength + " should < " + width + " + " + height);
        }

        // Length 100 over a 150 pass gives 0.667, blending start to end color over two thirds,
        // then to transparent white.
        float point     = lineLength * 1f / (width + height);
        float pointLast = 1f;

        Shader tile = new LinearGradient(0, 0, width + height, 0,
                new int[] { settings.startColor, settings.endColor, 0x00ffffff },
                new float[] { 0, point, pointLast }, Shader.TileMode.REPEAT);
        gradientPaint.setShader(tile);

        //图层内存消耗(像素数*像素大小)：ARGB_8888（32位）   ARGB_4444（16位）
        //                          RGB_565（16位）       Alpha8
        bitmap = Bitmap.createBitmap((int) (width + height), (int) this.height, Bitmap.Config.ARGB_4444);
        final Canvas cache = new Canvas(bitmap);
        if (settings.reversed) {
            // When reversed, the cached strip is turned half a turn, which mirrors its gradient,
            // matching draw's positive offset direction.
            cache.rotate(180, (width + height) / 2, this.height / 2);
        }
        rect.set(0, 0, width + height, this.height);

        if (radius == 0) {
            cache.drawRect(rect, gradientPaint);
        } else {
            cache.drawRoundRect(rect, radius, radius, gradientPaint);
        }
    }

    private void drawSegment(Canvas canvas, float offset, float scopeSize) {
        canvas.save();
        canvas.translate(offset, 0);
        // Two copies one scope apart fill the clip either way: a negative offset adds a copy on
        // the right, a positive one on the left.
        if (offset < 0) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            canvas.drawBitmap(bitmap, scopeSize, 0, bitmapPaint);
        } else {
            canvas.drawBitmap(bitmap, -scopeSize, 0, bitmapPaint);
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        canvas.restore();
    }

    public static class Settings2 {
        /** default is <code>true</code>*/
        private boolean reversed = true;
        /** default is <code>0</code>*/
        private int     offset   = 0;
        /** default is <code>3</code>*/
        private int     speed    = 3;
        /** default is <code>0xFF8BFAF8</code> */
        private int     startColor       = 0xFF8BFAF8;
        /** default is <code>0x008BFAF8</code> */
        private int     endColor         = 0x008BFAF8;

        /** default is <code>3</code> */
        private int     lineCount = 3;
    }

}
