package com.melletra.mobile.android_sdk.core.metrics;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

/**
 * Camera pose of a plane from its homography and the camera matrix.
 */
public class ExtrinsicViewEstimator {
    private final Matrix kInverse;

    public ExtrinsicViewEstimator(Matrix cameraMatrix) {
        this.kInverse = cameraMatrix.inverse();
    }

    /**
     * H = K·[r1 r2 t] up to scale, so r1 and r2 come from K⁻¹·h1 and K⁻¹·h2, scaled to unit
     * length and signed to put the plane in front of the camera (t_z > 0), and r3 = r1 × r2.
     * The rotation is the nearest orthonormal matrix. Returns null for a degenerate homography.
     */
    public ViewTransform estimateViewTransform(Matrix homography) {
        Matrix a = kInverse.times(homography);
        Matrix c1 = a.getMatrix(0, 2, 0, 0);
        Matrix c2 = a.getMatrix(0, 2, 1, 1);
        double norm = (c1.normF() + c2.normF()) / 2;
        if (!(norm > 1e-12) || Double.isInfinite(norm)) {
            return null;
        }
        double lambda = (a.get(2, 2) < 0 ? -1 : 1) / norm;
        double[] r1 = c1.times(lambda).getColumnPackedCopy();
        double[] r2 = c2.times(lambda).getColumnPackedCopy();
        double[] r3 = {r1[1] * r2[2] - r1[2] * r2[1], r1[2] * r2[0] - r1[0] * r2[2], r1[0] * r2[1] - r1[1] * r2[0]};
        Matrix rotation = new Matrix(new double[][]{
                {r1[0], r2[0], r3[0]},
                {r1[1], r2[1], r3[1]},
                {r1[2], r2[2], r3[2]},
        });
        SingularValueDecomposition svd = rotation.svd();
        rotation = svd.getU().times(svd.getV().transpose());
        return new ViewTransform(rotation, a.getMatrix(0, 2, 2, 2).times(lambda));
    }
}
