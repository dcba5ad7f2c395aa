/*
 * Forwards data capture context events to JavaScript through the React Native device event
 * emitter. Observation start and status changes are emitted only while hasNativeListeners is true,
 * and the status goes out as a JSON string under "status". The mode, frame source and
 * observation-stop callbacks only call the interface defaults and carry the ProxyFunction
 * annotation.
 */
package com.belritra.datacapture.reactnative.core.listener

import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.belritra.datacapture.core.capture.DataCaptureContext
import com.belritra.datacapture.core.capture.DataCaptureContextListener
import com.belritra.datacapture.core.capture.DataCaptureMode
import com.belritra.datacapture.core.common.ContextStatus
import com.belritra.datacapture.core.common.toJson
import com.belritra.datacapture.core.source.FrameSource
import com.belritra.datacapture.tools.internal.sdk.ProxyFunction
import java.util.concurrent.atomic.AtomicBoolean

class RCTDataCaptureContextListener(
    private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter,
) : DataCaptureContextListener {

    companion object

    /**
     * Starts false, so nothing reaches JavaScript until other code in this module sets it to true.
     */
    internal var hasNativeListeners = AtomicBoolean(false)

    @ProxyFunction
    override fun onModeAdded(context: DataCaptureContext, mode: DataCaptureMode) {
        super.onModeAdded(context, mode)
    }

    @ProxyFunction
    override fun onModeRemoved(context: DataCaptureContext, mode: DataCaptureMode) {
        super.onModeRemoved(context, mode)
    }

    @ProxyFunction
    override fun onFrameSourceChanged(context: DataCaptureContext, source: FrameSource) {
        super.onFrameSourceChanged(context, source)
    }

    @ProxyFunction
    override fun onObservationStopped(context: DataCaptureContext) {
        super.onObservationStopped(context)
    }

    override fun onObservationStarted(dataCaptureContext: DataCaptureContext) {
        if (!hasNativeListeners.get()) return
        // No payload is sent, because the event name alone signals the start.
        eventEmitter.emit("dataCaptureContextListener-didStartObservingContext", null)
    }

    override fun onStatusChanged(
        dataCaptureContext: DataCaptureContext,
        contextStatus: ContextStatus
    ) {
        // This check comes before the map is built, so no map is allocated when JavaScript has no
        // listeners.
        if (!hasNativeListeners.get()) return

        val params = Arguments.createMap().apply {
            putString("status", contextStatus.toJson())
        }

        eventEmitter.emit("dataCaptureContextListener-didChangeStatus", params)
    }
}
