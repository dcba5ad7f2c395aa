package com.renvorio.android.arziroqrplus.mvp.presenter;

import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;

/** Keeps the last scan result for the result screens. */
public interface InSavedScanResult {
    DBHistoryRecordBean getSavedScanResult();

    void setSavedScanResult(DBHistoryRecordBean record);
}
