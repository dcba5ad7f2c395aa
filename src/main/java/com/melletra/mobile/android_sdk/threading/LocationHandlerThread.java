/*
 * Runs location tracking on its own looper thread: once the looper is ready it creates the
 * location manager there, then serves the latest fix to any thread and queues pause and resume
 * requests onto that looper. A static lock, shared by every instance, guards the manager
 * reference. Before the looper is prepared, getLocation returns null and pause or resume requests
 * are dropped, so start() must run first.
 */
package com.melletra.mobile.android_sdk.threading;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.melletra.mobile.android_sdk.util.managers.StLocationManager;

public class LocationHandlerThread extends HandlerThread {

    private static final Object lock = new Object();
    private Context context;
    private Handler handler;
    private StLocationManager locationManager;

    public LocationHandlerThread(Context context, String name, int priority) {
        super(name, priority);
        this.context = context;
    }

    public Location getLocation() {
        synchronized (lock) {
            return locationManager != null ? locationManager.getLatestLocation() : null;
        }
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler is assigned before the manager is published under the lock, so any caller
        // that sees a non-null manager inside the lock also sees the handler.
        handler = new Handler(getLooper());
        synchronized (lock) {
            locationManager = new StLocationManager(context);
        }
    }

    public void pauseLocationUpdates() {
        synchronized (lock) {
            if (locationManager != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationManager.pauseLocationUpdates();
                    }
                });
            }
        }
    }

    public void resumeLocationUpdates() {
        synchronized (lock) {
            if (locationManager != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationManager.resumeLocationUpdates();
                    }
                });
            }
        }
    }

}
