package com.melletra.mobile.android_sdk.camera;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds the manager weakly so queued messages do not keep it reachable; a message that arrives
 * after the manager is gone is dropped. Created without a Looper, it runs handleMessage on the
 * creating thread's looper.
 */
public class ProcessHandler<T extends CameraManager> extends Handler{
    private final WeakReference<T> managerRef;

    public ProcessHandler(T manager) {
        this.managerRef = new WeakReference<>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
        T manager = managerRef.get();
        if (manager != null) {
            manager.manageCamResult(msg);
        }
    }
}
