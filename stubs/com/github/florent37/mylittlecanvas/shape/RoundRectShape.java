// Stand-in for MyLittleCanvas (com.github.florent37.mylittlecanvas.shape.RoundRectShape), which
// no registry serves: a filled rounded rectangle placed by fluent setters and drawn from a View's
// onDraw. Moving an edge keeps the size: setLeft keeps the width, alignBottom keeps the height;
// setWidth / setHeight keep the left / top edge.
package com.github.florent37.mylittlecanvas.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class RoundRectShape {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float cornerRadius;

    public RoundRectShape() {
        paint.setStyle(Paint.Style.FILL);
    }

    /** Radius of the corners, in pixels (the library spells it "Corder"). */
    public RoundRectShape setCorderRadius(float radius) {
        cornerRadius = radius;
        return this;
    }

    public RoundRectShape setColor(int color) {
        paint.setColor(color);
        return this;
    }

    public RoundRectShape setLeft(float left) {
        rect.offsetTo(left, rect.top);
        return this;
    }

    public RoundRectShape setWidth(float width) {
        rect.right = rect.left + width;
        return this;
    }

    public RoundRectShape setHeight(float height) {
        rect.bottom = rect.top + height;
        return this;
    }

    /** Moves the shape so that its bottom edge is at y. */
    public RoundRectShape alignBottom(float y) {
        rect.offsetTo(rect.left, y - rect.height());
        return this;
    }

    public void onDraw(Canvas canvas) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }
}
