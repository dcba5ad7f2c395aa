/*
 * Converts scan data to strings: bytes to hex, QR crop offsets and corner points to string arrays,
 * and a QR message URL to its host, domain and trailing id. It also builds message text from
 * resources and picks a more-info link from an authentication result.
 */
package com.renvorio.android.arziroqrplus.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.QRCodeData;

import java.util.List;
import java.util.Vector;

public class MyStringUtils {

    @NonNull
    public static String[] ConvertHexByteArrayToString(byte[] uidBytes) {
        String uid = "";
        String invertedUid = "";
        for (int i = 0; i < uidBytes.length; i++) {
            if (uidBytes[i] < 0) {
                uid += Integer.toString(uidBytes[i] + 256, 16);
                invertedUid = Integer.toString(uidBytes[i] + 256, 16) + invertedUid;
            } else if (uidBytes[i] <= 0x0F) {
                uid += "0" + Integer.toString(uidBytes[i], 16);
                invertedUid = "0" + Integer.toString(uidBytes[i], 16) + invertedUid;
            } else {
                uid += Integer.toString(uidBytes[i], 16);
                invertedUid = Integer.toString(uidBytes[i], 16) + invertedUid;
            }
        }
        return new String[] {uid, invertedUid};
    }

    public static String ConvertHexByteToString(byte value) {
        String uid = "";
        if (value < 0) {
            uid = Integer.toString(value + 256, 16) + " ";
        } else if (value <= 0x0F) {
            uid += "0" + Integer.toString(value, 16) + " ";
        } else {
            uid += Integer.toString(value, 16) + " ";
        }
        return uid;
    }

    public static String[] getCropOffsets(@NonNull QRCodeData qrCodeData) {
        List<String> cropList = new Vector<>();
        if (qrCodeData.getCropOffsets() != null && qrCodeData.getCropOffsets().length > 0) {
            for (int offset : qrCodeData.getCropOffsets()) {
                cropList.add(offset + "");
            }
        }

        String[] cropStrArr = new String[cropList.size()];
        for (int i = 0; i < cropList.size(); i++) {
            cropStrArr[i] = cropList.get(i);
        }
        return cropStrArr;
    }

    public static String getDomain(String message) {
        String domain = "";
        try {
            // The helper returns an empty string rather than throwing, so a message with no host
            // yields only the scheme.
            domain = "https://" + getDomainFromQRmessage(message).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domain;
    }

    public static String getDomainFromQRmessage(String message) {
        String domain = "";
        try {
            if (message.split("/").length > 2) {
                domain = message.split("/")[2];
            }
            // Two short hosts are mapped, ignoring case, to fixed API hosts and other hosts pass
            // through unchanged; a null message is caught and yields an empty string.
            if (domain.equalsIgnoreCase("st4.ch")) {
                domain = "api.melletra.com";
            } else if (domain.equalsIgnoreCase("qr1.ch")) {
                domain = "api.staging.melletra.io";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domain;
    }

    public static String getExtendedIdFromQRmessage(String message) {
        String extendedId = "";
        try {
            extendedId = message.substring(message.lastIndexOf('/') + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extendedId;
    }

    public static String getMessage(Context context, int messageId, String actual) {
        // Ids below 1 count as absent; otherwise the resource text and actual are joined with no
        // separator.
        if (messageId < 1) {
            return "NONE";
        }
        final String expected = context.getResources().getString(messageId);
        return expected + actual;
    }

    public static String getMoreInfoUrl(AuthResult authResult) {
        String url = "";
        if (authResult != null) {
            // The consumer URL wins, then the product URL, then the brand URL; an empty string
            // means none of them was set.
            if (!TextUtils.isEmpty(authResult.getConsumerUrl())) {
                url = authResult.getConsumerUrl();
            } else if (authResult.getProduct() != null && !TextUtils.isEmpty(authResult.getProduct().getUrl())) {
                url = authResult.getProduct().getUrl();
            } else if (authResult.getBrand() != null && !TextUtils.isEmpty(authResult.getBrand().getUrl())) {
                url = authResult.getBrand().getUrl();
            }
        }
        Log.d("debug", url);
        return url;
    }

    public static String[] getPatternsCenters(@NonNull QRCodeData qrCodeData) {
        List<String> centerList = new Vector<String>();
        FPoint corners[] = qrCodeData.getCorners();
        if (corners != null && qrCodeData.getCorners().length > 0) {
            // Each corner adds its x and then its y, so n corners give 2n strings.
            for (FPoint position : qrCodeData.getCorners()) {
                centerList.add(Float.toString(position.getX()));
                centerList.add(Float.toString(position.getY()));
            }
        }

        String centerStrArr[] = new String[centerList.size()];
        if (centerList.size() > 0) {
            for (int i = 0; i < centerList.size(); i++) {
                centerStrArr[i] = centerList.get(i);
            }
        }
        return centerStrArr;
    }
}
