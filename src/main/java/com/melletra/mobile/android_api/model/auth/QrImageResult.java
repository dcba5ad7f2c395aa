package com.melletra.mobile.android_api.model.auth;

/**
 * Gson model of the answer to the qr-image sync. Its callers only need the call to succeed.
 */
public class QrImageResult {
}
