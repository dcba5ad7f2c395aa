/*
 * Four states a code can be in: NONE, BLACKLISTED, INACTIVE or UNTRAINED.
 */
package com.melletra.mobile.android_sdk.def;

public enum CodeSpecialState {
    NONE,
    BLACKLISTED,
    INACTIVE,
    UNTRAINED;
}
