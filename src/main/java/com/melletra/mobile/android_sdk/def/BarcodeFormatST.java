package com.melletra.mobile.android_sdk.def;

/**
 * Mirrors ZXing's BarcodeFormat name for name: the processors convert between the two with valueOf.
 */
public enum BarcodeFormatST {
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    MAXICODE,
    PDF_417,
    QR_CODE,
    RSS_14,
    RSS_EXPANDED,
    UPC_A,
    UPC_E,
    UPC_EAN_EXTENSION;
}
