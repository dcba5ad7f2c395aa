package com.melletra.mobile.android_sdk.core.sgv;

/**
 * Parameters of codes whose fingerprint is a secure graphic of markers.
 */
public abstract class FpV2EncodedParams extends EncodedParams {
    public abstract int getPhysicalSize();

    public abstract int getPlaceholderSizeCells();

    public abstract int getMarkerSize();

    public abstract int getSecureGraphicOffset();
}
