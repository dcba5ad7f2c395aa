/*
 * Checked exception the field decoder throws for short or invalid input.
 */
package com.melletra.mobile.android_sdk.core.decoding;

public class ParameterException extends Exception {
    public ParameterException(String message) {
        super(message);
    }
}
