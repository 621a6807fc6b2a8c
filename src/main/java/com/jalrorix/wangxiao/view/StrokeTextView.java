/*
 * Draws the text twice per frame through TextView's own onDraw, changing the shared TextPaint and
 * the text colour between the passes. The drawingStroke flag is set around the colour swaps and
 * makes requestLayout and invalidate do nothing, so those temporary changes inside onDraw schedule
 * no further layout or frame. The setters store the outline width and colour and then invalidate.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * A TextView whose text gets an outline: each draw first paints the text as a stroke in the
 * outline colour, then paints it again filled in the normal text colour on top.
 */
public class StrokeTextView extends AppCompatTextView {

    /**
     * Outline colour used until setStrokeColor is called.
     */
    private int strokeColor = 0xFF333333;
    private float strokeWidth;
    private boolean drawingStroke;

    public StrokeTextView(Context context) {
        super(context);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Default outline of 2 dp, for example 6 px at a density of 3.
        strokeWidth = 2 * getResources().getDisplayMetrics().density;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    /**
     * @param widthPx outline width in pixels; 0 draws no outline
     */
    public void setStrokeWidth(float widthPx) {
        strokeWidth = widthPx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // Captured before the stroke pass so the original colours, including state-dependent ones,
        // can be put back for the fill pass.
        ColorStateList textColors = getTextColors();
        // Stroke pass: setTextColor would request a new layout, so only the paint is changed and
        // the text colour is put back right after.
        drawingStroke = true;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        setTextColorSilently(ColorStateList.valueOf(strokeColor));
        super.onDraw(canvas);
        // Fill pass in the normal colour.
        paint.setStyle(Paint.Style.FILL);
        // Undoes the width the stroke pass set on the shared paint.
        paint.setStrokeWidth(0);
        setTextColorSilently(textColors);
        drawingStroke = false;
        super.onDraw(canvas);
    }

    private void setTextColorSilently(ColorStateList colors) {
        // TextView.onDraw takes the paint colour from the current text colour, so the colour must
        // be swapped through setTextColor; requestLayout/invalidate are suppressed meanwhile.
        super.setTextColor(colors);
    }

    @Override
    public void requestLayout() {
        // While drawingStroke is true, the layout requests from the colour swaps are dropped;
        // outside onDraw every request goes through.
        if (!drawingStroke) {
            super.requestLayout();
        }
    }

    @Override
    public void invalidate() {
        if (!drawingStroke) {
            super.invalidate();
        }
    }
}
