/*
 * Lists eight states for a scanned code, each paired with an integer from getState; no lookup from
 * integer back to constant exists.
 */
package com.melletra.mobile.android_sdk.def;

import java.io.Serializable;

public enum CodeState implements Serializable {
    UNREADABLE(0),
    OK(1),
    TOO_SMALL(2),
    BLURRY(3),
    NOT_PROPRIETARY(4),
    FP_NOT_IN_FRAME(5),
    NO_AUTH(6),
    GLARE(7);

    private int state;

    CodeState(int i) {
        this.state = i;
    }

    public int getState() {
        return state;
    }
}
