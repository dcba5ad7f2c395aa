package com.renvorio.android.arziroqrplus.util;

import com.renvorio.android.arziroqrplus.mvp.models.EventType;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Power-saving timeout of the camera screen: runs on the Timer thread and posts POWER to the
 * fragment's event handler, which switches to the power-saving screen on the main thread.
 */
public class StopCameraTask extends TimerTask {
    private final WeakReference<CameraFragment> fragmentRef;

    public StopCameraTask(WeakReference<CameraFragment> fragmentRef) {
        this.fragmentRef = fragmentRef;
    }

    @Override
    public void run() {
        CameraFragment fragment = fragmentRef.get();
        if (fragment != null) {
            fragment.eventHandler.sendEmptyMessage(EventType.POWER.getType());
        }
    }
}
