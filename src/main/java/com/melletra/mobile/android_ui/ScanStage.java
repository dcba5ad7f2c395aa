package com.melletra.mobile.android_ui;

/**
 * The scanning stage shown by {@link ConsumerScanningUi}: STAGE0 is looking for a code, STAGE4 the
 * finished scan.
 */
public enum ScanStage {
    STAGE0, STAGE1, STAGE2, STAGE3, STAGE4
}
