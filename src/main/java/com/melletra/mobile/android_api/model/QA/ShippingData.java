package com.melletra.mobile.android_api.model.QA;

/**
 * Gson model; nothing reads its fields.
 */
public class ShippingData {
}
