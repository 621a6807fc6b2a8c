// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.util.DanmakuUtils), which no
// registry serves.
package master.flame.danmaku.danmaku.util;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuUtils {

    /** Sets the text the comment shows (a Spanned text keeps its spans). */
    public static void fillText(BaseDanmaku danmaku, CharSequence text) {
        // The library also splits the text at its line-break marker into separate lines. This stub
        // only sets text.
        danmaku.text = text;
    }
}
