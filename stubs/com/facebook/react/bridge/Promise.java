package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Promise: how a native method settles the JS promise it was given.
 * The shorter reject forms pass on to the full one.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable);

    default void reject(String code, String message) {
        reject(code, message, null);
    }

    default void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage(), throwable);
    }
}
