/*
 * Checks that a started LocationHandlerThread picks up the last known GPS fix the system holds.
 * Robolectric's LocationManager shadow gets the permission, an enabled GPS provider and the fix
 * before the thread starts. The test then waits for the thread's location and compares both
 * coordinates to within 1e-9.
 */
package com.melletra.mobile.android_sdk.threading;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.melletra.mobile.android_sdk.CameraRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerThreadTest {
    @Test
    public void returnsTheLocationTheSystemHolds() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.3769);
        fix.setLongitude(8.5417);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        LocationHandlerThread thread = new LocationHandlerThread(app, "location", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // The location is filled in on the thread, so reading it straight after start() could
        // still give null. waitFor keeps polling until it is set.
        CameraRig.waitFor(() -> thread.getLocation() != null);
        assertEquals(47.3769, thread.getLocation().getLatitude(), 1e-9);
        assertEquals(8.5417, thread.getLocation().getLongitude(), 1e-9);
        thread.quit();
    }
}
