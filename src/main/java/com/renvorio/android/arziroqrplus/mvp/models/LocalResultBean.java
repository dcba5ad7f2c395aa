package com.renvorio.android.arziroqrplus.mvp.models;

import com.melletra.mobile.android_sdk.core.QRCodeData;

/**
 * What the phone knows of a scan: the decoded code and where it was scanned.
 */
public class LocalResultBean {
    private QRCodeData qrCodeData;
    private LocationData localData;

    public QRCodeData getQrCodeData() {
        return qrCodeData;
    }

    public void setQrCodeData(QRCodeData qrCodeData) {
        this.qrCodeData = qrCodeData;
    }

    public LocationData getLocalData() {
        return localData;
    }

    public void setLocalData(LocationData localData) {
        this.localData = localData;
    }
}
