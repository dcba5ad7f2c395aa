package com.renvorio.android.arziroqrplus.network;

/**
 * Told instead of sending when the network the preference allows (any, or Wi-Fi only) is not
 * available.
 */
public interface NetworkLimitedCallbackListener {
    void onLimited();
}
