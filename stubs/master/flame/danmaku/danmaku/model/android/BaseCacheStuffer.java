// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.android.BaseCacheStuffer),
// which no registry serves: measures a comment and draws it (DanmakuView draws it into the
// comment's own cache bitmap when the drawing cache is on).
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public abstract class BaseCacheStuffer {

    /** Told when a comment is about to be drawn for the first time and when it leaves the view. */
    public abstract static class Proxy {
        public abstract void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread);

        public abstract void releaseResource(BaseDanmaku danmaku);
    }

    protected Proxy mProxy;

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    public Proxy getProxy() {
        return mProxy;
    }

    /** Sets danmaku.paintWidth and paintHeight for text drawn with paint. */
    public abstract void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread);

    /**
     * Draws the comment with its top-left corner at (left, top). style and styleValue are the
     * context's danmaku style (DanmakuContext.DANMAKU_STYLE_*).
     */
    public abstract void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top,
                                     TextPaint paint, int style, float styleValue);

    /** Frees what measure kept for the comment. */
    public abstract void releaseResource(BaseDanmaku danmaku);
}
