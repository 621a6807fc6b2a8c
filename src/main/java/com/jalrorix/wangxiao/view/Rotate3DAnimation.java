/*
 * Turns the view about the Y axis with a graphics Camera. Each frame interpolates an angle between
 * the two degree values, has the camera build a perspective matrix for it, and shifts that matrix
 * so the view pivots on its centre. initialize must run before the first frame, because it creates
 * the camera and takes the centre from the view's size.
 */
package com.jalrorix.wangxiao.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One full turn of the view about its vertical centre line, seen in perspective (the red-packet
 * flip before it opens). The no-argument form turns 0 → 360 degrees in 800 ms.
 */
public class Rotate3DAnimation extends Animation {

    private static final long DEFAULT_DURATION = 800;

    private final float fromDegrees;
    private final float toDegrees;
    private float centerX;
    private float centerY;
    private Camera camera;

    public Rotate3DAnimation() {
        this(0f, 360f);
    }

    public Rotate3DAnimation(float fromDegrees, float toDegrees) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        setDuration(DEFAULT_DURATION);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: 0 to 360 at an interpolated time of 0.5 gives 180, with the view seen from
        // behind.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // save and restore stop each frame's rotation from adding to the previous one.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Rotate about the centre instead of the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
