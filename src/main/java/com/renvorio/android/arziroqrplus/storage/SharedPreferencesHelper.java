package com.renvorio.android.arziroqrplus.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orhanobut.logger.Logger;

/**
 * The type Shared preferences helper.
 */
public class SharedPreferencesHelper {
    /**
     * The constant FIRST_LAUNCH.
     */
    public static final String FIRST_LAUNCH = "firstLaunch";
    /**
     * The constant PHONE_SUPPORTED.
     */
    public static final String PHONE_SUPPORTED = "phoneSupported";
    /**
     * The constant ZOOM_CONSISTENT.
     */
    public static final String ZOOM_CONSISTENT = "zoomConsistent";
    /**
     * The constant SHOW_HELP_AT_STARTUP.
     */
    public static final String SHOW_HELP_AT_STARTUP = "showHelpAtStartup";
    /**
     * The constant SHOW_MAX_HISTORY_ALERT.
     */
    public static final String SHOW_MAX_HISTORY_ALERT = "showMaxHistory";
    /**
     * The constant EULA_AGREE.
     */
    public static final String EULA_AGREE = "EULA_AGREE";
    /**
     * The constant TESTING_COUNTRY.
     */
    public static final String TESTING_COUNTRY = "TESTING_COUNTRY";

    /**
     * The constant CURRENT_COUNTRY.
     */
    public static final String CURRENT_COUNTRY = "CURRENT_COUNTRY";

    /**
     * The constant UUID.
     */
    public static final String UUID = "uuid";

    /**
     * The constant IS_LOGIN.
     */
    public static final String IS_LOGIN = "IS_LOGIN";

    /**
     * Key under which the loyalty token received from JS is stored.
     */
    public static final String LOYALTY_TOKEN = "LOYALTY_TOKEN";

    /**
     * Sets first launch.
     *
     * @param context      the context
     * @param firstLaunchB the first launch
     */
    public static void setIsFirstLaunch(Context context, boolean firstLaunchB) {
        // All values live in the app's default shared preferences, so these keys share one
        // namespace with any other user of that file.
        saveBoolean(context, FIRST_LAUNCH, firstLaunchB);
    }

    /**
     * Is first launch boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean isFirstLaunch(Context context) {
        // Reports true until a value has been saved, so a fresh install counts as a first launch.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FIRST_LAUNCH, true);
    }

    /**
     * Sets phone supported status.
     *
     * @param context        the context
     * @param isPhoneSupport the is phone support
     */
    public static void setPhoneSupportedStatus(Context context, boolean isPhoneSupport) {
        saveBoolean(context, PHONE_SUPPORTED, isPhoneSupport);
    }


    /**
     * Is phone supported boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean isPhoneSupported(Context context) {
        // Reports false until a support check has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PHONE_SUPPORTED, false);
    }


    /**
     * Sets zoom consistency.
     *
     * @param context    the context
     * @param consistent the consistent
     */
    public static void setZoomConsistency(Context context, boolean consistent) {
        saveBoolean(context, ZOOM_CONSISTENT, consistent);
    }

    /**
     * Sets testing country.
     *
     * @param context the context
     * @param name    the name
     */
    public static void setTestingCountry(Context context, String name) {
        saveString(context, TESTING_COUNTRY, name);
    }

    /**
     * Sets current country.
     *
     * @param context the context
     * @param name    the name
     */
    public static void setCurrentCountry(Context context, String name) {
        saveString(context, CURRENT_COUNTRY, name);
    }


    /**
     * Gets testing country.
     *
     * @param context the context
     * @return the testing country
     */
    public static String getTestingCountry(Context context) {
        // Returns "NONE" when no testing country has been saved.
        return getString(context, TESTING_COUNTRY, "NONE");
    }

    /**
     * Gets current country.
     *
     * @param context the context
     * @return the current country
     */
    public static String getCurrentCountry(Context context) {
        // The logged value and the returned value both come from the same CURRENT_COUNTRY key.
        // Unset gives an empty string.
        String current_country = getString(context, CURRENT_COUNTRY, "");
        Logger.d("getCurrentCountry::" + current_country);
        return getRealCountry(context);
    }

    /**
     * Get real country string.
     *
     * @param context the context
     * @return the string
     */
    public static String getRealCountry(Context context) {
        return getString(context, CURRENT_COUNTRY, "");
    }

    /**
     * Should show max history message.
     *
     * @param context the context
     * @param show    the show
     */
    public static void setShowMaxHistoryAlert(Context context, boolean show) {
        saveBoolean(context, SHOW_MAX_HISTORY_ALERT, show);
    }

    /**
     * Should show max history message.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean showMaxHistoryAlert(Context context) {
         // Defaults to true, so the alert shows until it is switched off.
         return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHOW_MAX_HISTORY_ALERT, true);
    }

    /**
     * Sets loyalty token.
     *
     * @param context the context
     * @param loyaltyToken the loyalty token
     */
    public static void setLoyaltyToken(Context context, String loyaltyToken) {
        Logger.d("start to save loyaltyToken");
        // Passing null removes the key, after which getLoyaltyToken returns an empty string.
        saveString(context, LOYALTY_TOKEN, loyaltyToken);
    }

    /**
     * Gets loyalty token.
     *
     * @param context the context
     * @return the loyalty token
     */
    public static String getLoyaltyToken(Context context) {
        return getString(context, LOYALTY_TOKEN, "");
    }

    /**
     * Sets is login.
     *
     * @param context the context
     * @param isLogin the is login
     */
    public static void setIsLoginBefore(Context context, boolean isLogin) {
        Logger.d("start to  loyaltyToken islogin::" + isLogin);
        saveBoolean(context, IS_LOGIN, isLogin);
    }

    /**
     * Is login before boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean getIsLoginBefore(Context context) {
        // False until a login flag has been saved.
        return getBoolean(context, IS_LOGIN, false);
    }

    /**
     * Sets uuid.
     *
     * @param context the context
     * @param id      the id
     */
    public static void setUuid(Context context, String id) {
        saveString(context, UUID, id);
    }

    /**
     * Gets uuid.
     *
     * @param context the context
     * @return the uuid
     */
    public static String getUuid(Context context) {
        // Returns null when unset. Nothing here creates an id, so setUuid must run first for
        // callers to get a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(UUID, null);
    }

    /**
     * Save boolean.
     *
     * @param context the context
     * @param key     the key
     * @param value   the value
     */
    private static void saveBoolean(Context context, String key, Boolean value) {
        try {
            // apply updates the in-memory copy at once and writes to disk in the background, so
            // reads in this process see the new value straight away.
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (prefs != null) {
                // A null Boolean would throw on unboxing here. The catch below swallows it, and
                // nothing is saved.
                prefs.putBoolean(key, value);
                prefs.apply();
            }
        } catch (Exception e) {
            // Failures are only printed, so callers cannot tell whether the value was stored.
            e.printStackTrace();
        }
    }

    /**
     * Save string.
     *
     * @param context the context
     * @param key     the key
     * @param value   the value
     */
    private static void saveString(Context context, String key, String value) {
        try {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (prefs != null) {
                // A null value removes the key instead of storing null.
                prefs.putString(key, value);
                prefs.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets boolean.
     *
     * @param context      the context
     * @param key          the key
     * @param defaultValue the default value
     * @return the boolean
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // Throws ClassCastException if the key already holds a non-boolean value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Gets string.
     *
     * @param context      the context
     * @param key          the key
     * @param defaultValue the default value
     * @return the string
     */
    public static String getString(Context context, String key, String defaultValue) {
        // Throws ClassCastException if the key already holds a non-string value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
