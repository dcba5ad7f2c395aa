/*
 * Holds a Gson-parsed reply saying whether a session can be opened, with a session id and a status
 * string. can_open defaults to false and session_id to 0 when their keys are absent.
 */
package com.melletra.mobile.android_api.model.QA;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WoSessionStatus {

    @SerializedName("can_open")
    @Expose
    private boolean canOpen;
    @SerializedName("session_id")
    @Expose
    private int sessionId;
    @SerializedName("status")
    @Expose
    private String status;

    public int getSessionId() {
        return sessionId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isCanOpen() {
        return canOpen;
    }

    public void setCanOpen(boolean canOpen) {
        this.canOpen = canOpen;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
