package com.renvorio.android.arziroqrplus.mvp.models;

import com.melletra.mobile.android_sdk.util.managers.StLocationManager;

/**
 * Scan location. The constructor takes longitude before latitude.
 */
public class LocationData {
    private double longitude;
    private double latitude;
    private PositioningGeoMethodType positioningGeoMethodType;

    public LocationData(double longitude, double latitude, String provider) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.positioningGeoMethodType = PositioningGeoMethodType.values()[StLocationManager.getMelleTraPositioningId(provider)];
    }

    public String getFormatedLatitude() {
        return StLocationManager.getFormatedCoordinate(latitude);
    }

    public String getFormatedLongitude() {
        return StLocationManager.getFormatedCoordinate(longitude);
    }

    public PositioningGeoMethodType getPositioningGeoMethodType() {
        return positioningGeoMethodType;
    }

    /**
     * How the position was found: the SDK's positioning id for the provider, which is the ordinal;
     * NONE without a fix.
     */
    public enum PositioningGeoMethodType {
        NONE,
        GPS,
        NETWORK,
        FUSED;

        public int getTypeId() {
            return ordinal();
        }
    }
}
