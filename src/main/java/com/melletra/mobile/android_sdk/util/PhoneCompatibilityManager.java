/*
 * Answers device capability questions: NFC state, whether the model appears in bundled supported,
 * QA or inconsistent-zoom lists, a cached first-launch support result, and whether location
 * providers are on. The list checks share one path: take Build.MODEL, drop the "SAMSUNG-" text,
 * read a comma-separated raw resource through getResourceList, and compare each trimmed entry for
 * exact equality.
 */
package com.melletra.mobile.android_sdk.util;

import android.content.Context;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.melletra.mobile.android_sdk.R;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PhoneCompatibilityManager {

    private static final String SAMSUNG_PREFIX = "SAMSUNG-";

    public enum NfcStatus {
        ENABLED,
        DISABLED,
        NONE
    }

    /**
     * Returns NONE when the device has no NFC adapter, otherwise ENABLED or DISABLED from the
     * adapter's current state.
     */
    public static NfcStatus checkNfcStatus(final Context context) {

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (nfcAdapter == null) {
            return NfcStatus.NONE;
        } else if (nfcAdapter.isEnabled()) {
            return NfcStatus.ENABLED;
        } else {
            return NfcStatus.DISABLED;
        }
    }

    /**
     * Checks if the current phone model is in the supported phone list.
     *
     * @param context Current Context.
     * @return true if the phone is supported, otherwise - false.
     */
    public static boolean checkPhoneCompatibility(final Context context) {

        String phoneModel = Build.MODEL;

        if (phoneModel.contains(SAMSUNG_PREFIX)) {
            phoneModel = phoneModel.replace(SAMSUNG_PREFIX, "");
        }

        boolean isModelSupported = false;

        final String[] phoneModelsList = getResourceList(context, R.raw.phone_supported_list);

        for (String modelSupported : phoneModelsList) {
            // Comparison is exact and case-sensitive after trimming spaces around each entry;
            // unlike the per-model settings, no wildcards are supported here.
            if (modelSupported.trim().equals(phoneModel)) {
                isModelSupported = true;
                break;
            }
        }

        return isModelSupported;
    }

    /**
     * Same check as checkPhoneCompatibility, run against the QA list instead.
     */
    public static boolean checkPhoneQACompatibility(final Context context) {

        String phoneModel = Build.MODEL;

        if (phoneModel.contains(SAMSUNG_PREFIX)) {
            phoneModel = phoneModel.replace(SAMSUNG_PREFIX, "");
        }

        boolean isSupported = false;

        final String[] phoneModelsList = getResourceList(context, R.raw.qa_phone_list);

        for (String modelSupported : phoneModelsList) {
            if (modelSupported.trim().equals(phoneModel)) {
                isSupported = true;
                break;
            }
        }

        return isSupported;
    }

    /**
     * Inverted list: the model counts as consistent unless it is named in the inconsistent-zoom
     * list, so an empty or unreadable list yields true.
     */
    public static boolean checkZoomConsistency(final Context context) {

        String phoneModel = Build.MODEL;

        if (phoneModel.contains(SAMSUNG_PREFIX)) {
            phoneModel = phoneModel.replace(SAMSUNG_PREFIX, "");
        }

        boolean isConsistent = true;

        final String[] phoneModelsList = getResourceList(context, R.raw.inconsistent_zoom_list);

        for (String inconsistentModel : phoneModelsList) {
            if (inconsistentModel.trim().equals(phoneModel)) {
                isConsistent = false;
                break;
            }
        }

        return isConsistent;
    }

    /**
     * Lines are joined with no separator before splitting on commas, so entries must be
     * comma-separated: lines "A," and "B" give entries A and B, while lines "A" and "B" give the
     * single entry "AB". An empty or unreadable resource gives one empty entry, which matches no
     * model.
     */
    private static String[] getResourceList(final Context context, int resourceId) {
        StringBuilder sb = new StringBuilder();
        String line;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resourceId);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString().trim().split(",");
    }

    public static boolean isAuthSupported(final Context context) {
        boolean supported;
        // On first launch the flag is cleared, then support and zoom consistency are computed and
        // stored; every later call returns the stored support value, so list changes after that
        // first run no longer affect the result.
        if (SharedPreferencesHelper.isFirstLaunch(context)) {
            SharedPreferencesHelper.setIsFirstLaunch(context, false);
            supported = checkPhoneCompatibility(context);
            SharedPreferencesHelper.setPhoneSupportedStatus(context, supported);
            SharedPreferencesHelper.setZoomConsistency(context, checkZoomConsistency(context));
        } else {
            supported = SharedPreferencesHelper.isPhoneSupported(context);
        }
        return supported;
    }

    /**
     * True only when the network provider is enabled outside flight mode and GPS is enabled too;
     * an exception from either check, including one from a missing location service, counts that
     * provider as off.
     */
    public static boolean isLocationSupported(final Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkSupported = false;
        boolean isGpsSupported = false;
        try {
            if (!NetworkUtils.inFlightMode(context) && service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isNetworkSupported = true;
            }
        } catch (Exception e) {
            // provider treated as unavailable
        }
        try {
            isGpsSupported = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            // provider treated as unavailable
        }
        return isNetworkSupported && isGpsSupported;
    }

}
