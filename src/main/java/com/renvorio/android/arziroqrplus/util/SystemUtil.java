package com.renvorio.android.arziroqrplus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import java.util.Calendar;
import java.util.Locale;

public class SystemUtil {

    /** The country where the rewards program runs. */
    private static final String WANTED_COUNTRY = "CN";

    /** Copyright line of the drawer and the credits screen. */
    public static String getSA(Context context) {
        return context.getString(R.string.copyright_format, Calendar.getInstance().get(Calendar.YEAR),
                context.getString(R.string.app_name));
    }

    /**
     * The stored country if one was set, else the SIM's country, else the locale's, upper case.
     */
    public static String getCurrentCountryCode(Context context) {
        String country = SharedPreferencesHelper.getCurrentCountry(context);
        if (TextUtils.isEmpty(country)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm == null ? null : tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ENGLISH);
    }

    public static boolean isWantedCountry(Context context) {
        return WANTED_COUNTRY.equals(getCurrentCountryCode(context));
    }

    /** The chat bot is offered to rewards members: a wanted country and logged in once. */
    public static boolean isShowYellowMessage(Context context) {
        return isWantedCountry(context) && SharedPreferencesHelper.getIsLoginBefore(context);
    }

    /** Whether the device's own language setting is for China. */
    public static boolean isCurrentSettingIsCN(Context context) {
        return "CN".equalsIgnoreCase(context.getResources().getConfiguration().locale.getCountry());
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void openSystemSettings(Context context, String action) {
        Intent intent = new Intent(action);
        if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens url in the browser; an url without scheme gets https. */
    public static void startWeb(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        if (!url.contains("://")) url = "https://" + url;
        startWebNoChange(context, url);
    }

    /** Opens url in the browser exactly as given. */
    public static void startWebNoChange(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void fullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void smallScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
