/*
 * Clips an ImageView to a circle. The normal image is drawn into an offscreen layer, then the area
 * outside the circle is erased from that layer. The circle path is rebuilt on every draw from the
 * current size and padding, so padding changes take effect at once. The paint, path and bounds are
 * kept as fields so that drawing allocates nothing.
 */
package com.jalrorix.commonlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that shows its image inside the largest circle centred in the view; the corners
 * outside the circle are cleared (anti-aliased). Without a scaleType in XML it crops to fill.
 */
public class CircleImageView extends AppCompatImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outsidePath = new Path();
    private final RectF bounds = new RectF();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    private void updatePath(int w, int h) {
        outsidePath.reset();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        // The circle fits the smaller side of the padded area. Example: a 200×120 view with 10 px
        // padding leaves 180×100, so the radius is 50. Padding larger than the view gives a
        // negative span, which is clamped to radius 0.
        float radius = Math.max(0f, Math.min(right - left, bottom - top) / 2f);
        outsidePath.addCircle((left + right) / 2f, (top + bottom) / 2f, radius, Path.Direction.CW);
        outsidePath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no image or no size there is nothing to clip, and no empty layer is created.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        updatePath(getWidth(), getHeight());
        bounds.set(0, 0, getWidth(), getHeight());
        // The mask must erase only the image's pixels, not whatever lies under the view, so the
        // image is drawn into its own layer first. The two-argument saveLayer exists only from
        // Lollipop, so older versions use the overload with flags.
        int save = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? canvas.saveLayer(bounds, null)
                : canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // The inverse circle covers everything outside the circle; DST_OUT clears it.
        canvas.drawPath(outsidePath, maskPaint);
        canvas.restoreToCount(save);
    }
}
