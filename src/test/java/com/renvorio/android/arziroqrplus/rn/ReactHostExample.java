package com.renvorio.android.arziroqrplus.rn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The React host's part (see README "React Native example"): opens the rewards screen, which loads
 * the app's React package, and calls its module as the screen's JavaScript would. -Dcountry sets the
 * stored country, -Dtoken the loyalty token JavaScript hands over.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper.setCurrentCountry(app, System.getProperty("country", "CN"));
        MyRewardsActivity rewards = Robolectric.buildActivity(MyRewardsActivity.class).setup().get();
        NativeModule natives = rewards.getNativeModule("AndroidNatives");

        System.out.println("JS reads NativeModules.AndroidNatives: " + ((ReactContextBaseJavaModule) natives).getConstants());
        call(natives, "setLoyaltyToken", System.getProperty("token", "loyal-42"));
        call(natives, "setIsLoggInAtLeastOnce", true);
        System.out.println("stored: loyalty token " + SharedPreferencesHelper.getLoyaltyToken(app)
                + ", logged in once " + SharedPreferencesHelper.getIsLoginBefore(app));
        call(natives, "startYMChat");
        Intent chat = shadowOf(rewards).getNextStartedActivity();
        System.out.println(chat != null ? "chat opened: " + chat.getDataString() : "toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** What the bridge does for a JS call: runs the module's @ReactMethod of that name with the JS arguments. */
    static void call(NativeModule module, String name, Object... args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                System.out.println("JS calls NativeModules." + module.getName() + "." + name + Arrays.toString(args));
                method.invoke(module, args);
                return;
            }
        }
        throw new IllegalArgumentException(module.getName() + " has no method " + name);
    }
}
