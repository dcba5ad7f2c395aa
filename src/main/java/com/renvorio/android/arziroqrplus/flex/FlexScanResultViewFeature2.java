/*
 * Sets only failReason: a non-empty reason in the stored AuthResult wins; otherwise the record's
 * result type is mapped to a string resource.
 */
package com.renvorio.android.arziroqrplus.flex;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;

/**
 * Fills in why a code could not be verified: the server's reason when it gave one, else the text
 * for the result type.
 */
public class FlexScanResultViewFeature2 {

    public void setForUnableToVerify(Context context, DBHistoryRecordBean record, TextView centerMsg1, TextView failReason, ImageView statusImage) {
        // Every step is null-checked, so a record with no answer, or an answer without an
        // AuthResult, falls through to the type mapping.
        if (record.getVerifiedResultWithResponseCode() != null && record.getVerifiedResultWithResponseCode().getAuthResult() != null
                && !TextUtils.isEmpty(record.getVerifiedResultWithResponseCode().getAuthResult().getReason())) {
            failReason.setText(record.getVerifiedResultWithResponseCode().getAuthResult().getReason());
            return;
        }
        int reason;
        switch (record.getResultType()) {
            case UNABLE2VERIFY_UNREADABLE_A5:
                reason = R.string.fail_reason_unreadable;
                break;
            case UNABLE2VERIFY_UNTRAINED_A7:
                reason = R.string.fail_reason_untrained;
                break;
            case UNABLE2VERIFY_BLACKLISTED_B1:
                reason = R.string.fail_reason_blacklisted;
                break;
            case UNABLE2VERIFY_CONSUMED_C1:
                reason = R.string.fail_reason_consumed;
                break;
            case UNABLE2VERIFY_INACTIVE_OR_404_N1:
                reason = R.string.fail_reason_inactive;
                break;
            // A 404 lands here when its answer holds no reason, as with the empty AuthResult
            // stored by the sync service.
            case UNABLE2VERIFY_404_N1:
                reason = R.string.fail_reason_unknown_code;
                break;
            // Any other type, including the error type for failures other than 404, shows the
            // generic error text.
            default:
                reason = R.string.fail_reason_error;
                break;
        }
        failReason.setText(reason);
    }
}
