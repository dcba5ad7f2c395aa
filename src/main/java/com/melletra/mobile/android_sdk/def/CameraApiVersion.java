/*
 * Maps camera API levels to integer codes and back; the static block fills a lookup map from
 * values() so valueOf(int) can resolve a code to its constant.
 */
package com.melletra.mobile.android_sdk.def;

import java.util.HashMap;
import java.util.Map;

public enum CameraApiVersion {
    NONE(0),
    CAMERA_V1(1),
    CAMERA_V2(2);

    private int value;
    private static final Map<Integer, CameraApiVersion> map;

    static {
        map = new HashMap<>();
        for (CameraApiVersion enumName : CameraApiVersion.values()) {
            map.put(enumName.value, enumName);
        }
    }

    CameraApiVersion(int i) {
        value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a code with no constant, such as valueOf(3); this int overload sits beside
     * the name-based valueOf(String) every enum has.
     */
    public static CameraApiVersion valueOf(int i) {
        return map.get(i);
    }
}
