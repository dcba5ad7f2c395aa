/*
 * Writes debug messages to the Android log, under a fixed tag unless the caller passes one.
 */
package com.melletra.mobile.android_sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "MelleTraSdk";

    private Logger() {
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
