/*
 * Estimates 3 x 3 planar homographies from point correspondences. Each source/destination pair
 * adds two rows to a 2N x 9 system A h = 0, which MatrixUtils.solveHomogeneousSystemEigen solves.
 * When normalization is on (the default), each point set is first shifted to zero mean and scaled
 * per axis, and the solution is mapped back through those two matrices. estimateHomographies
 * repeats the estimate for several destination sets against one shared source set. The
 * normalization flag, fixed at construction, is the only state.
 */
package com.melletra.mobile.android_sdk.core.metrics;

import Jama.Matrix;

import com.melletra.mobile.android_sdk.core.FPoint;

public class HomographyEstimator {

    private boolean useNormalization = true;

    public HomographyEstimator() {

    }

    public HomographyEstimator(boolean useNormalization) {
        this.useNormalization = useNormalization;
    }

    /**
     * Builds the matrix that moves the points' mean to the origin and scales x and y separately.
     * Points must not all share one x or one y, because a zero sum of squared deviations makes the
     * scale infinite; an empty array gives a NaN mean.
     */
    private Matrix normalizePoints(FPoint[] points) {
        final int pointCount = points.length;

        // First find the mean of X and Y
        double sumX = 0.0d;
        double sumY = 0.0d;

        double[] xValues = new double[pointCount];
        double[] yValues = new double[pointCount];

        for (int i = 0; i < pointCount; i++) {
            sumX += points[i].getX();
            sumY += points[i].getY();

            xValues[i] = points[i].getX();
            yValues[i] = points[i].getY();
        }

        final double meanX = sumX / pointCount;
        final double meanY = sumY / pointCount;

        // Then find the sum of squared deviations of X and Y
        double varianceX = 0.0d;
        double varianceY = 0.0d;

        for (int i = 0; i < pointCount; i++) {
            varianceX += (points[i].getX() - meanX) * (points[i].getX() - meanX);
            varianceY += (points[i].getY() - meanY) * (points[i].getY() - meanY);
        }


        // Dividing by the raw sum rather than a mean makes the squared scaled deviations sum to 2
        // on each axis. For x = 0 and 2: mean 1, sum 2, norm1 = 1, offset1 = -1, so the points map
        // to -1 and 1.
        final double norm1 = Math.sqrt(2 / varianceX);
        final double norm2 = Math.sqrt(2 / varianceY);

        final double offset1 = -norm1 * meanX;
        final double offset2 = -norm2 * meanY;

        // The normalisation is then M = [norm1,    0,     offset1;
        //                                  0,    norm2,  offset2;
        //                                  0,      0,        1  ];

        return new Matrix(new double[][]{
                {norm1, 0, offset1},
                {0, norm2, offset2},
                {0, 0, 1},
        });
    }

    /**
     * Treats the point as a homogeneous 3 x 1 column, applies the matrix and divides by the third
     * component. Normalization matrices keep a last row of 0 0 1, so that divisor stays 1.
     */
    private double[] projectPoint(double[][] point, Matrix normMatrix) {
        final Matrix pointMatrix = new Matrix(point, 3, 1);
        final Matrix projectedPoint = normMatrix.times(pointMatrix);

        return new double[]{
                projectedPoint.get(0, 0) / projectedPoint.get(2, 0),
                projectedPoint.get(1, 0) / projectedPoint.get(2, 0)
        };
    }

    public Matrix[] estimateHomographies(FPoint[] src, FPoint[][] projections) {
        final int hCount = projections.length;
        Matrix[] homographies = new Matrix[hCount];

        for (int i = 0; i < hCount; i++) {
            homographies[i] = estimateHomography(src, projections[i]);
        }

        return homographies;
    }

    /**
     * dst must hold at least src.length points, because the loop indexes both arrays by i. Four
     * correspondences give the eight equations that fix a homography up to scale; collinear or
     * repeated points leave A short of that.
     */
    public Matrix estimateHomography(FPoint[] src, FPoint[] dst) {
        final int dim = 3;
        final int pointCount = src.length;

        // Get the normalisation consts if we are using normalisation
        final Matrix srcN = useNormalization ? normalizePoints(src) : Matrix.identity(dim, dim);
        final Matrix dstN = useNormalization ? normalizePoints(dst) : Matrix.identity(dim, dim);

        // Now fill in the Ah = 0 equation matrix
        double[][] aInit = new double[2 * pointCount][9];

        for (int i = 0, j = 0; i < src.length; i++, j += 2) {
            final double[][] pSrc = {
                    {src[i].getX()},
                    {src[i].getY()},
                    {1}
            };
            final double[][] pDst = {
                    {dst[i].getX()},
                    {dst[i].getY()},
                    {1}
            };

            // First project the points into the normalised basis
            final double[] pSrcP = projectPoint(pSrc, srcN);
            final double[] pDstP = projectPoint(pDst, dstN);

            double x = pSrcP[0];
            double y = pSrcP[1];
            double xP = pDstP[0];
            double yP = pDstP[1];

            // Expanding xP = (h1 x + h2 y + h3) / (h7 x + h8 y + h9) and multiplying out the
            // denominator gives this row, which is linear in h; the next row does the same for yP.
            double[] xEquations = new double[]{x, y, 1, 0, 0, 0, -x * xP, -y * xP, -xP};
            double[] yEquations = new double[]{0, 0, 0, x, y, 1, -x * yP, -y * yP, -yP};

            aInit[j] = xEquations;
            aInit[j + 1] = yEquations;
        }

        Matrix A = new Matrix(aInit);

        Matrix hNorm = MatrixUtils.solveHomogeneousSystemEigen(A);

        // The solver's 9 x 1 vector is laid out row by row into the 3 x 3 matrix, matching the h1
        // to h9 order used in the equation rows.
        Matrix hN = new Matrix(new double[][]{
                {hNorm.get(0, 0), hNorm.get(1, 0), hNorm.get(2, 0)},
                {hNorm.get(3, 0), hNorm.get(4, 0), hNorm.get(5, 0)},
                {hNorm.get(6, 0), hNorm.get(7, 0), hNorm.get(8, 0)},
        });

        // Now denormalise hN
        Matrix h = dstN.inverse().times(hN).times(srcN);

        // The result holds only up to scale, so it is rescaled to make the bottom-right entry 1.
        // When that entry is near zero it is left unscaled, because dividing would blow up every
        // entry.
        if (Math.abs(h.get(2, 2)) > 1e-7) {
            // Normalise h(3, 3) to 1
            h = h.times(1.0 / h.get(2, 2));
        }

        return h;
    }


}
