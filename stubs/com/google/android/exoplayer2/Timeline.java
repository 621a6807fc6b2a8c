// Stand-in for ExoPlayer 2.5's Timeline (exoplayer-core 2.5.x, which no registry serves), reduced to
// the single window of one prepared source: its duration and whether it is still growing (live).
package com.google.android.exoplayer2;

public final class Timeline {

    private final long durationMs;
    private final boolean isDynamic;

    /**
     * ExoPlayer's Timeline is abstract and gives durations through getWindow's Window objects.
     */
    public Timeline(long durationMs, boolean isDynamic) {
        this.durationMs = durationMs;
        this.isDynamic = isDynamic;
    }

    public int getWindowCount() {
        return 1;
    }

    /** The window's duration in ms, C.TIME_UNSET when not known. */
    public long getWindowDurationMs() {
        return durationMs;
    }

    public boolean isDynamic() {
        return isDynamic;
    }
}
