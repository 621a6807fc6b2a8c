/*
 * Paints a band for each watched second behind the standard SeekBar drawing, spread over the track
 * between the paddings. setProgressData stores the flags and invalidates; onDraw draws the bands
 * first and then lets SeekBar draw over them.
 */
package com.google.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The player's seek bar; with {@link #setProgressData} it marks the seconds already watched on the
 * track.
 */
public class CSeekBar extends SeekBar {

    private final Paint watchedPaint = new Paint();
    private boolean[] watchedSeconds;

    public CSeekBar(Context context) {
        this(context, null);
    }

    public CSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public CSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        watchedPaint.setColor(0xCC8BC34A);
    }

    /** One flag per second of the video: true where it was watched. */
    public void setProgressData(boolean[] watchedSeconds) {
        this.watchedSeconds = watchedSeconds;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (watchedSeconds != null && watchedSeconds.length > 0) {
            int left = getPaddingLeft();
            int width = getWidth() - left - getPaddingRight();
            // A band 4 raw pixels high (not dp), centred on the view's vertical middle where the
            // track lies.
            float top = getHeight() / 2f - 2;
            float bottom = getHeight() / 2f + 2;
            // Uses the width between the paddings: 200 px inside with 50 flags gives 4 px per
            // second, starting at the left padding.
            float slot = (float) width / watchedSeconds.length;
            for (int i = 0; i < watchedSeconds.length; i++) {
                if (watchedSeconds[i]) {
                    canvas.drawRect(left + i * slot, top, left + (i + 1) * slot, bottom, watchedPaint);
                }
            }
        }
        // Runs after the bands, so the SeekBar's own track, progress and thumb are painted over
        // them.
        super.onDraw(canvas);
    }
}
