package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Version 8 layout with a 6-bit min space, a 1-bit fingerprint location (1 = outside the code)
 * and a 4-bit secure graphic offset.
 */
public class Sgv9EncodedParams extends FpV2EncodedParams {
    private final int version;
    private final int cellSizeInPixels;
    private final int placeholderSizeCells;
    private final int physicalSize;
    private final int minSpacePix;
    private final int markerSize;
    private final int borderSize;
    private final int fingerprintLocation;
    private final int secureGraphicOffset;

    /**
     * Layout: [0] version, [1] cell size, [2] placeholder size, [3] physical size, [4] min space,
     * [5] marker size, [6] border size, [7] fingerprint location, [8] secure graphic offset.
     */
    public Sgv9EncodedParams(int[] table) {
        this.version = table[0];
        this.cellSizeInPixels = table[1];
        this.placeholderSizeCells = table[2];
        this.physicalSize = table[3];
        this.minSpacePix = table[4];
        this.markerSize = table[5];
        this.borderSize = table[6];
        this.fingerprintLocation = table[7];
        this.secureGraphicOffset = table[8];
    }

    @Override
    public int getCellSizeInPixels() {
        return cellSizeInPixels;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public int getMinSpacePix() {
        return minSpacePix;
    }

    @Override
    public int getMarkerSize() {
        return markerSize;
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

    @Override
    public boolean isFpOutside() {
        return fingerprintLocation == 1;
    }

    @Override
    public int getSecureGraphicOffset() {
        return secureGraphicOffset;
    }
}
