// Stand-in for DanmakuFlameMaster (master.flame.danmaku.ui.widget.DanmakuView), which no registry
// serves: a View that keeps the comments added to it, and while started advances its timer and
// scrolls each comment from the right edge to the left edge, on a row where it does not run into
// the comments already there (DanmakuContext row limits and overlap settings apply). The cache
// stuffer of the DanmakuContext measures and draws each comment, into the comment's own bitmap
// when the drawing cache is on. Only right-to-left scrolling comments exist here.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View {

    /** A comment on screen: where its row is and when it entered. */
    private static final class Shown {
        final BaseDanmaku item;
        final float top;
        final long start;
        Bitmap cache;

        Shown(BaseDanmaku item, float top, long start) {
            this.item = item;
            this.top = top;
            this.start = start;
        }
    }

    private final Object lock = new Object();
    /** Added comments whose time has not come yet or that wait for room, by time. */
    private final List<BaseDanmaku> waiting = new ArrayList<>();
    private final List<Shown> shown = new ArrayList<>();
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final DrawHandler handler = new DrawHandler(new Runnable() {
        @Override
        public void run() {
            onFrame();
        }
    });
    private final IDisplayer displayer = new IDisplayer() {
        @Override
        public float getDensity() {
            return getResources().getDisplayMetrics().density;
        }
    };
    private DanmakuContext config = DanmakuContext.create();
    private boolean prepared;
    private boolean danmakuVisible = true;
    private boolean drawingCacheEnabled;
    private boolean pendingFinish;
    private int forcedRow;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(DrawHandler.Callback callback) {
        handler.setCallback(callback);
    }

    /**
     * Takes the settings, lets the parser read its source, queues what it parsed and then calls
     * Callback.prepared() from the main loop.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        config = context;
        parser.setConfig(context).setDisplayer(displayer).setTimer(handler.getTimer());
        // Parsing runs right here on the calling thread. The library's DanmakuView parses on its
        // drawing thread after prepare() has returned.
        List<BaseDanmaku> parsed = parser.getDanmakus().getCollection();
        synchronized (lock) {
            for (BaseDanmaku item : parsed) {
                item.setTimer(handler.getTimer());
                insertWaiting(item);
            }
            pendingFinish = !waiting.isEmpty();
        }
        prepared = true;
        handler.notifyPrepared();
    }

    /** With the cache on, each comment is drawn once into a bitmap of its measured size. */
    public void enableDanmakuDrawingCache(boolean enable) {
        drawingCacheEnabled = enable;
    }

    /** Starts the timer at 0; ignored before prepare(). */
    public void start() {
        if (!prepared) {
            return;
        }
        handler.start(0);
    }

    /** Draws the comments again after hide(); the timer keeps running either way. */
    public void show() {
        danmakuVisible = true;
        invalidate();
    }

    public void hide() {
        danmakuVisible = false;
        invalidate();
    }

    /** Queues a comment; it enters when the timer reaches its time (a live one enters now). */
    public void addDanmaku(BaseDanmaku item) {
        if (item == null) {
            return;
        }
        item.setTimer(handler.getTimer());
        if (item.isLive) {
            item.setTime(getCurrentTime());
        }
        synchronized (lock) {
            insertWaiting(item);
            pendingFinish = true;
        }
    }

    /** Stops the timer and drops every comment, shown or waiting. */
    public void release() {
        handler.pause();
        synchronized (lock) {
            for (Shown s : shown) {
                release(s);
            }
            shown.clear();
            waiting.clear();
        }
    }

    /** The timer's time in milliseconds since start(). */
    public long getCurrentTime() {
        return handler.getTimer().currMillisecond;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.pause();
        super.onDetachedFromWindow();
    }

    private void insertWaiting(BaseDanmaku item) {
        int i = waiting.size();
        while (i > 0 && waiting.get(i - 1).getTime() > item.getTime()) {
            i--;
        }
        waiting.add(i, item);
    }

    /** One frame: drops finished comments, lets due ones in and redraws. */
    private void onFrame() {
        long now = getCurrentTime();
        DrawHandler.Callback callback = handler.getCallback();
        List<BaseDanmaku> entered = new ArrayList<>();
        boolean finished = false;
        synchronized (lock) {
            for (Iterator<Shown> it = shown.iterator(); it.hasNext(); ) {
                Shown s = it.next();
                if (now - s.start >= s.item.getDuration()) {
                    it.remove();
                    release(s);
                }
            }
            if (getWidth() > 0 && getHeight() > 0) {
                for (Iterator<BaseDanmaku> it = waiting.iterator(); it.hasNext(); ) {
                    BaseDanmaku item = it.next();
                    if (item.getTime() > now) {
                        break;
                    }
                    if (config.isDuplicateMergingEnabled() && isOnScreen(item.text)) {
                        it.remove();
                        continue;
                    }
                    if (!item.isMeasured()) {
                        BaseCacheStuffer.Proxy proxy = config.getCacheStuffer().getProxy();
                        if (proxy != null) {
                            proxy.prepareDrawing(item, false);
                        }
                        config.getCacheStuffer().measure(item, paintFor(item), false);
                    }
                    float top = findTop(item, now);
                    if (top >= 0) {
                        it.remove();
                        item.setTime(now);
                        shown.add(new Shown(item, top, now));
                        entered.add(item);
                    } else if (now - item.getTime() > item.getDuration()) {
                        // It waited a whole crossing time for room; it is dropped.
                        it.remove();
                        config.getCacheStuffer().releaseResource(item);
                    }
                }
            }
            if (pendingFinish && shown.isEmpty() && waiting.isEmpty()) {
                pendingFinish = false;
                finished = true;
            }
        }
        if (callback != null) {
            for (BaseDanmaku item : entered) {
                callback.danmakuShown(item);
            }
            if (finished) {
                callback.drawingFinished();
            }
        }
        invalidate();
    }

    private boolean isOnScreen(CharSequence text) {
        for (Shown s : shown) {
            if (TextUtils.equals(s.item.text, text)) {
                return true;
            }
        }
        return false;
    }

    /** The top of a free row for the item, or -1 when it has to wait. */
    private float findTop(BaseDanmaku item, long now) {
        float height = Math.max(item.paintHeight, 1f);
        int maxLines = config.getMaximumLines(item.getType());
        float limit = getHeight();
        if (maxLines != Integer.MAX_VALUE) {
            limit = Math.min(limit, maxLines * height);
        }
        List<Float> candidates = new ArrayList<>();
        candidates.add(0f);
        for (Shown s : shown) {
            candidates.add(s.top + s.item.paintHeight);
        }
        Collections.sort(candidates);
        for (float top : candidates) {
            if (top + height > limit) {
                break;
            }
            if (fits(item, top, height, now)) {
                return top;
            }
        }
        if (config.isOverlappingPrevented(item.getType()) && item.priority <= 0) {
            return -1;
        }
        // Overlap is allowed (or the comment has priority): rows are taken in turn.
        int rows = Math.max(1, (int) (limit / height));
        return (forcedRow++ % rows) * height;
    }

    /** True when the item can enter at top without touching a comment on that band. */
    private boolean fits(BaseDanmaku item, float top, float height, long now) {
        float width = getWidth();
        float speed = (width + item.paintWidth) / Math.max(1, item.getDuration());
        for (Shown s : shown) {
            float otherTop = s.top;
            float otherBottom = s.top + s.item.paintHeight;
            if (otherBottom <= top || otherTop >= top + height) {
                continue;
            }
            float otherSpeed = (width + s.item.paintWidth) / Math.max(1, s.item.getDuration());
            float otherRight = width - (now - s.start) * otherSpeed + s.item.paintWidth;
            if (otherRight > width) {
                return false;
            }
            // The new one must not catch up with the other before the other has left.
            float timeToLeave = otherRight / otherSpeed;
            if (width - speed * timeToLeave < 0) {
                return false;
            }
        }
        return true;
    }

    private TextPaint paintFor(BaseDanmaku item) {
        float size = item.textSize > 0 ? item.textSize : 25f * displayer.getDensity();
        paint.setTextSize(size * config.getScaleTextSize());
        paint.setColor(item.textColor);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private void release(Shown s) {
        if (s.cache != null) {
            s.cache.recycle();
            s.cache = null;
        }
        config.getCacheStuffer().releaseResource(s.item);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!danmakuVisible) {
            return;
        }
        long now = getCurrentTime();
        float width = getWidth();
        BaseCacheStuffer stuffer = config.getCacheStuffer();
        int style = config.getDanmakuStyle();
        float styleValue = config.getStyleValue();
        synchronized (lock) {
            for (Shown s : shown) {
                BaseDanmaku item = s.item;
                float speed = (width + item.paintWidth) / Math.max(1, item.getDuration());
                float left = width - (now - s.start) * speed;
                if (drawingCacheEnabled) {
                    if (s.cache == null) {
                        int w = Math.max(1, (int) Math.ceil(item.paintWidth));
                        int h = Math.max(1, (int) Math.ceil(item.paintHeight));
                        s.cache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        stuffer.drawDanmaku(item, new Canvas(s.cache), 0, 0, paintFor(item), style, styleValue);
                    }
                    canvas.drawBitmap(s.cache, left, s.top, null);
                } else {
                    stuffer.drawDanmaku(item, canvas, left, s.top, paintFor(item), style, styleValue);
                }
            }
        }
    }
}
