/*
 * Turns JSON text into a map from string keys to int arrays, returning an empty map instead of
 * failing.
 */
package com.renvorio.android.arziroqrplus.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class JSONHelper {

    /** Parses {"key": [1, 2], ...}; empty or broken text gives an empty map. */
    public static Map<String, int[]> jsonToMapStringIntArray(String json) {
        try {
            Map<String, int[]> map = new Gson().fromJson(json, new TypeToken<HashMap<String, int[]>>() { }.getType());
            // Gson returns null for null or empty input, which becomes an empty map here; parse
            // errors are runtime exceptions and also give an empty map.
            return map == null ? new HashMap<>() : map;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }
}
