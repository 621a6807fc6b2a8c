// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.IDisplayer), which no
// registry serves: what a parser learns about the screen it parses for.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {

    /** The display density (DisplayMetrics.density) of the DanmakuView. */
    float getDensity();
}
