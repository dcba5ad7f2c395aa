package com.renvorio.android.arziroqrplus.mvp.models;

import android.content.Context;
import android.text.TextUtils;

import com.renvorio.android.arziroqrplus.network.HttpHelper;
import com.renvorio.android.arziroqrplus.network.VerifiedResultWithResponseCode;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.melletra.mobile.android_api.model.auth.AuthResult;

import java.util.Locale;

/**
 * Turns a server answer into the way the result is shown.
 */
public class ResultUITypeTransHelper {

    /**
     * For a request that failed: 404 means the server does not know the code, any other code
     * (including -98, no connection) is an error.
     */
    public static ResultUIType checkByResponseCode(int httpCode) {
        return httpCode == 404 ? ResultUIType.UNABLE2VERIFY_404_N1 : ResultUIType.UNABLE2VERIFY_ERROR_EXCEPT404_H1;
    }

    /**
     * For a successful answer. A bypass or blacklist decides first, then the verdict. An answer
     * without a verdict (a phone that cannot authenticate) shows the code's status: inactive,
     * untrained, consumed, else an active code, with the "why" link when this phone is not
     * supported. Status values as the SDK reads them: activation 0 inactive, 1 active, 2
     * blacklisted; training 2 trained.
     */
    public static ResultUIType getResultUIType(Context context, DBHistoryRecordBean record) {
        VerifiedResultWithResponseCode verified = record.getVerifiedResultWithResponseCode();
        AuthResult authResult = verified == null ? null : verified.getAuthResult();
        if (authResult == null) {
            return checkByResponseCode(verified == null ? HttpHelper.DEFAULT_ERROR_CODE : verified.getResponseCode());
        }
        if (authResult.getBypassScanResult()) {
            return ResultUIType.BY_PASSED;
        }
        if (authResult.getIsBlacklisted() || authResult.getActivationStatus() == 2) {
            return ResultUIType.UNABLE2VERIFY_BLACKLISTED_B1;
        }
        String result = authResult.getResult() == null ? "" : authResult.getResult().toLowerCase(Locale.US);
        switch (result) {
            case "genuine":
                return ResultUIType.GENUINE_A1;
            case "suspected_counterfeit":
            case "counterfeit":
                return ResultUIType.SUSPECTEDCOUNTERFEIT_A3;
            case "unreadable":
                return ResultUIType.UNABLE2VERIFY_UNREADABLE_A5;
            default:
                break;
        }
        if (authResult.getActivationStatus() == 0) {
            return ResultUIType.UNABLE2VERIFY_INACTIVE_OR_404_N1;
        }
        if (!TextUtils.isEmpty(authResult.getTrainingStatus()) && !"2".equals(authResult.getTrainingStatus())) {
            return ResultUIType.UNABLE2VERIFY_UNTRAINED_A7;
        }
        if (authResult.getConsumed()) {
            return ResultUIType.UNABLE2VERIFY_CONSUMED_C1;
        }
        if (!SharedPreferencesHelper.isPhoneSupported(context)) {
            return ResultUIType.VERIFIED_Q1;
        }
        return TextUtils.isEmpty(authResult.getSerialNumber()) ? ResultUIType.ACTIVE_CODE_VERIFIED_ONLY : ResultUIType.ACTIVE_SID;
    }
}
