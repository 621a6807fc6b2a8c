// Stand-in for the app's modified confetti library (not in the published confetti 1.1.2, which is
// on the class path): a BitmapConfetto that a ClickableConfettiManager can hit-test, which knows
// where it is now and which can be hidden (then the manager drops it on its next frame).
package com.github.jinatonic.confetti.confetto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class ClickableConfetto extends BitmapConfetto {

    /** 1x1 canvas that draw() is sent to when only the current position is wanted. */
    private static Canvas probeCanvas;

    private final int type;
    private boolean hidden;
    private boolean locating;
    private boolean located;
    private float currentX;
    private float currentY;

    public ClickableConfetto(Bitmap bitmap, int type) {
        super(bitmap);
        this.type = type;
    }

    /** The kind the generator gave it. */
    public int getType() {
        return type;
    }

    /** Left edge now, in the coordinates of the manager's parent view. */
    public float getCurrentX() {
        locate();
        return currentX;
    }

    /** Top edge now, in the coordinates of the manager's parent view. */
    public float getCurrentY() {
        locate();
        return currentY;
    }

    /** Stops drawing it and ends it: the manager removes it on its next frame. */
    public void hide() {
        hidden = true;
    }

    /** True when it is on screen and (x, y) falls within padding pixels of its bounds. */
    public boolean contains(float x, float y, float padding) {
        locate();
        return located && !hidden
                && x >= currentX - padding && x <= currentX + getWidth() + padding
                && y >= currentY - padding && y <= currentY + getHeight() + padding;
    }

    /**
     * The base class keeps its position private and hands it only to drawInternal, so a draw to
     * a throwaway canvas, which draws nothing while locating, reads it.
     */
    private void locate() {
        if (probeCanvas == null) {
            probeCanvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
        }
        located = false;
        locating = true;
        try {
            draw(probeCanvas);
        } finally {
            locating = false;
        }
    }

    @Override
    protected void drawInternal(Canvas canvas, Matrix matrix, Paint paint, float x, float y,
                                float rotation, float percentageAnimated) {
        currentX = x;
        currentY = y;
        located = true;
        if (!locating && !hidden) {
            super.drawInternal(canvas, matrix, paint, x, y, rotation, percentageAnimated);
        }
    }

    @Override
    public boolean applyUpdate(long passedTime) {
        return !hidden && super.applyUpdate(passedTime);
    }

    /** Called when the manager reuses it: it shows again. */
    @Override
    public void reset() {
        super.reset();
        hidden = false;
        located = false;
    }
}
