package com.melletra.mobile.android_sdk.util.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

/**
 * Keeps the latest fix from the GPS and network providers. Create it on a looper thread: the
 * updates are delivered on that thread. Without location permission it keeps no fix.
 */
public class StLocationManager implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long MIN_TIME_MS = 1000;

    private final LocationManager locationManager;
    private Location latestLocation;

    public StLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        resumeLocationUpdates();
    }

    public synchronized Location getLatestLocation() {
        return latestLocation;
    }

    public void pauseLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    public void resumeLocationUpdates() {
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    onLocationChanged(locationManager.getLastKnownLocation(provider));
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.myLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the newest fix; an older one (e.g. another provider's last known) is ignored.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        if (location != null && (latestLocation == null || location.getTime() >= latestLocation.getTime())) {
            latestLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Seven decimals with a dot, e.g. 47.1234568.
     */
    public static String getFormatedCoordinate(double coordinate) {
        return String.format(Locale.US, "%.7f", coordinate);
    }

    /**
     * 1 gps, 2 network, 3 fused, 0 for no or another provider.
     */
    public static int getMelleTraPositioningId(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return 1;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            return 2;
        } else if (LocationManager.FUSED_PROVIDER.equals(provider)) {
            return 3;
        }
        return 0;
    }
}
