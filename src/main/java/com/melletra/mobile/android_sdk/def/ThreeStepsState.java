package com.melletra.mobile.android_sdk.def;

public enum ThreeStepsState {
    CONTENT(0),
    CENTER_QR(1),
    FIT_QR(2),
    AUTH(3);

    private int stateId;

    ThreeStepsState(int i) {
        stateId = i;
    }

    /**
     * Row of the state machine's transition table.
     */
    public int getStateId() {
        return stateId;
    }
}
