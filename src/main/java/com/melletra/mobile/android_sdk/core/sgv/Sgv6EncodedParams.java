/*
 * Holds only a version and a cell size, from explicit values or the first two table entries;
 * isFpOutside always returns false.
 */
package com.melletra.mobile.android_sdk.core.sgv;

public class Sgv6EncodedParams extends EncodedParams {
    private final int version;
    private final int cellSizeInPixels;


    @Override
    public int getCellSizeInPixels() {
        return cellSizeInPixels;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public Sgv6EncodedParams(int version, int cellSizeInPixels) {
        this.version = version;
        this.cellSizeInPixels = cellSizeInPixels;
    }

    @Override
    public boolean isFpOutside() {
        return false;
    }

    /**
     * Needs at least two entries; anything after index 1 is ignored.
     */
    public Sgv6EncodedParams(int[] input) {
        this.version = input[0];
        this.cellSizeInPixels = input[1];
    }
}
