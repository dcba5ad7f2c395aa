/*
 * Carries the server's answer to an authentication check, decoded by Gson from snake_case keys
 * into fields that all carry @Expose. The class offers only getters, so values are not changed
 * through it after decoding; absent keys leave null, 0 or false. Nested product and brand objects
 * map to the inner Product and Brand classes, whose fields are final and set only by their
 * constructors. Because it implements Serializable, an instance can be written with java.io
 * serialization.
 */
package com.melletra.mobile.android_api.model.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class AuthResult implements Serializable {

    @Expose
    @SerializedName("is_blacklisted")
    private boolean isBlacklisted;

    @Expose
    @SerializedName("blacklist_reason")
    private String blacklistReason;

    @Expose
    @SerializedName("result")
    private String result;

    @Expose
    @SerializedName("reason")
    private String reason;

    @Expose
    @SerializedName("require_geolocation")
    private boolean requireGeolocation;

    @Expose
    @SerializedName("product")
    private Product product;

    @Expose
    @SerializedName("serial_number")
    private String serialNumber;

    @Expose
    @SerializedName("uuid")
    private String uuid;

    @Expose
    @SerializedName("auth_failure_mode")
    private String authFailureMode;

    /**
     * The retry count arrives as a string and is returned unparsed, so callers have to convert it
     * themselves.
     */
    @Expose
    @SerializedName("unreadable_retries")
    private String unreadableRetries;

    @Expose
    @SerializedName("consumer_url")
    private String consumerUrl;

    /**
     * The scm_data JSON object becomes a map of string keys to string values; getScmData returns
     * that same map, not a copy.
     */
    @Expose
    @SerializedName("scm_data")
    private Map<String, String> scmData;

    @Expose
    @SerializedName("brand")
    private Brand brand;

    /**
     * Read through getConsumed rather than an is-prefixed getter.
     */
    @Expose
    @SerializedName("is_consumed")
    private boolean isConsumed;

    /**
     * An int code; this class does not interpret its values.
     */
    @Expose
    @SerializedName("activation_status")
    private int activationStatus;

    @Expose
    @SerializedName("bypass_scan_result")
    private boolean bypassScanResult;

    @Expose
    @SerializedName("training_status")
    private String trainingStatus;

    public int getActivationStatus() {
        return activationStatus;
    }

    public String getAuthFailureMode() {
        return authFailureMode;
    }

    public String getBlacklistReason() {
        return blacklistReason;
    }

    public Brand getBrand() {
        return brand;
    }

    public boolean getBypassScanResult() {
        return bypassScanResult;
    }

    public boolean getConsumed() {
        return isConsumed;
    }

    public String getConsumerUrl() {
        return consumerUrl;
    }

    public boolean getIsBlacklisted() {
        return isBlacklisted;
    }

    public Product getProduct() {
        return product;
    }

    public String getReason() {
        return reason;
    }

    public boolean getRequireGeolocation() {
        return requireGeolocation;
    }

    public String getResult() {
        return result;
    }

    public Map<String, String> getScmData() {
        return scmData;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getTrainingStatus() {
        return trainingStatus;
    }

    public String getUnreadableRetries() {
        return unreadableRetries;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Product is a non-static inner class and holds a reference to its AuthResult. Serializing a
     * Product with java.io also writes that enclosing object, which works only because AuthResult
     * is Serializable as well.
     */
    public final class Product implements Serializable {

        @Expose
        @SerializedName("name")
        private final String name;

        @Expose
        @SerializedName("url")
        private final String url;

        @Expose
        @SerializedName("id")
        private final int id;

        @Expose
        @SerializedName("image")
        private final String image;

        public Product(String name, String url, int id, String image) {
            this.name = name;
            this.url = url;
            this.id = id;
            this.image = image;
        }

        public int getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Same shape as Product but without an id; its three fields are fixed once the constructor
     * runs.
     */
    public final class Brand implements Serializable {

        @Expose
        @SerializedName("name")
        private final String name;

        @Expose
        @SerializedName("image")
        private final String image;

        @Expose
        @SerializedName("url")
        private final String url;

        public Brand(String name, String image, String url) {
            this.name = name;
            this.image = image;
            this.url = url;
        }

        public String getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
