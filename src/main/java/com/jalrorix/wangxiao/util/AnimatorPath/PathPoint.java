/*
 * Holds one segment end of an AnimatorPath in public fields: the end coordinates, up to two
 * control points, and an operation code that says how the segment reaches this point from the
 * previous one. The static factories are the only way to build one. Each picks the matching
 * private constructor, which chains to the three-argument one to set the code and end point.
 */
package com.jalrorix.wangxiao.util.AnimatorPath;

/**
 * One point of an AnimatorPath: where the segment ends, how it gets there and its control points.
 * PathEvaluator reads the segment type and control points from the end point of each segment.
 */
public class PathPoint {
    public static final int MOVE = 0;
    public static final int LINE = 1;
    public static final int SECOND_CURVE = 2;
    public static final int THIRD_CURVE = 3;

    /**
     * End point of the segment, set for every operation.
     */
    public float mX, mY;
    /**
     * First control point; it stays 0 for MOVE and LINE.
     */
    public float mContorl0X, mContorl0Y;
    /**
     * Second control point; only THIRD_CURVE sets it, and every other operation leaves it at 0.
     */
    public float mContorl1X, mContorl1Y;
    /**
     * 0 move, 1 straight line, 2 quadratic Bezier, 3 cubic Bezier.
     */
    public int mOperation;

    private PathPoint(int operation, float x, float y) {
        mOperation = operation;
        mX = x;
        mY = y;
    }

    private PathPoint(float c0X, float c0Y, float x, float y) {
        this(SECOND_CURVE, x, y);
        mContorl0X = c0X;
        mContorl0Y = c0Y;
    }

    private PathPoint(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        this(THIRD_CURVE, x, y);
        mContorl0X = c0X;
        mContorl0Y = c0Y;
        mContorl1X = c1X;
        mContorl1Y = c1Y;
    }

    public static PathPoint moveTo(float x, float y) {
        return new PathPoint(MOVE, x, y);
    }

    public static PathPoint lineTo(float x, float y) {
        return new PathPoint(LINE, x, y);
    }

    public static PathPoint secondBesselCurveTo(float c0X, float c0Y, float x, float y) {
        return new PathPoint(c0X, c0Y, x, y);
    }

    public static PathPoint thirdBesselCurveTo(float c0X, float c0Y, float c1X, float c1Y, float x, float y) {
        return new PathPoint(c0X, c0Y, c1X, c1Y, x, y);
    }
}
