package com.melletra.mobile.android_sdk.core.metrics;

import Jama.Matrix;

/**
 * Camera matrix from plane homographies by Zhang's method.
 */
public class CameraIntrinsicsEstimator {

    /**
     * Zhang's method with a known principal point (cx, cy) and no skew, leaving fx and fy. Image
     * coordinates are moved to the principal point and divided by s = max(cx, cy) so the unknowns
     * are of similar size; then B = K⁻ᵀK⁻¹ is diag(s²/fx², s²/fy², 1), and each homography gives
     * h1ᵀBh2 = 0 and h1ᵀBh1 = h2ᵀBh2. Needs two or more homographies of differently oriented
     * views; returns null when the solution is not a valid camera.
     */
    public Matrix getCameraIntrinsicsZhang4(Matrix[] homographies, double cx, double cy) {
        double s = Math.max(Math.max(cx, cy), 1);
        Matrix shift = new Matrix(new double[][]{{1 / s, 0, -cx / s}, {0, 1 / s, -cy / s}, {0, 0, 1}});
        double[][] rows = new double[2 * homographies.length][];
        for (int i = 0; i < homographies.length; i++) {
            Matrix h = shift.times(homographies[i]);
            double[] h1 = h.getMatrix(0, 2, 0, 0).getColumnPackedCopy();
            double[] h2 = h.getMatrix(0, 2, 1, 1).getColumnPackedCopy();
            // equal weight for every view
            double w = 1 / (norm(h1) * norm(h2));
            rows[2 * i] = new double[]{w * h1[0] * h2[0], w * h1[1] * h2[1], w * h1[2] * h2[2]};
            rows[2 * i + 1] = new double[]{w * (h1[0] * h1[0] - h2[0] * h2[0]), w * (h1[1] * h1[1] - h2[1] * h2[1]), w * (h1[2] * h1[2] - h2[2] * h2[2])};
        }
        Matrix b = MatrixUtils.solveHomogeneousSystemEigen(new Matrix(rows));
        double fx = s * Math.sqrt(b.get(2, 0) / b.get(0, 0));
        double fy = s * Math.sqrt(b.get(2, 0) / b.get(1, 0));
        if (!(fx > 0 && fy > 0 && fx < Double.POSITIVE_INFINITY && fy < Double.POSITIVE_INFINITY)) {
            return null;
        }
        return new Matrix(new double[][]{{fx, 0, cx}, {0, fy, cy}, {0, 0, 1}});
    }

    private static double norm(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }
}
