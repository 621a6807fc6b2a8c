// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.DanmakuTimer), which no
// registry serves: the play clock of a DanmakuView, in milliseconds since start().
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {

    public long currMillisecond;

    /** Moves the clock to curr and returns how far it moved. */
    public long update(long curr) {
        long interval = curr - currMillisecond;
        currMillisecond = curr;
        return interval;
    }
}
