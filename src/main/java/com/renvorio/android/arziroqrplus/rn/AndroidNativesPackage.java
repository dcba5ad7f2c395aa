/*
 * Gives the React Native host this package's native parts: one AndroidNatives module built on the
 * given application context, and no view managers.
 */
package com.renvorio.android.arziroqrplus.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** The app's React package: registers AndroidNatives with the React host of the rewards screen. */
public class AndroidNativesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call, so each React context gets its own instance bound to
        // that context.
        return Collections.singletonList(new AndroidNatives(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
