/*
 * Enumerates capture quality events with integer codes; a static SparseArray keyed by each code
 * lets valueOf(int) turn a received code back into its constant.
 */
package com.melletra.mobile.android_sdk.def;

import android.util.SparseArray;

public enum CaptureQualityEvent {
    NONE(0),
    TOO_BLURRY(1),
    TIMEOUT_STRUGGLING(2),
    TIMEOUT_LOW_ACTIVITY(3),
    TIMEOUT_LOW_QUALITY(4);

    private int value;
    private static final SparseArray<CaptureQualityEvent> sparseArray;

    static {
        sparseArray = new SparseArray<>();
        for (CaptureQualityEvent enumName : CaptureQualityEvent.values()) {
            sparseArray.put(enumName.value, enumName);
        }
    }

    CaptureQualityEvent(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * SparseArray.get returns null for an unknown key, so valueOf(5) yields null rather than
     * throwing.
     */
    public static CaptureQualityEvent valueOf(int i) {
        return sparseArray.get(i);
    }
}
