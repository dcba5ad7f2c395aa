/*
 * Reads the global airplane-mode setting, taking a missing setting as off and any nonzero value as
 * on.
 */
package com.melletra.mobile.android_sdk.util;

import android.content.Context;
import android.provider.Settings;

public class NetworkUtils {

    /** True while airplane mode is on. */
    public static boolean inFlightMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
