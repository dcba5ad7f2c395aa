/*
 * Pairs the two scanning contexts, AUTH and CONTENT, with codes 0 and 1, and fills a static
 * SparseArray so valueOf(int) maps a code back to its context.
 */
package com.melletra.mobile.android_sdk.def;

import android.util.SparseArray;

public enum ScanningContext {
    AUTH(0),
    CONTENT(1);

    private int value;
    private final static SparseArray<ScanningContext> sparseArray;

    static {
        sparseArray = new SparseArray<>();
        for (ScanningContext enumName : ScanningContext.values()) {
            sparseArray.put(enumName.value, enumName);
        }
    }

    ScanningContext(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any code other than 0 or 1 gives null.
     */
    public static ScanningContext valueOf(int i) {
        return sparseArray.get(i);
    }
}
