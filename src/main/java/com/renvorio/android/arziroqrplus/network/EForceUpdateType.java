/*
 * Three constants stating whether an update is not needed, warned about, or forced.
 */
package com.renvorio.android.arziroqrplus.network;

public enum EForceUpdateType {
    NO_NEED,
    WARNING,
    FORCE

}
