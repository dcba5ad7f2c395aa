package com.melletra.mobile.android_sdk.camera;

import android.os.Message;

/**
 * A camera manager whose worker threads post their results through a ProcessHandler, which hands
 * them back on the main looper.
 */
public interface CameraManager {
    void manageCamResult(Message msg);
}
