/*
 * Adds screen helpers on top of the shared functions: setTintManagerStatus switches between a
 * tinted status bar above the content and a transparent one over it, choosing window flags before
 * Lollipop and system UI flags with a bar colour from Lollipop on. showProgress and hideProgress
 * are short forms of the progress dialog methods inherited from AbsFunctionActivity, and
 * showTipsDialog is the one-button form of showDialog.
 */
package com.jalrorix.commonlib.activity;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Base of the common layer's own screens (the photo viewer): the shared screen functions plus a
 * status bar switch, a progress dialog by name and a one-button tips dialog.
 */
public abstract class BaseActivity extends AbsFunctionActivity {

    /** The colour of the tinted status bar. */
    protected static final int STATUS_BAR_TINT = 0xFF00B9FF;

    /**
     * true: the status bar keeps its own tinted colour above the content; false: the content
     * draws behind a transparent status bar (full-screen pictures and video).
     */
    public void setTintManagerStatus(boolean tint) {
        // Before Lollipop the bar colour cannot be set, so only the translucent-status flag is
        // switched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (tint) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            return;
        }
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (tint) {
            // Clearing both layout flags places the content below the status bar again, under the
            // tint colour.
            decor.setSystemUiVisibility(flags & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
            getWindow().setStatusBarColor(STATUS_BAR_TINT);
        } else {
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets the content lie under the status bar, and
            // the transparent colour lets it show through.
            decor.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /** Shows the progress dialog with msg (the back key closes it). */
    public void showProgress(String msg) {
        showCancelableProgress(msg, null);
    }

    public void hideProgress() {
        dismissLoadingDialog();
    }

    /** A message with one button that only closes it. */
    public void showTipsDialog(String title, String msg) {
        // A null listener gives a button that only closes the dialog; no dismiss listener is set.
        showDialog(title, msg, "知道了", null);
    }
}
