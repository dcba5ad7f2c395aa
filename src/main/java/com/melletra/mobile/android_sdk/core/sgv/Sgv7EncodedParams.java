/*
 * Holds the same seven integer layout values as Sgv4EncodedParams, with the same table order. It
 * differs only in that isFpOutside returns true and the secure graphic offset is 10.
 */
package com.melletra.mobile.android_sdk.core.sgv;

public class Sgv7EncodedParams extends FpV2EncodedParams {
    private final int version;
    private final int cellSizeInPixels;
    private final int placeholderSizeCells;
    private final int physicalSize;
    private final int minSpacePix;
    private final int markerSize;
    private final int borderSize;

    public Sgv7EncodedParams(int version, int cellSizeInPixels, int placeholderSizeCells, int physicalSize, int minSpacePix, int markerSize, int borderSize) {
        this.version = version;
        this.cellSizeInPixels = cellSizeInPixels;
        this.placeholderSizeCells = placeholderSizeCells;
        this.physicalSize = physicalSize;
        this.minSpacePix = minSpacePix;
        this.markerSize = markerSize;
        this.borderSize = borderSize;
    }

    @Override
    public int getCellSizeInPixels() {
        return cellSizeInPixels;
    }

    public int getBorderSize() {
        return borderSize;
    }

    @Override
    public int getMarkerSize() {
        return markerSize;
    }

    public int getMinSpacePix() {
        return minSpacePix;
    }

    @Override
    public int getPhysicalSize() {
        return physicalSize;
    }

    @Override
    public int getPlaceholderSizeCells() {
        return placeholderSizeCells;
    }

    @Override
    public int getVersion() {
        return version;
    }

    /**
     * Constant true, whatever values the table supplies.
     */
    @Override
    public boolean isFpOutside() {
        return true;
    }

    /**
     * A fixed offset of 10 for every instance; it is not read from the table.
     */
    @Override
    public int getSecureGraphicOffset() {
        return 10;
    }


    /**
     * Table layout: [0] version, [1] cell size, [2] placeholder size, [3] physical size, [4]
     * minimum space, [5] marker size, [6] border size. Fewer than 7 entries throw
     * ArrayIndexOutOfBoundsException.
     */
    public Sgv7EncodedParams(int[] table) {
        this.version = table[0];
        this.cellSizeInPixels = table[1];
        this.placeholderSizeCells = table[2];
        this.physicalSize = table[3];
        this.minSpacePix = table[4];
        this.markerSize = table[5];
        this.borderSize = table[6];

    }


}
