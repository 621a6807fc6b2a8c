// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer),
// which no registry serves: draws Spanned comment text (image spans, colour spans) through a
// StaticLayout; plain text goes the SimpleTextCacheStuffer way.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Map;
import java.util.WeakHashMap;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class SpannedCacheStuffer extends SimpleTextCacheStuffer {

    private final Map<BaseDanmaku, StaticLayout> layouts = new WeakHashMap<>();

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        if (!(danmaku.text instanceof Spanned)) {
            layouts.remove(danmaku);
            super.measure(danmaku, paint, fromWorkerThread);
            return;
        }
        int width = (int) Math.ceil(Layout.getDesiredWidth(danmaku.text, paint));
        StaticLayout layout = new StaticLayout(danmaku.text, new TextPaint(paint), Math.max(width, 1),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        layouts.put(danmaku, layout);
        danmaku.paintWidth = width;
        danmaku.paintHeight = layout.getHeight();
    }

    @Override
    protected float contentHeight(BaseDanmaku danmaku, TextPaint paint) {
        StaticLayout layout = layouts.get(danmaku);
        return layout != null ? layout.getHeight() : super.contentHeight(danmaku, paint);
    }

    @Override
    protected void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
        StaticLayout layout = layouts.get(danmaku);
        if (layout == null) {
            super.drawStroke(danmaku, lineText, canvas, left, top, paint);
            return;
        }
        // The outline follows the laid-out text, drawn with the stroke paint.
        StaticLayout outline = new StaticLayout(danmaku.text, new TextPaint(paint), layout.getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        canvas.save();
        canvas.translate(left, top + paint.ascent());
        outline.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void drawText(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        StaticLayout layout = layouts.get(danmaku);
        if (layout == null) {
            super.drawText(danmaku, canvas, left, top, paint);
            return;
        }
        layout.getPaint().setColor(paint.getColor());
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        layouts.remove(danmaku);
        super.releaseResource(danmaku);
    }
}
