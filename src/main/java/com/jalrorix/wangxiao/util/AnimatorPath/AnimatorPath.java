/*
 * Collects an ordered list of PathPoint records that describe a motion path: moveTo starts it and
 * each later call adds one segment ending at the given point. getPoints hands the list to an
 * animator whose evaluator interpolates between consecutive points.
 */
package com.jalrorix.wangxiao.util.AnimatorPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A path for ObjectAnimator.ofObject(target, name, new PathEvaluator(), path.getPoints().toArray()):
 * a start point followed by line and Bezier segments, in the order they were added.
 */
public class AnimatorPath {
    private final List<PathPoint> points = new ArrayList<>();

    public void moveTo(float x, float y) {
        points.add(PathPoint.moveTo(x, y));
    }

    public void lineTo(float x, float y) {
        points.add(PathPoint.lineTo(x, y));
    }

    /**
     * Quadratic Bezier from the previous point to (x, y) with control point (c0X, c0Y).
     */
    public void secondBesselCurveTo(float c0X, float c0Y, float x, float y) {
        points.add(PathPoint.secondBesselCurveTo(c0X, c0Y, x, y));
    }

    /**
     * Cubic Bezier from the previous point to (x, y) with control points (c0X, c0Y), (c1X, c1Y).
     */
    public void thirdBesselCurveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        points.add(PathPoint.thirdBesselCurveTo(c0X, c0Y, c1X, c1Y, x, y));
    }

    /**
     * Returns the backing list itself, so adding to the path afterwards changes what a caller
     * already holds.
     */
    public Collection<PathPoint> getPoints() {
        return points;
    }
}
