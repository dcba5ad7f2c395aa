package com.renvorio.android.arziroqrplus.mvp.models;

/**
 * Message codes for the camera fragment's event handler, which decodes them with values()[what].
 */
public enum EventType {
    POWER,
    SENDING_DATA_TO_SERVER;

    public int getType() {
        return ordinal();
    }
}
