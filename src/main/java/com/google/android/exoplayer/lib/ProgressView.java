/*
 * Draws a horizontal strip in three layers: a translucent background, a band for each second
 * flagged as watched, and the played fraction on top. The setters only store state and call
 * invalidate, so every change is shown by the next onDraw.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The thin progress strip shown under the video while the controls are hidden: the played part,
 * and (with {@link #setProgressData}) the seconds already watched marked over the rest.
 */
public class ProgressView extends View {

    private final Paint backgroundPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private final Paint watchedPaint = new Paint();
    /**
     * Starts at 100 and setMax keeps it at least 1, so the division in onDraw never divides by
     * zero.
     */
    private int max = 100;
    private int progress;
    private boolean[] watchedSeconds;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(0x33FFFFFF);
        progressPaint.setColor(0xFF1E9BF0);
        watchedPaint.setColor(0x991E9BF0);
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamps to [0, max] using the max in place at this moment; a later, smaller setMax does
        // not clamp the stored progress again, so call setMax first.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    /** One flag per second of the video: true where it was watched. */
    public void setProgressData(boolean[] watchedSeconds) {
        this.watchedSeconds = watchedSeconds;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        if (watchedSeconds != null && watchedSeconds.length > 0) {
            // Splits the full width evenly over the seconds: 300 px and 60 flags give 5 px each,
            // so second 12 covers 60 to 65 px.
            float slot = (float) width / watchedSeconds.length;
            for (int i = 0; i < watchedSeconds.length; i++) {
                if (watchedSeconds[i]) {
                    canvas.drawRect(i * slot, 0, (i + 1) * slot, height, watchedPaint);
                }
            }
        }
        // Drawn last, so the played part covers the watched marks; 300 px with progress 25 of max
        // 100 fills 0 to 75 px.
        canvas.drawRect(0, 0, (float) width * progress / max, height, progressPaint);
    }
}
