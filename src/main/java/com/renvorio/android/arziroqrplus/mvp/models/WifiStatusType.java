package com.renvorio.android.arziroqrplus.mvp.models;

/**
 * Whether the server could be reached when the scan was sent.
 */
public enum WifiStatusType {
    OFFLINE,
    ONLINE
}
