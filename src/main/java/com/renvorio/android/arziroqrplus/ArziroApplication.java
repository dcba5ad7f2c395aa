package com.renvorio.android.arziroqrplus;

import android.app.Application;

import com.melletra.mobile.android_sdk.util.PhoneCompatibilityManager;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.util.Foreground;
import com.urbanairship.UAirship;

import java.util.UUID;

/** Runs once per process before any screen. */
public class ArziroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.init(this);
        UAirship.takeOff(this);
        // The support check runs (and stores its result) only while the shared first-launch flag is
        // set; it clears that flag, which the first screen (How to use) must still see.
        boolean firstLaunch = SharedPreferencesHelper.isFirstLaunch(this);
        PhoneCompatibilityManager.isAuthSupported(this);
        SharedPreferencesHelper.setIsFirstLaunch(this, firstLaunch);
        if (SharedPreferencesHelper.getUuid(this) == null) {
            SharedPreferencesHelper.setUuid(this, UUID.randomUUID().toString());
        }
    }
}
