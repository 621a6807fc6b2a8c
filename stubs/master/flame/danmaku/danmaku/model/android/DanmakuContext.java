// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.android.DanmakuContext),
// which no registry serves: the display settings of a DanmakuView (fluent setters) and the
// factory that makes its comments.
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuContext {

    public static final int DANMAKU_STYLE_NONE = 0;
    /** Text outlined in the comment's textShadowColor; the style value is the outline width. */
    public static final int DANMAKU_STYLE_STROKEN = 2;

    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory(this);

    private int danmakuStyle = DANMAKU_STYLE_NONE;
    private float styleValue;
    private boolean duplicateMergingEnabled;
    private float scrollSpeedFactor = 1f;
    private float scaleTextSize = 1f;
    private BaseCacheStuffer cacheStuffer = new SimpleTextCacheStuffer();
    private final Map<Integer, Integer> maximumLines = new HashMap<>();
    private final Map<Integer, Boolean> overlappingPrevented = new HashMap<>();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    /** style is DANMAKU_STYLE_*; for the stroke style values[0] is the outline width. */
    public DanmakuContext setDanmakuStyle(int style, float... values) {
        // The library also has shadow and projection styles. Here SimpleTextCacheStuffer draws
        // every style other than the stroke one as plain text.
        danmakuStyle = style;
        styleValue = values != null && values.length > 0 ? values[0] : 0f;
        return this;
    }

    /** When on, a comment whose text equals one still on screen is not shown again. */
    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMergingEnabled = enabled;
        return this;
    }

    /** Multiplies the time a scrolling comment takes to cross the view (above 1 is slower). */
    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    /** Multiplies every comment's textSize. */
    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setCacheStuffer(BaseCacheStuffer stuffer, BaseCacheStuffer.Proxy proxy) {
        cacheStuffer = stuffer;
        cacheStuffer.setProxy(proxy);
        return this;
    }

    /** Per comment type, the most rows it may use; a null map lifts every limit. */
    public DanmakuContext setMaximumLines(Map<Integer, Integer> pairs) {
        maximumLines.clear();
        if (pairs != null) {
            maximumLines.putAll(pairs);
        }
        return this;
    }

    /** Per comment type, true keeps its comments from overlapping (they wait for room). */
    public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
        overlappingPrevented.clear();
        if (pairs != null) {
            overlappingPrevented.putAll(pairs);
        }
        return this;
    }

    public int getDanmakuStyle() {
        return danmakuStyle;
    }

    public float getStyleValue() {
        return styleValue;
    }

    public boolean isDuplicateMergingEnabled() {
        return duplicateMergingEnabled;
    }

    public float getScrollSpeedFactor() {
        return scrollSpeedFactor;
    }

    public float getScaleTextSize() {
        return scaleTextSize;
    }

    public BaseCacheStuffer getCacheStuffer() {
        return cacheStuffer;
    }

    /** Row limit for the type, or Integer.MAX_VALUE when none was set. */
    public int getMaximumLines(int type) {
        Integer lines = maximumLines.get(type);
        return lines == null || lines <= 0 ? Integer.MAX_VALUE : lines;
    }

    public boolean isOverlappingPrevented(int type) {
        Boolean prevented = overlappingPrevented.get(type);
        return prevented != null && prevented;
    }
}
