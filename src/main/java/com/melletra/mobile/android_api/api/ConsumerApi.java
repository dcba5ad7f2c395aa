/*
 * Declares the Retrofit endpoints the consumer app uses to talk to the scan backend: a
 * form-encoded pre-check, a version-compatibility query, scan verification, reporting a phone that
 * is not supported, and uploading a QR image. Each method only describes a request; nothing is
 * sent until the returned Call is executed or enqueued, and the result is converted into the named
 * model type. The three multipart actions each come as a pair: one spells out every part as a
 * parameter, and the other takes a ready-made map of parts.
 */
package com.melletra.mobile.android_api.api;

import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_api.model.auth.QrImageResult;
import com.melletra.mobile.android_api.model.common.PreCheckResult;
import com.melletra.mobile.android_api.model.common.VersionCompatibilityResult;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface ConsumerApi {

    /**
     * Sends the message and device fields as an application/x-www-form-urlencoded body. Because
     * the path begins with a slash, Retrofit resolves it against the host root of the base URL, so
     * any path segment in the base URL is dropped here but kept for the relative paths below.
     */
    @FormUrlEncoded
    @POST("/api/scan/pre-check/")
    Call<PreCheckResult> getPreCheck(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Field("message") String message,
            @Field("device") String device_info
    );

    /**
     * A plain GET carrying the version as a query parameter; Retrofit leaves the parameter out
     * when the argument is null.
     */
    @GET("/api/v2/mobile/version-compatibility/")
    Call<VersionCompatibilityResult> checkApiVersionCompatibility(
            @Query("version") String apiVersion
            );

    /**
     * Each String[] argument becomes several parts that share one name, one per element, in array
     * order. The image part name closes the quoted name early, so the Content-Disposition header
     * reads name="image"; filename="image.jpg", which makes the upload a file part. Dotted names
     * like location.latitude are sent literally as part names.
     */
    @Multipart
    @POST("api/scan/verify/")
    Call<AuthResult> authenticate(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Header("Authorization") String authToken,
            @Part("extended_id") String extendedID,
            @Part("custom_key") String customKey,
            @Part("blur_score") String blurScore,
            @Part("mobile_scan_timestamp") String mobileScanTimestamp,
            @Part("mobile_app_version") String mobileAppVersion,
            @Part("qr_patterns_centers") String[] qr_patterns,
            @Part("crop_offset") String[] crop_offset,
            @Part("location.latitude") String latitude,
            @Part("location.longitude") String longitude,
            @Part("location.positioning") String positioning,
            @Part("device.model") String device_model,
            @Part("device.kernel") String device_kernel,
            @Part("device.imei") String device_imei,
            @Part("device.os") String device_os,
            @Part("device.os_version") String device_os_version,
            @Part("image\"; filename=\"image.jpg") RequestBody imageFile
    );

    /**
     * The caller builds each RequestBody, with its media type, and the map key becomes the part
     * name. Retrofit rejects null keys or values in the map when it builds the request.
     */
    @Multipart
    @POST("api/scan/verify/")
    Call<AuthResult> authenticate(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Header("Authorization") String authToken,
            @PartMap Map<String, RequestBody> partMap
    );

    /**
     * Posts to the same verify path as authenticate, with the same part layout except for the
     * extra unreadable part that marks the scan as too poor to read.
     */
    @Multipart
    @POST("api/scan/verify/")
    Call<AuthResult> sendInsufficientQualityCode(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Header("Authorization") String authToken,
            @Part("extended_id") String extendedID,
            @Part("custom_key") String customKey,
            @Part("unreadable") String unreadable,
            @Part("blur_score") String blurScore,
            @Part("mobile_scan_timestamp") String mobileScanTimestamp,
            @Part("mobile_app_version") String mobileAppVersion,
            @Part("qr_patterns_centers") String[] qr_patterns,
            @Part("crop_offset") String[] crop_offset,
            @Part("location.latitude") String latitude,
            @Part("location.longitude") String longitude,
            @Part("location.positioning") String positioning,
            @Part("device.model") String device_model,
            @Part("device.kernel") String device_kernel,
            @Part("device.imei") String device_imei,
            @Part("device.os") String device_os,
            @Part("device.os_version") String device_os_version,
            @Part("image\"; filename=\"image.jpg") RequestBody imageFile
    );

    @Multipart
    @POST("api/scan/verify/")
    Call<AuthResult> sendInsufficientQualityCode(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Header("Authorization") String authToken,
            @PartMap Map<String, RequestBody> partMap
    );

    /**
     * Goes to a separate endpoint and carries only the identifiers, timestamp, version, location
     * and device details, with no image, blur score, QR centers or crop offset.
     */
    @Multipart
    @POST("api/scan/unsupported-phone/")
    Call<AuthResult> sendUnsupportedRequest(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Header("Authorization") String authToken,
            @Part("extended_id") String extendedID,
            @Part("mobile_scan_timestamp") String mobileScanTimestamp,
            @Part("mobile_app_version") String mobileAppVersion,
            @Part("location.latitude") String latitude,
            @Part("location.longitude") String longitude,
            @Part("location.positioning") String positioning,
            @Part("device.model") String device_model,
            @Part("device.kernel") String device_kernel,
            @Part("device.imei") String device_imei,
            @Part("device.os") String device_os,
            @Part("device.os_version") String device_os_version
    );

    /**
     * Map-based form of the unsupported-phone report; the caller supplies whatever parts the
     * endpoint needs.
     */
    @Multipart
    @POST("api/scan/unsupported-phone/")
    Call<AuthResult> sendUnsupportedRequest(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Header("Authorization") String authToken,
            @PartMap Map<String, RequestBody> partMap
    );

    /**
     * Uses PATCH rather than POST, identifies the scan by its uuid part, and reuses the filename
     * trick so the image arrives as a file part; unlike the scan calls it sends no Authorization
     * header.
     */
    @Multipart
    @PATCH("api/scan/sync/qr-image/")
    Call<QrImageResult> syncQr(
            @Header("x-melletra-app") String xMelletraApp,
            @Header("x-melletra-install-id") String xMelletraInstallId,
            @Part("uuid") String uuid,
            @Part("image\"; filename=\"image.jpg") RequestBody imageFile
    );
}
