/*
 * Holds a version, four densities, an initial threshold, a cell size and a placeholder size. These
 * come either from explicit values or from an int table read by position. isFpOutside always
 * returns false.
 */
package com.melletra.mobile.android_sdk.core.sgv;

public class Sgv1EncodedParams extends EncodedParams {
    private final int version;
    private final int[] densities;
    private final int initialThreshold;
    private final int cellSizeInPixels;
    private final int placeholderSizeCells;


    @Override
    public int getCellSizeInPixels() {
        return cellSizeInPixels;
    }

    @Override
    public int getVersion() {
        return version;
    }

    /**
     * Returns the internal array itself, so changes by a caller are visible here.
     */
    public int[] getDensities() {
        return densities;
    }

    public int getInitialThreshold() {
        return initialThreshold;
    }

    public int getPlaceholderSizeCells() {
        return placeholderSizeCells;
    }

    /**
     * Keeps the caller's densities array by reference, unlike the table constructor, which copies.
     */
    public Sgv1EncodedParams(int version, int[] densities, int initialThreshold, int cellSizeInPixels, int placeholderSizeCells) {
        this.version = version;
        this.densities = densities;
        this.initialThreshold = initialThreshold;
        this.cellSizeInPixels = cellSizeInPixels;
        this.placeholderSizeCells = placeholderSizeCells;
    }

    @Override
    public boolean isFpOutside() {
        return false;
    }

    /**
     * Table layout: [0] version, [1..4] densities, [5] initial threshold, [6] cell size, [7]
     * placeholder size. Fewer than 8 entries throw ArrayIndexOutOfBoundsException; extra entries
     * are ignored.
     */
    public Sgv1EncodedParams(int[] input) {
        this.version = input[0];
        this.densities = new int[4];
        this.densities[0] = input[1];
        this.densities[1] = input[2];
        this.densities[2] = input[3];
        this.densities[3] = input[4];
        this.initialThreshold = input[5];
        this.cellSizeInPixels = input[6];
        this.placeholderSizeCells = input[7];
    }
}
