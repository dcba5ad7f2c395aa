/*
 * Sends the app's scan-related requests to servers whose domain is taken from the scanned QR
 * message, and also runs an app-version check and a country lookup. Each public sender first
 * consults isNetWorkOk, which compares the user's preferred network type with current
 * connectivity; when that fails and a listener is given, it reports onLimited and stops. The
 * request is then built from a DBHistoryRecordBean's QR data, location and timestamp together with
 * the map that getDeviceInfo assembles, and is enqueued asynchronously with a MyCallback. A
 * missing image file causes the history record to be deleted, and most senders report exceptions
 * thrown while building or enqueuing through the callback's error method.
 */
package com.renvorio.android.arziroqrplus.network;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.util.MyLogger;
import com.renvorio.android.arziroqrplus.util.MyStringUtils;
import com.renvorio.android.arziroqrplus.util.NetworkManagement;
import com.renvorio.android.arziroqrplus.util.STUtil;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.google.gson.JsonObject;
import com.melletra.mobile.android_api.ApiManager;
import com.melletra.mobile.android_api.EnterpriseApiManager;
import com.melletra.mobile.android_api.model.QA.VersionInfo;
import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_api.model.auth.QrImageResult;
import com.melletra.mobile.android_api.model.common.PreCheckResult;
import com.melletra.mobile.android_sdk.core.QRCodeData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public final class HttpHelper {

    public final static String TAG = "HttpHelper";
    public final static String RESULT_RESPONSE_CODE = "result_response_code";
    public final static String RESULT_VERIFYRESPONSEBEAN = "result_verifyresponsebean";
    /**
     * Passed to onMyErrorResponse when building or enqueuing a request throws locally; being
     * negative, it cannot be confused with an HTTP status.
     */
    public final static int DEFAULT_ERROR_CODE=-99;
    /**
     * Reported by MyCallback.onFailure when Retrofit signals a transport failure, such as no
     * connection or a timeout, rather than an HTTP response.
     */
    public final static int	NET_EXCEPTION_CODE	= -98;
    /**
     * Minimal Retrofit interface for the public ip-api.com service. getCountryRequest binds it to
     * path, and the relative json/ is resolved against that base to give the GET target.
     */
    private interface NetworkAPI {
        String path = "http://ip-api.com/";

        @GET("json/")
        Call<JsonObject> getCountry();
    }

    /**
     * Sends the record's custom key and extended id, image timestamp, app version, formatted
     * coordinates, positioning method id and device fields, with no image, through the consumer
     * API's sendUnsupportedRequest call.
     */
    public static void sendUnsupportedRequest(Context context, final DBHistoryRecordBean record, NetworkLimitedCallbackListener networkLimitedCallbackListener, MyCallback<AuthResult> callback) {

        Log.d(TAG, "sendUnsupportedRequest");
        // With no braces, the outer if wraps only the inner one: when the listener is null, a
        // failed network check falls through and the request is still attempted.
        if (!(isNetWorkOk(context)))
            if (networkLimitedCallbackListener != null) {
                networkLimitedCallbackListener.onLimited();
                return;
            }
        // The server domain is derived from the scanned QR message, so codes that name different
        // domains send to different servers.
        String baseDomain = MyStringUtils.getDomain(record.getLocalResultBean().getQrCodeData().getMessage());
        MyLogger.d(TAG, "sendUnsupportedRequest::" + baseDomain);

        QRCodeData qrCodeData = record.getLocalResultBean().getQrCodeData();
        try {
            // getDeviceInfo builds a fresh map on every call, so each device field here triggers a
            // full rebuild, including the telephony lookup. The getTypeId() + "" form turns the
            // positioning id into a string; the result arrives later on the callback.
            ApiManager.getConsumerApi(baseDomain).
                    sendUnsupportedRequest(getClientId(),
                            getInstallUuid(context),
                            STUtil.getCustomKey(qrCodeData),
                            MyStringUtils.getExtendedIdFromQRmessage(qrCodeData.getMessage()),
                            record.getImgTimeStamp(),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.MOBILE_APP_VERSION),
                            record.getLocalResultBean().getLocalData().getFormatedLatitude(),
                            record.getLocalResultBean().getLocalData().getFormatedLongitude(),
                            record.getLocalResultBean().getLocalData().getPositioningGeoMethodType().getTypeId() + "",
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_MODEL),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_KERNEL),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_IMEI),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_OS),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_OS_VERSION)).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            // Local failures reach the same callback as server errors, with DEFAULT_ERROR_CODE and
            // the exception message as the error text.
            callback.onMyErrorResponse(DEFAULT_ERROR_CODE, "Error", e.getMessage());
        }
    }



    /**
     * Uploads a crop image through the consumer API's insufficient-quality call, sending the same
     * fields as verifyConsumer plus a constant 1. trackedAppErrorSlug appears only in the log
     * line.
     */
    public static void sendInsufficientQualityCode(final String trackedAppErrorSlug, final Context context, File crop, final DBHistoryRecordBean record, NetworkLimitedCallbackListener networkLimitedCallbackListener, MyCallback<AuthResult> callback) {

        Log.d(TAG, "sendInsufficientQualityCode  " + trackedAppErrorSlug);
        if (!(isNetWorkOk(context)))
            if (networkLimitedCallbackListener != null) {
                networkLimitedCallbackListener.onLimited();
                return;
            }
        // A null crop falls back to the record's stored crop path. Unlike verifyConsumer, new File
        // sits outside any try here, so a null stored path throws out of this method.
        if(crop==null){
            crop = new File(record.getCropImg());
            if (!crop.exists()) {
                Log.e(TAG, "crop doesn't exist");
                // Removes the history record whose crop file is gone; no callback method runs on
                // this path, so the caller sees neither success nor error.
                DBHelper.delRecord(context, record);
                return;
            }
        }
        String baseDomain = MyStringUtils.getDomain(record.getLocalResultBean().getQrCodeData().getMessage());
        QRCodeData qrCodeData = record.getLocalResultBean().getQrCodeData();
        Log.d(TAG, "sendInsufficientQualityCode baseDomain  " + baseDomain);
        try {
            // STUtil.getCustomKey is passed in two argument positions. The crop travels as a
            // request body typed multipart/form-data, next to the pattern centers and crop offsets
            // that MyStringUtils formats from the QR data.
            ApiManager.getConsumerApi(baseDomain).
                    sendInsufficientQualityCode(getClientId(),
                            getInstallUuid(context),
                            STUtil.getCustomKey(qrCodeData),
                            MyStringUtils.getExtendedIdFromQRmessage(qrCodeData.getMessage()),
                            STUtil.getCustomKey(qrCodeData),
                            1 + "",
                            qrCodeData.getBlurScore() + "",
                            record.getImgTimeStamp(),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.MOBILE_APP_VERSION),
                            MyStringUtils.getPatternsCenters(record.getLocalResultBean().getQrCodeData()),
                            MyStringUtils.getCropOffsets(record.getLocalResultBean().getQrCodeData()),
                            record.getLocalResultBean().getLocalData().getFormatedLatitude(),
                            record.getLocalResultBean().getLocalData().getFormatedLongitude(),
                            record.getLocalResultBean().getLocalData().getPositioningGeoMethodType().getTypeId() + "",
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_MODEL),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_KERNEL),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_IMEI),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_OS),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_OS_VERSION),
                            RequestBody.create(MediaType.parse("multipart/form-data"), crop)).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onMyErrorResponse(DEFAULT_ERROR_CODE, "Error", e.getMessage());
        }
    }

    /**
     * Requests pre-check data with only the client id, install id, extended id and device model.
     * The domain and the extended id are both derived from the same extended_id string.
     */
    public static void sendGetPreCheckInfoRequest(Context context, String extended_id, NetworkLimitedCallbackListener networkLimitedCallbackListener, MyCallback<PreCheckResult> callback) {

        Log.d(TAG, "sendGetPreCheckInfoRequest");
        if (!(isNetWorkOk(context)))
            if (networkLimitedCallbackListener != null) {
                networkLimitedCallbackListener.onLimited();
                return;
            }

        String baseDomain = MyStringUtils.getDomain(extended_id);
        MyLogger.d(TAG, "sendUnsupportedRequest::" + baseDomain);
        try {
            ApiManager.getConsumerApi(baseDomain).
                    getPreCheck(getClientId(),
                            getInstallUuid(context),
                            MyStringUtils.getExtendedIdFromQRmessage(extended_id),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_MODEL)).enqueue(callback);
        } catch (Exception e) {
            // Unlike the other senders, a local exception here is only printed, and the callback
            // is never told.
            e.printStackTrace();
        }
    }



    /**
     * Uploads the crop image with the QR custom key, extended id, blur score, pattern centers,
     * crop offsets, location and device fields through the consumer API's authenticate call.
     */
    public static void verifyConsumer(Context context, File crop, final DBHistoryRecordBean record, NetworkLimitedCallbackListener networkLimitedCallbackListener, MyCallback<AuthResult> callback) {
        Log.d(TAG, "verifyConsumer");

        if (!(isNetWorkOk(context)))
            if (networkLimitedCallbackListener != null) {
                networkLimitedCallbackListener.onLimited();
                return;
            }
        // When crop is null the stored crop path is tried. A null path makes new File throw
        // NullPointerException; it is caught and crop stays null, so the check below deletes the
        // record and returns.
        if(crop==null){
            try {
                crop = new File(record.getCropImg());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (crop == null || !crop.exists()) {
                Log.e(TAG, "crop doesn't exist");
                DBHelper.delRecord(context, record);
                return;
            }
        }
        String baseDomain = MyStringUtils.getDomain(record.getLocalResultBean().getQrCodeData().getMessage());
        MyLogger.d(TAG, baseDomain);

        QRCodeData qrCodeData = record.getLocalResultBean().getQrCodeData();
        try {
            ApiManager.getConsumerApi(baseDomain).
                    authenticate(getClientId(),
                            getInstallUuid(context),
                            STUtil.getCustomKey(qrCodeData),
                            MyStringUtils.getExtendedIdFromQRmessage(qrCodeData.getMessage()),
                            STUtil.getCustomKey(qrCodeData),
                            qrCodeData.getBlurScore() + "",
                            record.getImgTimeStamp(),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.MOBILE_APP_VERSION),
                            MyStringUtils.getPatternsCenters(record.getLocalResultBean().getQrCodeData()),
                            MyStringUtils.getCropOffsets(record.getLocalResultBean().getQrCodeData()),
                            record.getLocalResultBean().getLocalData().getFormatedLatitude(),
                            record.getLocalResultBean().getLocalData().getFormatedLongitude(),
                            record.getLocalResultBean().getLocalData().getPositioningGeoMethodType().getTypeId() + "",
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_MODEL),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_KERNEL),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_IMEI),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_OS),
                            getDeviceInfo(context).get(HttpConstants.PostVerifyFieldNames.DEVICE_OS_VERSION),
                            RequestBody.create(MediaType.parse("multipart/form-data"), crop)).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onMyErrorResponse(DEFAULT_ERROR_CODE, "Error", e.getMessage());
        }
    }


    /**
     * Uploads the record's base image, not its crop, keyed by the record uuid.
     */
    public static void syncQr(Context context, final DBHistoryRecordBean record, NetworkLimitedCallbackListener networkLimitedCallbackListener, MyCallback<QrImageResult> callback) {
        Log.d(TAG, "syncQr");

        if (!(isNetWorkOk(context)))
            if (networkLimitedCallbackListener != null) {
                networkLimitedCallbackListener.onLimited();
                return;
            }


        String baseDomain = MyStringUtils.getDomain(record.getLocalResultBean().getQrCodeData().getMessage());
        MyLogger.d(TAG, baseDomain);

        try {
            // The existence check sits inside the try, so an exception from a null base path
            // reaches the callback as DEFAULT_ERROR_CODE instead of deleting the record.
            File base_im = new File(record.getBaseImg());
            if (!base_im.exists()) {
                Log.e(TAG, "in SYNC base img doesn't exist, path:" + record.getBaseImg());
                DBHelper.delRecord(context, record);
                return;
            }
         ApiManager.getConsumerApi(baseDomain).
                 syncQr(getClientId(), getInstallUuid(context),
                           record.getUuid(),
                         RequestBody.create(MediaType.parse("multipart/form-data"), base_im)).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onMyErrorResponse(DEFAULT_ERROR_CODE, "Error", e.getMessage());
        }
    }


    /**
     * Only two preference values pass: ANY needs some network and WIFI needs Wi-Fi. For example,
     * WIFI while only mobile data is up gives false, so senders call onLimited; any other stored
     * value always gives false.
     */
    public static boolean isNetWorkOk(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String networkTypeSetting = preferences.getString(context.getResources().getString(R.string.pref_network_type_key), context.getResources().getString(R.string.pref_network_type_default_value));
        return ((networkTypeSetting.equals("ANY") && (NetworkManagement.isNetworkAvailable(context))) || (networkTypeSetting.equals("WIFI") && (NetworkManagement.isWiFiAvailable(context))));
    }

    /**
     * Fetches version info from a fixed absolute URL through the enterprise API rather than a
     * QR-derived domain. As with pre-check, a local exception is only printed.
     */
    public static void getAppVersionInfo(Context context,NetworkLimitedCallbackListener networkLimitedCallbackListener,MyCallback<VersionInfo> callback) {
        Log.d(TAG, "start to get versionInfo from server");

        if (!(isNetWorkOk(context)))
            if (networkLimitedCallbackListener != null) {
                networkLimitedCallbackListener.onLimited();
                return;
            }
        try {
            EnterpriseApiManager.getEnterpriseApi()
                    .checkAppVersionInfo("https://downloads.example/mobile/versions.json")
                    .enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns the Call without executing it, so the caller chooses execute or enqueue. No
     * network-preference check applies to this lookup.
     */
    public static Call<JsonObject> getCountryRequest() {

        Retrofit retrofit = ApiManager.retrofit(NetworkAPI.path);
        NetworkAPI networkAPI = retrofit.create(NetworkAPI.class);
        return networkAPI.getCountry();
    }

    /**
     * Builds a map keyed by PostVerifyFieldNames; senders read single entries from it by those
     * keys.
     */
    private static Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> deviceInfoMap = new HashMap<String, String>();
        deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.DEVICE_MODEL, Build.MODEL);
        // On Android the os.version system property holds the Linux kernel version, which is why
        // it fills the kernel field.
        deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.DEVICE_KERNEL, System.getProperty("os.version"));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From API 29, getDeviceId is restricted to privileged apps, so the fixed value 0 is sent
        // there without calling it.
        if (Build.VERSION.SDK_INT > 28) {
            deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.DEVICE_IMEI, "0");
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // READ_PHONE_STATE is not granted, so no IMEI is sent
            deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.DEVICE_IMEI, "0");
        } else {
            deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.DEVICE_IMEI, telephonyManager.getDeviceId());
        }
        deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.DEVICE_OS, "android");
        deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.DEVICE_OS_VERSION, Build.VERSION.RELEASE);
        // The app version comes from SystemUtil.getVersionName, and every sender reads it from
        // this map.
        deviceInfoMap.put(HttpConstants.PostVerifyFieldNames.MOBILE_APP_VERSION, SystemUtil.getVersionName(context));
        return deviceInfoMap;
    }

    /**
     * HTTP status codes by name; getCode returns the numeric status.
     */
    public enum ERROR {
        BAD_REQUEST				(400),
        FORBIDDEN				(403),
        NOT_FOUND				(404),
        METHOD_NOT_ALLOWED		(405),
        TIMEOUT					(408),
        INTERNAL_SERVER_ERROR	(500);

        int code;
        ERROR(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Install id read through SharedPreferencesHelper and sent as the second argument of every
     * consumer API call here.
     */
    private static String getInstallUuid(Context context) {
        return SharedPreferencesHelper.getUuid(context);
    }


    /**
     * Constant client identifier passed first to every consumer API call in this class.
     */
    private static String getClientId(){
        return "CLIENT_ID_PLACEHOLDER";
    }

}
