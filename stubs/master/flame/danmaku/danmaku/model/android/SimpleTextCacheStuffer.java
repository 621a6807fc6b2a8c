// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.android.SimpleTextCacheStuffer),
// which no registry serves: draws a comment as one line of plain text, with an optional outline
// (stroke style) and underline.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class SimpleTextCacheStuffer extends BaseCacheStuffer {

    /** Height of the underline in pixels. */
    private static final float UNDERLINE_HEIGHT = 4f;

    private final Paint underlinePaint = new Paint();
    private final TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        // The library measures each line of a multi-line comment and stacks the lines. This stub
        // measures the whole text as one line.
        String text = danmaku.text == null ? "" : danmaku.text.toString();
        danmaku.paintWidth = paint.measureText(text);
        danmaku.paintHeight = textHeight(paint);
    }

    /** Height of the text block, used to centre it vertically inside paintHeight. */
    protected float contentHeight(BaseDanmaku danmaku, TextPaint paint) {
        return textHeight(paint);
    }

    @Override
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top,
                            TextPaint paint, int style, float styleValue) {
        drawBackground(danmaku, canvas, left, top);
        // Subclasses may make paintHeight taller than the text (room for a background); the text
        // stays in the middle of it.
        float textTop = top + Math.max(0f, (danmaku.paintHeight - contentHeight(danmaku, paint)) / 2f);
        if (style == DanmakuContext.DANMAKU_STYLE_STROKEN && danmaku.textShadowColor != 0) {
            strokePaint.set(paint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(styleValue);
            strokePaint.setColor(danmaku.textShadowColor);
            String line = danmaku.text == null ? "" : danmaku.text.toString();
            drawStroke(danmaku, line, canvas, left, textTop - paint.ascent(), strokePaint);
        }
        drawText(danmaku, canvas, left, textTop, paint);
    }

    /**
     * Draws the underline when the comment has an underlineColor; subclasses draw an image or a
     * box behind the text.
     */
    protected void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
        if (danmaku.underlineColor != 0) {
            underlinePaint.setColor(danmaku.underlineColor);
            float bottom = top + danmaku.paintHeight;
            canvas.drawRect(left, bottom - UNDERLINE_HEIGHT, left + danmaku.paintWidth, bottom, underlinePaint);
        }
    }

    /** Draws the outline of lineText with its baseline at top. */
    protected void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
        canvas.drawText(lineText, left, top, paint);
    }

    /** Draws the text with its top edge at top. */
    protected void drawText(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        String text = danmaku.text == null ? "" : danmaku.text.toString();
        canvas.drawText(text, left, top - paint.ascent(), paint);
    }

    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        // Plain text keeps nothing per comment; only the proxy may hold resources for it.
        if (mProxy != null) {
            mProxy.releaseResource(danmaku);
        }
    }

    private static float textHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }
}
