package com.melletra.mobile.android_sdk.core.auth;

import com.melletra.mobile.android_sdk.core.FPoint;

/**
 * Geometry helpers on the pattern centres of a code: bottom-left, top-left, top-right finder
 * patterns and the alignment pattern, in that order.
 */
public class Common {

    /**
     * Outer corners of the code, each pushed out from its pattern centre along the code's
     * diagonal: the finder centres by squareSizePx on both axes (the 3.5 modules to a finder's
     * outer edge), the alignment centre by 13/7 of that (6.5 modules to the bottom-right corner).
     * The order follows the input: bottom-left, top-left, top-right, bottom-right.
     */
    public static FPoint[] getDiagonalOuterCorners(FPoint[] corners, int squareSizePx) {
        float diagonal = (float) (squareSizePx * Math.sqrt(2));
        return new FPoint[]{
                pushAway(corners[0], corners[2], diagonal),
                pushAway(corners[1], corners[3], diagonal),
                pushAway(corners[2], corners[0], diagonal),
                pushAway(corners[3], corners[1], diagonal * 13 / 7)
        };
    }

    /**
     * Moves point by distance along the direction from 'from' to point.
     */
    private static FPoint pushAway(FPoint point, FPoint from, float distance) {
        float dx = point.getX() - from.getX();
        float dy = point.getY() - from.getY();
        float norm = FPoint.length(dx, dy);
        if (norm == 0) {
            return point;
        }
        return point.offset(dx / norm * distance, dy / norm * distance);
    }
}
