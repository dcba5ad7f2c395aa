package com.renvorio.android.arziroqrplus.mvp.models;

/**
 * Outcome of comparing a read NFC tag with the rfid stored for the scan.
 */
public enum NFCResultType {
    MATCHED,
    UNMATCHED,
    CONSUMED
}
