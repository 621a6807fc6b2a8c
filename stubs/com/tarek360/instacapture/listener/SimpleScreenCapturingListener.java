// Stand-in for Instacapture (com.tarek360.instacapture.listener.SimpleScreenCapturingListener),
// which no registry serves: the callbacks of one Instacapture.capture call, on the main thread.
package com.tarek360.instacapture.listener;

import android.graphics.Bitmap;

public abstract class SimpleScreenCapturingListener {

    public abstract void onCaptureStarted();

    public abstract void onCaptureFailed(Throwable e);

    /** The screenshot; the receiver owns the bitmap. */
    public abstract void onCaptureComplete(Bitmap bitmap);
}
