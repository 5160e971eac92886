package com.pelvovel.cameraplus.sdk.moveableprop;

import android.graphics.PointF;

public class MathUtils {

    /**
     * True when the point lies inside the triangle or on its edge, whichever way round the corners
     * are given.
     */
    public static boolean pointInTriangle(PointF point, PointF a, PointF b, PointF c) {
        float d1 = cross(point, a, b);
        float d2 = cross(point, b, c);
        float d3 = cross(point, c, a);
        boolean hasNegative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPositive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNegative && hasPositive);
    }

    // Which side of the line from a to b the point is on: the sign of the cross product.
    private static float cross(PointF point, PointF a, PointF b) {
        return (point.x - b.x) * (a.y - b.y) - (a.x - b.x) * (point.y - b.y);
    }
}
