/*
 * A single scan-history record. It pairs locally captured QR data and location, held in a
 * LocalResultBean, with the server verification response. It also carries state about the record:
 * connection status at scan time, the UI result type, whether the user has been notified, paths of
 * the cropped and base images with their transfer states, a timestamp, a uuid and a selection
 * flag. The derived getters look inside the verification response's auth result. Each returns a
 * fallback value when any link in that chain is null, so callers do not need to null-check it. The
 * QR constructors keep every field default and only fill the local result.
 */
package com.renvorio.android.arziroqrplus.storage;

import android.text.TextUtils;

import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.mvp.models.OfflineScanNotificationState;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;
import com.renvorio.android.arziroqrplus.network.VerifiedResultWithResponseCode;
import com.google.gson.Gson;
import com.melletra.mobile.android_sdk.core.QRCodeData;

public class DBHistoryRecordBean {
    /**
     * A boxed Long, so it can be null. The no-argument and QR constructors leave it null.
     */
    private Long _id;
    private WifiStatusType wifiStatus = WifiStatusType.OFFLINE;
    private ResultUIType resultType = ResultUIType.REGULAR_R1;
    private OfflineScanNotificationState readState = OfflineScanNotificationState.NOT_NOTIFIED;

    private String cropImg;
    /**
     * This defaults to DONE, as does baseSync. A record built from QR data therefore reports no
     * pending transfer for either image until a setter changes it.
     */
    private ScanTransferState cropSync = ScanTransferState.DONE;

    private String baseImg;
    private ScanTransferState baseSync = ScanTransferState.DONE;

    /**
     * Set to the creation time in milliseconds, written as a decimal string: for example, 123 ms
     * becomes "123". The full constructor replaces it.
     */
    private String imgTimeStamp = Long.toString(System.currentTimeMillis());

    private boolean isSelected = false;

    /**
     * Defaults to an empty string, not null, unless a constructor or setter passes null.
     */
    private String uuid = "";

    private LocalResultBean localResultBean;

    private VerifiedResultWithResponseCode verifiedResultWithResponseCode;

