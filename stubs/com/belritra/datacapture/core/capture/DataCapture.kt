// Stand-in for the data-capture SDK core's DataCaptureContext, DataCaptureMode and
// DataCaptureContextListener, which can't be had here: the listener's callbacks default to no-ops.
package com.belritra.datacapture.core.capture

import com.belritra.datacapture.core.common.ContextStatus
import com.belritra.datacapture.core.source.FrameSource

class DataCaptureContext

interface DataCaptureMode

interface DataCaptureContextListener {
    fun onModeAdded(context: DataCaptureContext, mode: DataCaptureMode) {}
    fun onModeRemoved(context: DataCaptureContext, mode: DataCaptureMode) {}
    fun onFrameSourceChanged(context: DataCaptureContext, source: FrameSource) {}
    fun onObservationStarted(dataCaptureContext: DataCaptureContext) {}
    fun onObservationStopped(context: DataCaptureContext) {}
    fun onStatusChanged(dataCaptureContext: DataCaptureContext, contextStatus: ContextStatus) {}
}
