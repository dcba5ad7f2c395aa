package com.melletra.mobile.android_sdk.core.metrics;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

public class MatrixUtils {

    /**
     * Unit vector h minimising |A·h|: the eigenvector of AᵀA with the smallest eigenvalue, as a
     * column with one row per column of A.
     */
    public static Matrix solveHomogeneousSystemEigen(Matrix A) {
        EigenvalueDecomposition eigen = A.transpose().times(A).eig();
        double[] values = eigen.getRealEigenvalues();
        int min = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] < values[min]) {
                min = i;
            }
        }
        int n = values.length - 1;
        return eigen.getV().getMatrix(0, n, min, min);
    }
}
