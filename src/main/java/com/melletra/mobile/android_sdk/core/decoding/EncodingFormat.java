package com.melletra.mobile.android_sdk.core.decoding;

/**
 * QR_LIMITED_ALPHANUMERIC: 5 bits per character over the alphabet 0-9A-V.
 */
public enum EncodingFormat {
    QR_LIMITED_ALPHANUMERIC;
}
