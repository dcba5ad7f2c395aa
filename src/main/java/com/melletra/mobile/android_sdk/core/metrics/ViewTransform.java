/*
 * Holds a 3 x 3 matrix and a three-element translation; the 3 x 4 constructor splits its input
 * into these two parts.
 */
package com.melletra.mobile.android_sdk.core.metrics;

import Jama.Matrix;

/**
 * A transform made of a 3 x 3 matrix and a translation.
 */
public class ViewTransform {
    private final Matrix matrix;
    private final double[] translation;

    public ViewTransform() {
        this.matrix = Matrix.identity(3, 3);
        this.translation = new double[3]; // all zeros;
    }

    /**
     * Stores the given references as they are, with no size checks.
     */
    public ViewTransform(Matrix matrix, double[] translation) {
        this.matrix = matrix;
        this.translation = translation;
    }

    public ViewTransform(Matrix matrix) {
        if (matrix.getRowDimension() != 3 || matrix.getColumnDimension() != 4) {
            throw new IllegalArgumentException("View transform matrix must be 3 x 4");
        }
        // Jama ranges are inclusive: rows 0 to 2 and columns 0 to 2 form the rotation-style block,
        // and column 3 is packed into the translation array.
        this.matrix = matrix.getMatrix(0, 2, 0, 2);
        this.translation = matrix.getMatrix(0, 2, 3, 3).getRowPackedCopy();
    }

    protected int getParameterLength() {
        return 6;
    }

    /**
     * The translation matrix is packed row by row, so a 3 x 1 column becomes a length-3 array.
     */
    public ViewTransform(Matrix matrix, Matrix translation) {
        this(matrix, translation.getRowPackedCopy());
    }

    /**
     * Both getters return the stored objects, so a caller's changes show up in this transform.
     */
    public Matrix getMatrix() {
        return matrix;
    }

    public double[] getTranslation() {
        return translation;
    }
}
