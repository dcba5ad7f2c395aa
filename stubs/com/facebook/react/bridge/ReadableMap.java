package com.facebook.react.bridge;

/** Stand-in for React Native's ReadableMap: a map passed between native code and JS. */
public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);
}
