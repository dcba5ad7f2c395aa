package com.renvorio.android.arziroqrplus.mvp.models;

/**
 * Upload state of a record's image: PENDING until the server has it.
 */
public enum ScanTransferState {
    PENDING,
    DONE
}
