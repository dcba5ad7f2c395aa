package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for React Native's Arguments (whose maps live in native code that can't run here):
 * createMap gives a map held in Java.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaMap();
    }

    private static class JavaMap implements WritableMap {
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public boolean hasKey(String name) {
            return values.containsKey(name);
        }

        @Override
        public String getString(String name) {
            return (String) values.get(name);
        }

        /** The map as a JSON object text, as JavaScript receives it. */
        @Override
        public String toString() {
            return new JSONObject(values).toString();
        }
    }
}
