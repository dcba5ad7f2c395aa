package com.melletra.mobile.android_ui;

/**
 * Called after the overlay's torch button has toggled {@link ConsumerScanningUi#isTorchOn()}.
 */
public interface TorchOnClickListener {
    void onClick();
}
