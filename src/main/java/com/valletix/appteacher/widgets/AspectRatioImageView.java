/*
 * An ImageView that can set its height from its width by an integer ratio and clip what it draws
 * to a rounded rectangle. The constructor reads the ratios and corner radii from XML attributes,
 * and setters can change them later. onMeasure applies the ratio, onSizeChanged records the view
 * bounds, and onDraw rebuilds a rounded path from those bounds and the shared radii array on every
 * draw. Clipping uses Canvas.clipPath on API 28 and above; on older versions it draws into an
 * offscreen layer and masks it with a DST_IN paint.
 */
package com.valletix.appteacher.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.valletix.appteacher.R;

public class AspectRatioImageView extends AppCompatImageView {

    /**
     * Both ratios must be non-zero for onMeasure to derive the height; 0, the attribute default,
     * leaves measuring to the parent class unchanged.
     */
    private int widthRatio;
    private int heightRatio;

    private Paint strokePaint = new Paint();
    private Path clipPath = new Path();
    private RectF bounds = new RectF();
    /**
     * Corner radii as x,y pairs in Path.addRoundRect order: top-left, top-right, bottom-right,
     * bottom-left. They stay all zero until an attribute or setter fills them.
     */
    private float[] radii = new float[8];
    /**
     * Gates rounded drawing in onDraw; while false the image is drawn with no clip or mask at all.
     */
    private boolean hasRadius;

    /**
     * DST_IN keeps the already drawn image only where the mask path is painted; only the pre-28
     * drawing branch uses it.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.FILL);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
        try {
            widthRatio = array.getInteger(R.styleable.AspectRatioImageView_ar_width_ratio, 0);
            heightRatio = array.getInteger(R.styleable.AspectRatioImageView_ar_height_ratio, 0);
            float radius = array.getDimension(R.styleable.AspectRatioImageView_ar_round_radius, 0);
            float radiusTopLeft = array.getDimension(R.styleable.AspectRatioImageView_ar_left_top_radius, 0);
            float radiusTopRight = array.getDimension(R.styleable.AspectRatioImageView_ar_top_right_radius, 0);
            float radiusBottomRight = array.getDimension(R.styleable.AspectRatioImageView_ar_right_bottom_radius, 0);
            float radiusBottomLeft = array.getDimension(R.styleable.AspectRatioImageView_ar_bottom_left_radius, 0);
            hasRadius = radius > 0 || radiusTopLeft > 0 || radiusTopRight > 0 || radiusBottomRight > 0 || radiusBottomLeft > 0;
            if (hasRadius) {
                // The uniform radius fills all eight slots first, then any positive per-corner
                // value overrides its pair. For a radius of 8 and a top-left of 16, the array
                // becomes 16,16,8,8,8,8,8,8.
                if (radius > 0) {
                    for (int i = 0; i < radii.length; i++) {
                        radii[i] = radius;
                    }
                }
                if (radiusTopLeft > 0) {
                    radii[0] = radii[1] = radiusTopLeft;
                }
                if (radiusTopRight > 0) {
                    radii[2] = radii[3] = radiusTopRight;
                }
                if (radiusBottomRight > 0) {
                    radii[4] = radii[5] = radiusBottomRight;
                }
                if (radiusBottomLeft > 0) {
                    radii[6] = radii[7] = radiusBottomLeft;
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            array.recycle();
        }
    }

    /**
     * Only stored; the new ratio takes effect on the next measure pass.
     */
    public void setHeightRatio(int heightRatio) {
        this.heightRatio = heightRatio;
    }

    public void setWidthRatio(int widthRatio) {
        this.widthRatio = widthRatio;
    }

    /**
     * Overrides every corner, including any XML values, and turns rounding on even when all four
     * values are zero. invalidate then redraws with the new path.
     */
    public void setRadii(float topLeft,float topRight,float bottomRight,float bottomLeft){
        radii[0] = radii[1] = topLeft;
        radii[2] = radii[3] = topRight;
        radii[4] = radii[5] = bottomRight;
        radii[6] = radii[7] = bottomLeft;
        hasRadius = true;
        invalidate();
    }

    public void setRoundRadius(float radius){
        setRadii(radius,radius,radius,radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio != 0 && widthRatio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Uses integer math: a width of 1080 with a 16:9 ratio gives 1080*9/16 = 607, dropping
            // the fraction. The parent's height spec is replaced by an EXACTLY spec of this size,
            // so the height constraint passed in is ignored.
            int height = width * (heightRatio) / (widthRatio);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw builds its path from these bounds, so they must be set before the first rounded
        // draw; the size callback runs during layout, ahead of drawing.
        bounds.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasRadius) {
            // From API 28 the canvas clips to the path directly; save and restore keep the clip
            // from affecting anything drawn after this view.
            if (Build.VERSION.SDK_INT >= 28) {
                canvas.save();
                clipPath.reset();
                clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
                canvas.clipPath(clipPath);
                super.onDraw(canvas);
                canvas.restore();
            } else {
                // Draws the image into an offscreen layer first, then paints the rounded path with
                // DST_IN so only pixels inside it survive. restore composites the masked layer
                // back onto the canvas.
                canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
                super.onDraw(canvas);
                clipPath.reset();
                clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
                strokePaint.setXfermode(xfermode);
                canvas.drawPath(clipPath, strokePaint);
                // Clears the xfermode so the shared paint is not left in masking mode.
                strokePaint.setXfermode(null);
                canvas.restore();
            }
        } else {
            super.onDraw(canvas);
        }
    }
}
