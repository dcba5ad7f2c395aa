/*
 * Defines five states, each carrying a numeric id exposed by getStateId, with no lookup back from
 * id to state.
 */
package com.melletra.mobile.android_sdk.def;

public enum DoublePingState {
    CONTENT(0),
    CENTER_QR(1),
    FIT_QR(2),
    WAITING_FOR_PARAMS(3),
    AUTH(4);

    private int stateId;

    DoublePingState(int i) {
        stateId = i;
    }

    public int getStateId() {
        return stateId;
    }
}
