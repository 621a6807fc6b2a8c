// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.parser.DanmakuFactory), which no
// registry serves: makes comments whose crossing time follows the context's scroll speed factor.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public class DanmakuFactory {

    /** Time a scrolling comment takes to cross the view at scroll speed factor 1. */
    public static final long REAL_DANMAKU_DURATION = 3800;

    private final DanmakuContext owner;

    public DanmakuFactory(DanmakuContext owner) {
        this.owner = owner;
    }

    /** A comment configured by the context that owns this factory. */
    public BaseDanmaku createDanmaku(int type) {
        return createDanmaku(type, owner);
    }

    /**
     * A comment of the type, or null for a type this stand-in does not draw (only
     * BaseDanmaku.TYPE_SCROLL_RL is drawn).
     */
    public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
        // The library also makes fixed top, fixed bottom, left-to-right and special comments for
        // their types. This stub returns null for all of them.
        if (type != BaseDanmaku.TYPE_SCROLL_RL) {
            return null;
        }
        float factor = context != null ? context.getScrollSpeedFactor() : 1f;
        return new BaseDanmaku(type, (long) (REAL_DANMAKU_DURATION * factor));
    }
}
