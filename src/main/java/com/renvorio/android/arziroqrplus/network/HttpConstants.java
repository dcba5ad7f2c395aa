/*
 * Holds the fixed strings and numbers shared by the networking code: charset, platform tag, header
 * names, timeouts, multipart part names and the form-field keys of verify requests. Two helpers
 * build endpoint URLs by taking the domain that MyStringUtils extracts from an extended id and
 * appending a path from the app's string resources. The nested METHOD enum pairs each HTTP verb
 * with a small integer code. HttpHelper reuses PostVerifyFieldNames as the key set of its
 * device-info map.
 */
package com.renvorio.android.arziroqrplus.network;

import android.content.Context;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.util.MyStringUtils;

public final class HttpConstants {


    public static final String CHARSET = "UTF-8";
    public static final String OS_PLATFORM = "android";

    /**
     * Header names for the platform tag and the per-install id; the two differ in capitalisation
     * of their prefix.
     */
    public static final String HEADER_PLATFORM_KEY = "X-MelleTra-App";
    public static final String HEADER_INSTALL_UUID = "X-Melletra-Install-Id";

    public static final int CONNECT_TIMEOUT = 20000;
    public static final int WRITE_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 30000;

    public static final String SYNC_UUID="uuid";
    /**
     * QR_IMAGE_NAME and FINGERPRINT_IMAGE_NAME share the value image, so both uploads use the same
     * part name.
     */
    public static final String QR_IMAGE_NAME="image";
    public static final String FINGERPRINT_IMAGE_NAME="image";

    /**
     * Plain concatenation with no separator, so the resource path must carry its own leading slash
     * unless the domain already ends with one.
     */
    public static String getVerifyEndpoint(Context context,String extended_id){
        String domain = MyStringUtils.getDomain(extended_id);
        return domain +  context.getResources().getString(R.string.verify_url_path);
    }

    public static String getSyncQrImgEndpoint(Context context,String extended_id){
        String domain = MyStringUtils.getDomain(extended_id);
        return domain + context.getResources().getString(R.string.sync_qr_img_url);
    }


    public enum METHOD {
        POST	(0, "POST"),
        GET		(1, "GET"),
        PATCH   (2,"PATCH");


        /**
         * type holds the verb's numeric code (POST 0, GET 1, PATCH 2) and typeName the verb
         * spelled as in HTTP.
         */
        private int type = 0;

        private String typeName;

        METHOD(int type, String typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public int getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

    }


    public static final class PostVerifyFieldNames{

        public static final String EXTENDED_ID  = "extended_id";
        public static final String APP_TAG      = "app";
        public static final String CROP_OFFSET  = "crop_offset";
        public static final String QR_PATTERNS_CENTERS = "qr_patterns_centers";
        public static final String MOBILE_SCAN_TIMESTAMP = "mobile_scan_timestamp";
        public static final String MOBILE_APP_VERSION  ="mobile_app_version";
        /**
         * The dotted names express nesting in flat keys, so location and device values sit under
         * their groups, as in location.latitude or device.os_version.
         */
        public static final String LOCATION_LATITUDE ="location.latitude";
        public static final String LOCATION_LONGITUDE ="location.longitude";
        public static final String LOCATION_POSITIONING ="location.positioning" ;
         public static  final String DEVICE_MODEL= "device.model";
        public static  final String DEVICE_KERNEL="device.kernel";
        public static  final String DEVICE_IMEI= "device.imei";
        public static  final String DEVICE_OS="device.os";
        public static  final String DEVICE_OS_VERSION = "device.os_version";
        public static final String BLUR_SCORE = "blur_score";
        public static final String UNREADABLE = "unreadable";
        public static final String IMAGE = "image";
        public static final String SYNCHRONIZED ="synchronized";
    }
    
    
}
