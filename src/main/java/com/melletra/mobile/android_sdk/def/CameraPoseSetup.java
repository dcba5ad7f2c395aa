/*
 * Four setups for how the camera pose is obtained.
 */
package com.melletra.mobile.android_sdk.def;

public enum CameraPoseSetup {
    UNCALIBRATED,
    BASIC_CALIBRATION,
    REFINED_CALIBRATION,
    CAMERA_PROVIDED;
}
