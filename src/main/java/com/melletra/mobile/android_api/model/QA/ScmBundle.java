/*
 * Holds activation and shipping status codes, an id and shipping data for one bundle, read by
 * Gson. It is marked deprecated, so each use in code draws a compiler warning.
 */
package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class ScmBundle {

    @SerializedName("activation_status")
    private int activationStatus;
    @SerializedName("shipping_status")
    private int shippingStatus;
    private int id;
    @SerializedName("shipping_data")
    private ShippingData shippingData;

    public int getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(int activationStatus) {
        this.activationStatus = activationStatus;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ShippingData getShippingData() {
        return shippingData;
    }

    public void setShippingData(ShippingData shippingData) {
        this.shippingData = shippingData;
    }

    public int getShippingStatus() {
        return shippingStatus;
    }

    public void setShippingStatus(int shippingStatus) {
        this.shippingStatus = shippingStatus;
    }
}
