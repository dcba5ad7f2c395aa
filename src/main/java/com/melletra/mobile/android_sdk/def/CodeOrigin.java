/*
 * Names the three origins a code can have: UNKNOWN, REGULAR or PROOFSHEET.
 */
package com.melletra.mobile.android_sdk.def;

public enum CodeOrigin {
    UNKNOWN,
    REGULAR,
    PROOFSHEET;
}
