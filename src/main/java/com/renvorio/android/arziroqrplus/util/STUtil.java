/*
 * Decides whether a scanned code belongs to the SDK's own URL scheme by matching its message with
 * UrlMatcher, and reads the custom key from that same match. Any exception, including one from
 * null input, is logged and turned into false or an empty string.
 */
package com.renvorio.android.arziroqrplus.util;

import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.util.UrlMatcher;

public class STUtil {
    public static boolean checkBelongsToST(QRCodeData qrCodeData) {
        try {
            return UrlMatcher.getInstance().belongsToMelleTra(qrCodeData.getMessage()).matches();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getCustomKey(QRCodeData qrCodeData) {
        try {
            return UrlMatcher.getInstance().belongsToMelleTra(qrCodeData.getMessage()).getCustomKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Codes of PROOFSHEET origin are always treated as not belonging. Any other record, including
     * one with missing data, goes to the QR check, where a null ends as false.
     */
    public static boolean checkBelongsToST(DBHistoryRecordBean bean) {
        try {
            if (bean.getLocalResultBean() != null &&
                    bean.getLocalResultBean().getQrCodeData() != null &&
                    bean.getLocalResultBean().getQrCodeData().getOrigin() != null &&
                    bean.getLocalResultBean().getQrCodeData().getOrigin() == CodeOrigin.PROOFSHEET) {
                return false;
            } else {
                return checkBelongsToST(bean.getLocalResultBean().getQrCodeData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
