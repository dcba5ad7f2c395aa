package com.facebook.react.bridge;

/** Stand-in for React Native's NativeModule: a native object JS finds by getName(). */
public interface NativeModule {
    String getName();
}