    /**
     * Returns true only when the response and its auth result both exist and getConsumed reports
     * true. Any exception thrown while reading them is printed, and the method returns false.
     */
    public boolean checkConsumed() {
        boolean consumed = false;
        try {
            if (getVerifiedResultWithResponseCode() != null) {
                if (getVerifiedResultWithResponseCode().getAuthResult() != null) {
                    if (getVerifiedResultWithResponseCode().getAuthResult().getConsumed()) {
                        consumed = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return consumed;
    }

    public String getConsumedUrl() {
        // Returns an empty string when the response, the auth result or the consumer URL is null.
        return (getVerifiedResultWithResponseCode() != null && getVerifiedResultWithResponseCode().getAuthResult() != null && getVerifiedResultWithResponseCode().getAuthResult().getConsumerUrl() != null) ? getVerifiedResultWithResponseCode().getAuthResult().getConsumerUrl() : "";
    }

    public String getRfid() {
        // Reads the "rfid" entry from the auth result's SCM data map. A missing map, a missing key
        // or an empty value all give "". For example, a map holding "rfid" mapped to "" returns
        // "".
        return (getVerifiedResultWithResponseCode() != null && getVerifiedResultWithResponseCode().getAuthResult() != null && getVerifiedResultWithResponseCode().getAuthResult().getScmData() != null && !TextUtils.isEmpty(getVerifiedResultWithResponseCode().getAuthResult().getScmData().get("rfid"))) ? getVerifiedResultWithResponseCode().getAuthResult().getScmData().get("rfid") : "";
    }

    public String getProductImgUrl() {
        // Returns an empty string when any link up to the product image is null.
        return (getVerifiedResultWithResponseCode() != null && getVerifiedResultWithResponseCode().getAuthResult() != null && getVerifiedResultWithResponseCode().getAuthResult().getProduct() != null && getVerifiedResultWithResponseCode().getAuthResult().getProduct().getImage() != null) ? getVerifiedResultWithResponseCode().getAuthResult().getProduct().getImage() : "";
    }

    public String getProductName() {
        // Unlike its sibling getters, this falls back to "NONE" rather than "". Callers checking
        // for a missing name must therefore compare against "NONE".
        return (getVerifiedResultWithResponseCode() != null && getVerifiedResultWithResponseCode().getAuthResult() != null && getVerifiedResultWithResponseCode().getAuthResult().getProduct() != null && getVerifiedResultWithResponseCode().getAuthResult().getProduct().getName() != null) ? getVerifiedResultWithResponseCode().getAuthResult().getProduct().getName() : "NONE";
    }

    // CONSTRUCTORS
    public DBHistoryRecordBean() {
    }

    /**
     * Assigns every field as given, replacing all defaults, including the creation timestamp. Any
     * null argument is stored as null.
     */
    public DBHistoryRecordBean(Long _id, WifiStatusType wifiStatus, ResultUIType resultType, OfflineScanNotificationState readState, String cropImg, ScanTransferState cropSync, String baseImg, ScanTransferState baseSync, String imgTimeStamp, String uuid, boolean isSelected, LocalResultBean localResultBean, VerifiedResultWithResponseCode verifiedResultWithResponseCode) {
        this._id = _id;
        this.wifiStatus = wifiStatus;
        this.resultType = resultType;
        this.readState = readState;
        this.cropImg = cropImg;
        this.cropSync = cropSync;
        this.baseImg = baseImg;
        this.baseSync = baseSync;
        this.imgTimeStamp = imgTimeStamp;
        this.uuid = uuid;
        this.isSelected = isSelected;
        this.localResultBean = localResultBean;
        this.verifiedResultWithResponseCode = verifiedResultWithResponseCode;
    }

    public DBHistoryRecordBean(QRCodeData qrCodeData) {
        // Only the local result is filled. The verification response stays null, so checkConsumed
        // returns false and the other derived getters return their fallback values.
        LocalResultBean localResultBean = new LocalResultBean();
        localResultBean.setQrCodeData(qrCodeData);
        this.setLocalResultBean(localResultBean);
    }

    public DBHistoryRecordBean(QRCodeData qrCodeData, LocationData location) {
        LocalResultBean localResultBean = new LocalResultBean();
        localResultBean.setQrCodeData(qrCodeData);
        // Also stores the scan location in the local result.
        localResultBean.setLocalData(location);
        this.setLocalResultBean(localResultBean);
    }

    // GETTERS / SETTERS
    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public WifiStatusType getWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(WifiStatusType wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public ResultUIType getResultType() {
        return resultType;
    }

    public void setResultType(ResultUIType resultType) {
        this.resultType = resultType;
    }


    public OfflineScanNotificationState getReadState() {
        return readState;
    }

    public void setReadState(OfflineScanNotificationState readState) {
        this.readState = readState;
    }

    public String getCropImg() {
        return cropImg;
    }

    public void setCropImg(String cropImg) {
        this.cropImg = cropImg;
    }

    public ScanTransferState getCropSync() {
        return cropSync;
    }

    public void setCropSync(ScanTransferState cropSync) {
        this.cropSync = cropSync;
    }

    public String getBaseImg() {
        return baseImg;
    }

    public void setBaseImg(String baseImg) {
        this.baseImg = baseImg;
    }

    public ScanTransferState getBaseSync() {
        return baseSync;
    }

    public void setBaseSync(ScanTransferState baseSync) {
        this.baseSync = baseSync;
    }

    public String getImgTimeStamp() {
        return imgTimeStamp;
    }

    public void setImgTimeStamp(String imgTimeStamp) {
        this.imgTimeStamp = imgTimeStamp;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Reads the same field as isSelected(). This pair and setIsSelected offer a second accessor
     * name for one flag.
     */
    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public LocalResultBean getLocalResultBean() {
        return localResultBean;
    }

    public void setLocalResultBean(LocalResultBean localResultBean) {
        this.localResultBean = localResultBean;
    }

    public VerifiedResultWithResponseCode getVerifiedResultWithResponseCode() {
        return verifiedResultWithResponseCode;
    }

    public void setVerifiedResultWithResponseCode(VerifiedResultWithResponseCode verifiedResultWithResponseCode) {
        this.verifiedResultWithResponseCode = verifiedResultWithResponseCode;
    }

    // Overrides

    @Override
    public String toString() {
        // The local result is written as JSON through a new Gson instance on every call, while the
        // verification response uses its own toString. The two transfer-state fields are left out.
        return "DBHistoryRecordBean{" + "_id=" + _id + ", wifiStatus=" + wifiStatus + ", resultType=" + resultType + ", readState=" + readState + ", cropImg='" + cropImg + '\'' + ", baseImg='" + baseImg + '\'' + ", imgTimeStamp='" + imgTimeStamp + '\'' + ", isSelected='" + isSelected + '\'' + ", uuid='" + uuid + '\'' + ", localResultBean=" + new Gson().toJson(localResultBean) + ", verifiedResultWithResponseCode=" + verifiedResultWithResponseCode + '}';
    }

}
