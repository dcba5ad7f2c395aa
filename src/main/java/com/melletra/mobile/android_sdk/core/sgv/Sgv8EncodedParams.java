/*
 * Extends the seven layout values of Sgv7EncodedParams with an eighth, fingerprintLocation, read
 * from table index 7. isFpOutside is derived from that field instead of being fixed, while the
 * secure graphic offset stays 0 in every case.
 */
package com.melletra.mobile.android_sdk.core.sgv;

public class Sgv8EncodedParams extends FpV2EncodedParams {
    private final int version;
    private final int cellSizeInPixels;
    private final int placeholderSizeCells;
    private final int physicalSize;
    private final int minSpacePix;
    private final int markerSize;
    private final int borderSize;
    private final int fingerprintLocation;

    public Sgv8EncodedParams(int version, int cellSizeInPixels, int placeholderSizeCells, int physicalSize, int minSpacePix, int markerSize, int borderSize, int fingerprintLocation) {
        this.version = version;
        this.cellSizeInPixels = cellSizeInPixels;
        this.placeholderSizeCells = placeholderSizeCells;
        this.physicalSize = physicalSize;
        this.minSpacePix = minSpacePix;
        this.markerSize = markerSize;
        this.borderSize = borderSize;
        this.fingerprintLocation = fingerprintLocation;
    }

    @Override
    public int getCellSizeInPixels() {
        return cellSizeInPixels;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public int getFingerprintLocation() {
        return fingerprintLocation;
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
     * Only the value 2 counts as outside; 0, 1 or any other value returns false.
     */
    @Override
    public boolean isFpOutside() {
        return fingerprintLocation == 2;
    }

    /**
     * Uses the same first seven positions as the version 4 and 7 tables, plus [7] fingerprint
     * location, so at least 8 entries are needed.
     */
    public Sgv8EncodedParams(int[] table) {
        this.version = table[0];
        this.cellSizeInPixels = table[1];
        this.placeholderSizeCells = table[2];
        this.physicalSize = table[3];
        this.minSpacePix = table[4];
        this.markerSize = table[5];
        this.borderSize = table[6];
        this.fingerprintLocation = table[7];

    }

    /**
     * Returns 0 even when isFpOutside is true, unlike Sgv7EncodedParams, which pairs true with 10.
     */
    @Override
    public int getSecureGraphicOffset() {
        return 0;
    }
}
