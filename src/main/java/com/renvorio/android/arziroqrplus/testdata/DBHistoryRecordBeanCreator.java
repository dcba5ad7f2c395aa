/*
 * Builds one history record for test data, wrapping a QR payload stamped with the current time in
 * milliseconds and, for positive indexes, setting a Wi-Fi status.
 */
package com.renvorio.android.arziroqrplus.testdata;

import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.melletra.mobile.android_sdk.core.QRCodeData;

public class DBHistoryRecordBeanCreator {
    public static final String TAG = "DBHistoryRecordBeanCreator";
    public static DBHistoryRecordBean create(int index){
        QRCodeData qrCodeData = new QRCodeData();
        qrCodeData.setMessage("testingData:"+System.currentTimeMillis());
        DBHistoryRecordBean d = new DBHistoryRecordBean(qrCodeData);
        if(index>0) {
            // index%2 picks the first or second constant: index 1 gives values()[1], index 2 gives
            // values()[0]; zero or negative indexes leave the status unset.
            d.setWifiStatus(WifiStatusType.values()[index%2]);
        }
        return d;
    }
}
