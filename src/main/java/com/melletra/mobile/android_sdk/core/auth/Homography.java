package com.melletra.mobile.android_sdk.core.auth;

import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.metrics.HomographyEstimator;

/**
 * Holds the homography mapping src points onto dst points, estimated by HomographyEstimator.
 */
public class Homography {
    private double[] matrix;

    public void computeHomography(FPoint[] src, FPoint[] dst) {
        matrix = new HomographyEstimator().estimateHomography(src, dst).getRowPackedCopy();
    }

    /**
     * Row-major 3×3 values, applied with a perspective divide.
     */
    public double[] getMatrixDouble() {
        return matrix;
    }
}
