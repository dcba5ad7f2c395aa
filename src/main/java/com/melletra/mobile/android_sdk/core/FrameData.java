/*
 * Bundles the outcome of one processed frame: scanning context, processing status, the frame's
 * code data and quality data. It also picks which code data counts for that frame.
 */
package com.melletra.mobile.android_sdk.core;

import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;
import com.melletra.mobile.android_sdk.util.managers.CaptureQualityManager;

/**
 * Metrics for processing a frame
 */

public class FrameData {

	private QRCodeData currentCodeData;
    private CaptureQualityManager.QualityProcessData qualityProcessData;
    private ProcessingStatus processingStatus;
    private ScanningContext scanningContext;

	public FrameData(ScanningContext context, ProcessingStatus status, QRCodeData currentCodeData, CaptureQualityManager.QualityProcessData qualityProcessData){
        this.scanningContext = context;
        this.processingStatus = status;
        this.currentCodeData = currentCodeData;
        this.qualityProcessData = qualityProcessData;
    }

    public QRCodeData getCurrentCodeData() {
        return currentCodeData;
    }

	public ProcessingStatus getProcessingStatus(){
        return processingStatus;
    }

	public CaptureQualityManager.QualityProcessData getQualityProcessData() {
		return qualityProcessData;
	}

	/**
	 * In the AUTH context, a COMPLETED frame with an OK code, or any BLOCKED frame, yields the
	 * quality manager's best data instead of this frame's. && binds tighter than ||, so BLOCKED
	 * needs no code state. COMPLETED in AUTH dereferences currentCodeData, which must then be
	 * non-null.
	 */
	public QRCodeData getRelevantCodeData(){
        if(scanningContext == ScanningContext.AUTH
                && (processingStatus == ProcessingStatus.COMPLETED && currentCodeData.getState() == CodeState.OK
                || processingStatus == ProcessingStatus.BLOCKED)) return qualityProcessData.getCurrentBestData();
        return currentCodeData;
    }

    public ScanningContext getScanningContext() {
        return scanningContext;
    }

}
