/*
 * Carries one reply of the QA API: a result id, a status string and a count of good scans, each
 * read by Gson from its @SerializedName key. Ints default to 0 and the status to null when their
 * keys are absent.
 */
package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewQaAuthResult {

    @SerializedName("good_scan_count")
    @Expose
    private int goodScanCount;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("status")
    @Expose
    private String status;

    public int getGoodScanCount() {
        return goodScanCount;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setGoodScanCount(int goodScanCount) {
        this.goodScanCount = goodScanCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
