/*
 * Enumerates four processing statuses with integer codes and keeps a static SparseArray from code
 * to constant so valueOf(int) can decode a status number.
 */
package com.melletra.mobile.android_sdk.def;

import android.util.SparseArray;

public enum ProcessingStatus {
    COMPLETED(0),
    IN_PROGRESS(1),
    UNSUPPORTED(2),
    BLOCKED(3);

    private int value;
    private final static SparseArray<ProcessingStatus> sparseArray;

    static {
        sparseArray = new SparseArray<>();
        for (ProcessingStatus enumName : ProcessingStatus.values()) {
            sparseArray.put(enumName.value, enumName);
        }
    }

    ProcessingStatus(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for codes outside 0 to 3, such as valueOf(-1).
     */
    public static ProcessingStatus valueOf(int i) {
        return sparseArray.get(i);
    }
}
