/*
 * Tests that the React Native bridge listeners forward native callbacks to JS only while their
 * hasNativeListeners flag is set. It also checks the event names and payloads they emit. The
 * emitter is a lambda that appends each name and data pair to emitted, so assertions read exactly
 * what would have reached JS.
 */
package com.belritra.datacapture.reactnative.core.listener

import com.belritra.datacapture.core.capture.DataCaptureContext
import com.belritra.datacapture.core.common.ContextStatus
import com.belritra.datacapture.core.source.FrameSource
import com.belritra.datacapture.core.source.FrameSourceState
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RCTListenersTest {
    private val emitted = mutableListOf<Pair<String, Any?>>()
    private val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> emitted += name to data }

    @Test
    fun contextListenerEmitsStartAndStatusOnlyWhileJsListens() {
        val listener = RCTDataCaptureContextListener(emitter)
        val context = DataCaptureContext()
        listener.onObservationStarted(context)
        listener.onStatusChanged(context, ContextStatus(260, "camera busy", false))
        // Both calls came before the flag was set, so nothing was emitted.
        assertEquals(0, emitted.size)

        listener.hasNativeListeners.set(true)
        listener.onObservationStarted(context)
        listener.onStatusChanged(context, ContextStatus(260, "camera busy", false))
        assertEquals(listOf("dataCaptureContextListener-didStartObservingContext",
                "dataCaptureContextListener-didChangeStatus"), emitted.map { it.first })
        // The start event carries no payload.
        assertNull(emitted[0].second)
        // The status arrives as a JSON string under the status key, not as a nested map. It is
        // parsed back before its code, message and validity are checked.
        val status = JSONObject((emitted[1].second as ReadableMap).getString("status"))
        assertEquals(260, status.getInt("code"))
        assertEquals("camera busy", status.getString("message"))
        assertEquals(false, status.getBoolean("isValid"))
    }

    @Test
    fun frameSourceListenerEmitsStateOnlyWhileJsListens() {
        val listener = RCTFrameSourceListener(emitter)
        val camera = object : FrameSource {}
        listener.onStateChanged(camera, FrameSourceState.ON)
        listener.hasNativeListeners.set(true)
        listener.onStateChanged(camera, FrameSourceState.STARTING)
        listener.hasNativeListeners.set(false)
        listener.onStateChanged(camera, FrameSourceState.OFF)

        // Of the three changes, only STARTING passes, because it was sent while the flag was true.
        // ON came before the flag was set, and OFF came after it was cleared.
        assertEquals(1, emitted.size)
        assertEquals("frameSourceListener-didChangeState", emitted[0].first)
        // The state is JSON-encoded, so the stored string keeps its quotes.
        assertEquals("\"starting\"", (emitted[0].second as ReadableMap).getString("state"))
    }
}
