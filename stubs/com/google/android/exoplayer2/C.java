// Stand-in for ExoPlayer 2.5's constants class C (exoplayer-core 2.5.x, which no registry serves).
package com.google.android.exoplayer2;

public final class C {

    private C() {
    }

    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A length that is not known. */
    public static final long LENGTH_UNSET = -1;
}
