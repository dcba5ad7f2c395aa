/*
 * Names two crop kinds, FP and QR, with no attached values.
 */
package com.melletra.mobile.android_sdk.def;

public enum CropType {
    FP,
    QR;
}
