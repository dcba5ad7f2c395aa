/*
 * Defines a single constant, NOT_NOTIFIED, so any non-null value equals it.
 */
package com.renvorio.android.arziroqrplus.mvp.models;

public enum OfflineScanNotificationState {
    NOT_NOTIFIED
}
