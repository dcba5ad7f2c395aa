/*
 * A React Native bridge module, registered with JavaScript under the name "AndroidNatives". It
 * gives scripts a map of constants: the device's current country code, a fixed version string and
 * the installation id kept in shared preferences. Its bridge methods store a login flag and a
 * loyalty token through SharedPreferencesHelper, and open the chat bot through the YMChat
 * singleton. Failures in the two storage methods are printed and never reach JavaScript. A failure
 * to open the chat is shown to the user as a long Toast instead.
 */
package com.renvorio.android.arziroqrplus.rn;

import android.widget.Toast;

import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class AndroidNatives extends ReactContextBaseJavaModule {
    private static final String COUNTRY_CODE = "COUNTRY_CODE";
    private static final String COUNTRY_VERSION_NAME = "COUNTRY_VERSION_NAME";
    private static final String INSTALLATION_ID = "INSTALLATION_ID";

    /**
     * Instantiates a new Android natives.
     *
     * @param reactContext the react context
     */
    public AndroidNatives(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @Override
    public String getName() {
        return "AndroidNatives";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(COUNTRY_CODE, SystemUtil.getCurrentCountryCode(this.getReactApplicationContext()));
        constants.put(COUNTRY_VERSION_NAME, "1.2.14");
        // getUuid falls back to null when no uuid has been saved, so scripts may see a null
        // INSTALLATION_ID.
        constants.put(INSTALLATION_ID, SharedPreferencesHelper.getUuid(this.getReactApplicationContext()));
        return constants;
    }

    /**
     * Sets is login at least once.
     *
     * @param isLoggedIn the is logged in
     */
    @ReactMethod
    public void setIsLoggInAtLeastOnce(boolean isLoggedIn) {
        try {
            // The flag is written with apply(), so the write may finish after this method returns.
            // Any exception is only printed.
            SharedPreferencesHelper.setIsLoginBefore(this.getReactApplicationContext(), isLoggedIn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets loyalty token.
     *
     * @param loyaltyToken the loyalty token
     */
    @ReactMethod
    public void setLoyaltyToken(String loyaltyToken) {
        try {
            SharedPreferencesHelper.setLoyaltyToken(this.getReactApplicationContext(), loyaltyToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void startYMChat(){
        try {
            // The first call to getInstance also builds the bot settings and initializes the
            // plugin, so the first chat launch does that setup before it opens the bot.
            YMChat.getInstance().startYMChat(this.getCurrentActivity());
        }catch (Exception e){
            // The exception text is shown directly to the user.
            Toast.makeText(this.getReactApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
