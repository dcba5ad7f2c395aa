package com.melletra.mobile.android_sdk.util;

/**
 * The calling app's identity sent with scan uploads.
 */
public class AppInfo {

    private final String versionName;

    public AppInfo(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
