/*
 * Relays frame source state changes to JavaScript as "frameSourceListener-didChangeState" events,
 * with the new state in JSON form under "state" and only while hasNativeListeners is true. The
 * frame output and observation callbacks only defer to the FrameSourceListener defaults.
 * onFrameOutput is annotated with the native name "onFrameOutputAndroid".
 */
package com.belritra.datacapture.reactnative.core.listener

import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.belritra.datacapture.core.data.FrameData
import com.belritra.datacapture.core.source.FrameSource
import com.belritra.datacapture.core.source.FrameSourceListener
import com.belritra.datacapture.core.source.FrameSourceState
import com.belritra.datacapture.core.source.toJson
import com.belritra.datacapture.tools.internal.sdk.ProxyFunction
import java.util.concurrent.atomic.AtomicBoolean

class RCTFrameSourceListener(
    private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter,
) : FrameSourceListener {

    companion object

    /**
     * Starts false, so onStateChanged drops every state change until this is set to true.
     */
    internal var hasNativeListeners = AtomicBoolean(false)

    @ProxyFunction(nativeName = "onFrameOutputAndroid")
    override fun onFrameOutput(source: FrameSource, data: FrameData) {
        super.onFrameOutput(source, data)
    }

    @ProxyFunction
    override fun onObservationStarted(source: FrameSource) {
        super.onObservationStarted(source)
    }

    @ProxyFunction
    override fun onObservationStopped(source: FrameSource) {
        super.onObservationStopped(source)
    }

    override fun onStateChanged(frameSource: FrameSource, newState: FrameSourceState) {
        // Returning here skips building the map when nothing is listening.
        if (!hasNativeListeners.get()) return

        val params = Arguments.createMap().apply {
            putString("state", newState.toJson())
        }

        eventEmitter.emit("frameSourceListener-didChangeState", params)
    }
}
