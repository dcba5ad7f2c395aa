package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Gson model of the versions JSON: for each product, under "android", the latest version, the
 * minimum one still allowed and the versions withdrawn, e.g.
 * {"android":{"ste":{"latest":"2.0.0","minimum":"1.5.1","obsolete":["1.1.0"]}}}.
 */
public class VersionInfo {

    @Expose
    @SerializedName("android")
    private Map<String, AppVersion> android;

    public Map<String, AppVersion> getAndroid() {
        return android;
    }

    public static class AppVersion {

        @Expose
        @SerializedName("latest")
        private String latest;

        @Expose
        @SerializedName("minimum")
        private String minimum;

        @Expose
        @SerializedName("obsolete")
        private List<String> obsolete;

        public String getLatest() {
            return latest;
        }

        public String getMinimum() {
            return minimum;
        }

        public List<String> getObsolete() {
            return obsolete;
        }
    }
}
