/*
 * Holds the reply to a pre-check request as decoded by Gson, with a plain getter and setter per
 * field. It covers whether the item exists, an activation status, a settings key, a blur threshold
 * adjustment and a training status. Absent keys leave false, 0 or null.
 */
package com.melletra.mobile.android_api.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PreCheckResult {
    @Expose
    @SerializedName("exists")
    private boolean exists;

    @Expose
    @SerializedName("activation_status")
    private int activationStatus;

    @Expose
    @SerializedName("settings_key")
    private String settingsKey;

    @Expose
    @SerializedName("blur_threshold_adjustment")
    private int blurThresholdAdjustment;

    /**
     * Decoded as an int, so a non-numeric value under training_status makes the Gson parse fail.
     */
    @Expose
    @SerializedName("training_status")
    private int trainingStatus;

    public int getActivationStatus() {
        return activationStatus;
    }

    public int getBlurThresholdAdjustment() {
        return blurThresholdAdjustment;
    }

    public String getSettingsKey() {
        return settingsKey;
    }

    public int getTrainingStatus() {
        return trainingStatus;
    }

    /**
     * Reads false both when exists is false in the JSON and when the key is missing.
     */
    public boolean isExists() {
        return exists;
    }

    public void setActivationStatus(int activationStatus) {
        this.activationStatus = activationStatus;
    }

    public void setBlurThresholdAdjustment(int blurThresholdAdjustment) {
        this.blurThresholdAdjustment = blurThresholdAdjustment;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setSettingsKey(String settingsKey) {
        this.settingsKey = settingsKey;
    }

    public void setTrainingStatus(int trainingStatus) {
        this.trainingStatus = trainingStatus;
    }
}
