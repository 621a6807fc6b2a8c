// Stand-in for Instacapture (com.tarek360.instacapture.Instacapture), which no registry serves:
// takes a screenshot of an activity by drawing its decor view into a Bitmap, with the given views
// hidden while it draws.
package com.tarek360.instacapture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tarek360.instacapture.listener.SimpleScreenCapturingListener;

public final class Instacapture {

    private Instacapture() {
        throw new AssertionError("static helper");
    }

    /**
     * Captures the activity's window; ignoredViews are left out (made INVISIBLE for the drawing
     * and then restored). Must be called on the main thread; the listener is called before this
     * returns.
     */
    public static void capture(Activity activity, SimpleScreenCapturingListener listener, View... ignoredViews) {
        listener.onCaptureStarted();
        Bitmap bitmap;
        try {
            bitmap = draw(activity, ignoredViews);
        } catch (RuntimeException | OutOfMemoryError e) {
            listener.onCaptureFailed(e);
            return;
        }
        listener.onCaptureComplete(bitmap);
    }

    private static Bitmap draw(Activity activity, View[] ignoredViews) {
        if (activity == null || activity.isFinishing() || activity.getWindow() == null) {
            throw new IllegalStateException("the activity has no window to capture");
        }
        // Only this activity's decor view is drawn, so dialogs and other windows shown over the
        // activity are missing from the bitmap. The library's capture draws those windows too.
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            throw new IllegalStateException("the window has not been laid out yet");
        }
        int count = ignoredViews == null ? 0 : ignoredViews.length;
        int[] visibility = new int[count];
        for (int i = 0; i < count; i++) {
            if (ignoredViews[i] != null) {
                visibility[i] = ignoredViews[i].getVisibility();
                ignoredViews[i].setVisibility(View.INVISIBLE);
            }
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            return bitmap;
        } finally {
            for (int i = 0; i < count; i++) {
                if (ignoredViews[i] != null) {
                    ignoredViews[i].setVisibility(visibility[i]);
                }
            }
        }
    }
}
