package com.melletra.mobile.android_api.model.common;

/**
 * Gson model of the version-compatibility answer. Nothing reads its fields.
 */
public class VersionCompatibilityResult {
}
