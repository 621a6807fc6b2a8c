// Stand-in for ExoPlayer 2.5's Util (exoplayer-core 2.5.x, which no registry serves).
package com.google.android.exoplayer2.util;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public final class Util {

    private Util() {
    }

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /** True for a URI with no scheme or the file scheme. */
    public static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return TextUtils.isEmpty(scheme) || "file".equals(scheme);
    }
}
