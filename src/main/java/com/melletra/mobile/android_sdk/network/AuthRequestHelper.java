/*
 * Builds multipart part maps for three kinds of scan report: a normal auth request, an
 * insufficient-quality report and an unsupported request. Each public make method creates a fresh
 * PartMapBuilder, adds flags and a millisecond timestamp, then fills in QR data, location, device
 * and app info through the package-private add helpers, and returns the builder's map. The QR step
 * runs the code's message through UrlMatcher to get extended_id and custom_key and JPEG-encodes an
 * image from the QR data. Null QR data, device info or app info, or an empty device model, throws
 * IllegalArgumentException, while a null location is sent as zero coordinates.
 */
package com.melletra.mobile.android_sdk.network;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.melletra.mobile.android_sdk.util.AppInfo;
import com.melletra.mobile.android_sdk.util.DeviceInfo;
import com.melletra.mobile.android_sdk.util.UrlMatcher;
import com.melletra.mobile.android_sdk.util.managers.StLocationManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import okhttp3.RequestBody;

public class AuthRequestHelper {

    /**
     * Fixes cropped to true, so makeMapForAuth and makeMapForInsufficientQuality both attach the
     * crop image rather than the base image.
     */
    private void addQrDataWithCropImage(PartMapBuilder pmb, QRCodeData qrd) {
        addQrData(pmb, qrd, true);
    }

    /**
     * TextUtils.isEmpty covers both null and "", so optional fields are left out instead of being
     * sent blank.
     */
    private void addIfNotEmpty(PartMapBuilder pmb, String tag, String value) {
        if (!TextUtils.isEmpty(value)) {
            pmb.add(tag, value);
        }
    }

