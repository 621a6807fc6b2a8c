// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.BaseDanmaku), which no
// registry serves: one comment with its text style, start time and the size its cache stuffer
// measured. DanmakuView lays it out and scrolls it.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {

    /** Scrolls from the right edge to the left edge. */
    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    public int textColor;
    /** Colour of the outline drawn in the stroke style; 0 draws none. */
    public int textShadowColor;
    /** Colour of a line under the text; 0 draws none. */
    public int underlineColor;
    public float textSize = -1;
    /** Above 0 the comment is shown even where it has to overlap others. */
    public byte priority;
    /** A live comment starts at the view's current time when it is added. */
    public boolean isLive;
    public int index;
    public float paintWidth = -1;
    public float paintHeight = -1;

    private final int type;
    private final long duration;
    private long time;
    private DanmakuTimer timer;

    public BaseDanmaku(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    /** How long the comment takes to cross the view, in milliseconds. */
    public long getDuration() {
        return duration;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public DanmakuTimer getTimer() {
        return timer;
    }

    public void setTimer(DanmakuTimer timer) {
        this.timer = timer;
    }

    public boolean isMeasured() {
        // In the library, a comment also counts as unmeasured again after settings that change its
        // size are altered. Here paintWidth and paintHeight stay as they are once set.
        return paintWidth >= 0 && paintHeight >= 0;
    }
}
