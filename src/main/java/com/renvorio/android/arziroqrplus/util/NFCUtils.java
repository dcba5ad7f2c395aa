/*
 * Turns the SDK's NFC check into the app's three-state NFCStatus, so callers test one enum and
 * never touch the SDK's own status type.
 */
package com.renvorio.android.arziroqrplus.util;

import android.content.Context;

import com.melletra.mobile.android_sdk.util.PhoneCompatibilityManager;

public class NFCUtils {

    /**
     * NONE: the device has no NFC adapter.
     */
    public enum NFCStatus {
        ENABLE,
        DISABLE,
        NONE
    }

    public static NFCStatus hasNFC(Context context) {
        switch (PhoneCompatibilityManager.checkNfcStatus(context)) {
            case ENABLED:
                return NFCStatus.ENABLE;
            case DISABLED:
                return NFCStatus.DISABLE;
            // Any result other than ENABLED or DISABLED falls through to NONE.
            default:
                return NFCStatus.NONE;
        }
    }
}
