/*
 * Interpolates a point along one path segment for a property animation, starting from the previous
 * point and shaped by the end point's operation code and control points. Each call builds a new
 * point through PathPoint.moveTo, so frames share no state.
 */
package com.jalrorix.wangxiao.util.AnimatorPath;

import android.animation.TypeEvaluator;

public class PathEvaluator implements TypeEvaluator<PathPoint> {

    @Override
    public PathPoint evaluate(float t, PathPoint startValue, PathPoint endValue) {
        float x, y;

        // The end point holds the segment type and its control points; any code other than 1, 2 or
        // 3 returns the end point for every t.
        if (endValue.mOperation == 3){
            // 三阶贝塞尔曲线
            float oneMinusT = 1 - t;
            x = oneMinusT * oneMinusT * oneMinusT * startValue.mX
                    + 3 * oneMinusT * oneMinusT * t * endValue.mContorl0X
                    + 3 * oneMinusT * t * t * endValue.mContorl1X
                    + t * t * t * endValue.mX;
            y = oneMinusT * oneMinusT * oneMinusT * startValue.mY
                    + 3 * oneMinusT * oneMinusT * t * endValue.mContorl0Y
                    + 3 * oneMinusT * t * t * endValue.mContorl1Y
                    + t * t * t * endValue.mY;

        } else if (endValue.mOperation == 2){
            // 二阶贝塞尔曲线
            float oneMinusT = 1 - t;
            // The quadratic weights sum to one; at t = 0.5 they are 0.25, 0.5 and 0.25, so start
            // (0,0), control (10,0) and end (10,10) give (7.5, 2.5).
            x = oneMinusT * oneMinusT * startValue.mX
                    + 2 * oneMinusT * t * endValue.mContorl0X
                    + t * t * endValue.mX;
            y = oneMinusT * oneMinusT * startValue.mY
                    + 2 * oneMinusT * t * endValue.mContorl0Y
                    + t * t * endValue.mY;
        } else if (endValue.mOperation == 1){
            // 直线
            x = startValue.mX + t * (endValue.mX - startValue.mX);
            y = startValue.mY + t * (endValue.mY - startValue.mY);
        } else {
            x = endValue.mX;
            y = endValue.mY;
        }
        return PathPoint.moveTo(x, y);
    }
}
