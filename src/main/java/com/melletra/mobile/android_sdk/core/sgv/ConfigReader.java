/*
 * Offers two static lookups keyed by version number. getConfig returns a fixed int table for
 * versions 1, 4, 6, 7, 8 and 9. getEncodedParams chooses the params class from the first entry of
 * a table. Both return null for any other version, so callers must check for null.
 */
package com.melletra.mobile.android_sdk.core.sgv;

public class ConfigReader {
    /**
     * A new array is built on each call, so callers may change the result without affecting later
     * lookups. Versions 4 and 7 give identical tables.
     */
    public static int[] getConfig(int version) {
        switch (version) {
            case 1:
                return new int[]{10, 3, 3, 3, 3, 7, 10, 6};
            case 4:
                return new int[]{10, 8, 6, 8, 5, 8, 8};
            case 6:
                return new int[]{10, 8};
            case 7:
                return new int[]{10, 8, 6, 8, 5, 8, 8};
            case 8:
                return new int[]{10, 8, 6, 8, 5, 8, 8, 3};
            case 9:
                return new int[]{10, 8, 6, 8, 6, 8, 8, 1, 4};
        }

        return null;
    }

    public static EncodedParams getEncodedParams(int[] encodedStringTable) {
        // An empty table throws ArrayIndexOutOfBoundsException here, before any version check.
        switch (encodedStringTable[0]) {
            case 1:
                return new Sgv1EncodedParams(encodedStringTable);
            case 4:
                return new Sgv4EncodedParams(encodedStringTable);
            case 6:
                return new Sgv6EncodedParams(encodedStringTable);
            case 7:
                return new Sgv7EncodedParams(encodedStringTable);
            case 8:
                return new Sgv8EncodedParams(encodedStringTable);
            case 9:
                return new Sgv9EncodedParams(encodedStringTable);
        }

        return null;
    }
}
