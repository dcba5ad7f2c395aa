package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcelable;

/**
 * Base of the parameter sets handed to the flow controllers and camera managers.
 */
public abstract class ScanEngineParameters implements Parcelable {

    public abstract CameraConfig getCameraConfig();

    public abstract ManagerConfig getManagerConfig();

    /** 1 for ConsumerParams, 2 for EnterpriseParams, 3 for RnDParams. */
    public abstract int getVersion();
}