    //returns null if the image could not be encoded.
    public static byte[] getImBytes(SimpleImage simpleImage) {
        Bitmap im = null;
        byte[] bytes = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            im = simpleImage.CreateBitmap();
            // Quality 100 is the highest JPEG setting; the whole bitmap is encoded into the
            // in-memory stream.
            im.compress(Bitmap.CompressFormat.JPEG, 100, os);
            bytes = os.toByteArray();
            os.flush();
            os.close();
        } catch (Exception ex) {
            // Any failure is printed and swallowed, leaving bytes null so the caller decides how
            // to react.
            ex.printStackTrace();
        } finally {
            // Recycling in finally frees the bitmap's pixel memory even when compression throws;
            // the byte array already taken from the stream does not depend on it.
            if (im != null) {
                im.recycle();
            }
        }
        return bytes;
    }

    /**
     * Only the version name is sent; a null AppInfo throws before anything is added.
     */
    void addAppInfo(PartMapBuilder pmb, AppInfo appInfo) {
        if (appInfo == null) {
            throw new IllegalArgumentException("App data is null");
        }
        pmb.add("mobile_app_version", appInfo.getVersionName());
    }

    void addQrData(PartMapBuilder pmb, QRCodeData qrd, boolean cropped) {
        if (qrd == null) {
            throw new IllegalArgumentException("QR data is null");
        }
        // The message is matched through UrlMatcher here and again below for custom_key; the
        // extended ID is added without an empty check.
        pmb.add("extended_id", UrlMatcher.getInstance().belongsToMelleTra(qrd.getMessage()).getExtendedId());
        pmb.add("blur_score", qrd.getBlurScore());
        pmb.add("qr_patterns_centers", qrd.getCorners());
        pmb.add("crop_offset", qrd.getCropOffsets());
        byte[] bytes;
        if (cropped) {
            bytes = getImBytes(qrd.getCropImage());
        } else {
            bytes = getImBytes(qrd.getBaseImage());
        }
        // A failed encoding aborts the whole request with a RuntimeException rather than returning
        // a map with no image.
        if (bytes == null) {
            throw new RuntimeException("Impossible to format image");
        }
        // PartMapBuilder stores this under its fixed image part name with filename image.jpg.
        pmb.addJpeg(bytes);

        String customKey = UrlMatcher.getInstance().belongsToMelleTra(qrd.getMessage()).getCustomKey();
        addIfNotEmpty(pmb, "custom_key", customKey);
    }

    void addDeviceInfo(PartMapBuilder pmb, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            throw new IllegalArgumentException("Device info is null");
        }
        // The model is the one required device field; the others go through addIfNotEmpty and may
        // be absent.
        if (TextUtils.isEmpty(deviceInfo.getModel())) {
            throw new IllegalArgumentException("Device info: model is null");
        }
        pmb.add("device.model", deviceInfo.getModel());
        addIfNotEmpty(pmb, "device.kernel", deviceInfo.getKernelVersion());
        addIfNotEmpty(pmb, "device.imei", deviceInfo.getImei());
        addIfNotEmpty(pmb, "device.os", deviceInfo.getOs());
        addIfNotEmpty(pmb, "device.os_version", deviceInfo.getOsVersion());
    }

    void addLocation(PartMapBuilder pmb, Location location) {
        if (location != null) {
            pmb.add("location.latitude", StLocationManager.getFormatedCoordinate(location.getLatitude()));
            pmb.add("location.longitude", StLocationManager.getFormatedCoordinate(location.getLongitude()));
            // StLocationManager turns the provider name into a positioning id; the null branch
            // passes an empty provider instead.
            pmb.add("location.positioning", StLocationManager.getMelleTraPositioningId(location.getProvider()));
        } else {
            //Send invalid positioning info
            pmb.add("location.latitude", 0d);
            pmb.add("location.longitude", 0d);
            pmb.add("location.positioning", StLocationManager.getMelleTraPositioningId(""));
        }
    }

    /**
     * The three-argument overloads pass a null location, so their request carries the
     * zero-coordinate placeholder.
     */
    public Map<String, RequestBody> makeMapForAuth(QRCodeData qrd, DeviceInfo deviceInfo, AppInfo appInfo) {
        return makeMapForAuth(qrd, null, deviceInfo, appInfo);
    }

    public Map<String, RequestBody> makeMapForInsufficientQuality(QRCodeData qrd, DeviceInfo deviceInfo, AppInfo appInfo) {
        return makeMapForInsufficientQuality(qrd, null, deviceInfo, appInfo);
    }

    public Map<String, RequestBody> makeMapForUnsupportedRequest(QRCodeData qrd, DeviceInfo deviceInfo, AppInfo appInfo) {
        return makeMapForUnsupportedRequest(qrd, null, deviceInfo, appInfo);
    }

    /**
     * Parts go into a HashMap, so the order of the add calls does not change the result; any
     * helper that throws discards the whole builder.
     */
    public Map<String, RequestBody> makeMapForAuth(QRCodeData qrd, Location location, DeviceInfo deviceInfo, AppInfo appInfo) {
        PartMapBuilder pmb = new PartMapBuilder();
        //set sync
        pmb.add("synchronized", false);
        //set timestamp
        pmb.add("mobile_scan_timestamp", System.currentTimeMillis());
        addQrDataWithCropImage(pmb, qrd);
        addLocation(pmb, location);
        addDeviceInfo(pmb, deviceInfo);
        addAppInfo(pmb, appInfo);
        return pmb.build();
    }

    /**
     * Sends the same parts as makeMapForAuth plus unreadable set to true.
     */
    public Map<String, RequestBody> makeMapForInsufficientQuality(QRCodeData qrd, Location location, DeviceInfo deviceInfo, AppInfo appInfo) {
        PartMapBuilder pmb = new PartMapBuilder();
        //set unreadable
        pmb.add("unreadable", true);
        //set sync
        pmb.add("synchronized", false);
        //set timestamp
        pmb.add("mobile_scan_timestamp", System.currentTimeMillis());
        addQrDataWithCropImage(pmb, qrd);
        addLocation(pmb, location);
        addDeviceInfo(pmb, deviceInfo);
        addAppInfo(pmb, appInfo);
        return pmb.build();
    }

    /**
     * Carries no image, blur score or corner data: only timestamp, extended_id, location, device
     * and app info. The timestamp is added before the null check, but a null qrd still throws
     * before anything is returned.
     */
    public Map<String, RequestBody> makeMapForUnsupportedRequest(QRCodeData qrd, Location location, DeviceInfo deviceInfo, AppInfo appInfo) {
        PartMapBuilder pmb = new PartMapBuilder();
        //set timestamp
        pmb.add("mobile_scan_timestamp", System.currentTimeMillis());
        if (qrd == null) {
            throw new IllegalArgumentException("QR data is null");
        }
        pmb.add("extended_id", UrlMatcher.getInstance().belongsToMelleTra(qrd.getMessage()).getExtendedId());
        addLocation(pmb, location);
        addDeviceInfo(pmb, deviceInfo);
        addAppInfo(pmb, appInfo);
        return pmb.build();
    }
}
