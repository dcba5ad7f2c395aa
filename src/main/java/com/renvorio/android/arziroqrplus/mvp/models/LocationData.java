package com.renvorio.android.arziroqrplus.mvp.models;

import java.util.Locale;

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
        this.positioningGeoMethodType = PositioningGeoMethodType.fromProvider(provider);
    }

    public String getFormatedLatitude() {
        return String.format(Locale.US, "%.7f", latitude);
    }

    public String getFormatedLongitude() {
        return String.format(Locale.US, "%.7f", longitude);
    }

    public PositioningGeoMethodType getPositioningGeoMethodType() {
        return positioningGeoMethodType;
    }

    /**
     * How the position was found, from the Android location provider name; NONE without a fix.
     */
    public enum PositioningGeoMethodType {
        NONE(0, ""),
        GPS(1, "gps"),
        NETWORK(2, "network"),
        FUSED(3, "fused");

        private final int typeId;
        private final String provider;

        PositioningGeoMethodType(int typeId, String provider) {
            this.typeId = typeId;
            this.provider = provider;
        }

        public int getTypeId() {
            return typeId;
        }

        static PositioningGeoMethodType fromProvider(String provider) {
            for (PositioningGeoMethodType type : values()) {
                if (type.provider.equals(provider)) {
                    return type;
                }
            }
            return NONE;
        }
    }
}
