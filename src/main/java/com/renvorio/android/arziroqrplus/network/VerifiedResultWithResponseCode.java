package com.renvorio.android.arziroqrplus.network;

import com.melletra.mobile.android_api.model.auth.AuthResult;

/**
 * The server's answer to a scan with the HTTP code it came with (or a local error code).
 */
public class VerifiedResultWithResponseCode {
    private int responseCode;
    private AuthResult authResult;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public AuthResult getAuthResult() {
        return authResult;
    }

    public void setAuthResult(AuthResult authResult) {
        this.authResult = authResult;
    }

    @Override
    public String toString() {
        return "VerifiedResultWithResponseCode{" + "responseCode=" + responseCode + ", authResult=" + authResult + '}';
    }
}
