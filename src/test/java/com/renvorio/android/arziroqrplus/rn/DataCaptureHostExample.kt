package com.renvorio.android.arziroqrplus.rn

import com.belritra.datacapture.core.capture.DataCaptureContext
import com.belritra.datacapture.core.common.ContextStatus
import com.belritra.datacapture.core.internal.module.ui.control.ControlLayout
import com.belritra.datacapture.core.source.Camera
import com.belritra.datacapture.core.source.FrameSourceState
import com.belritra.datacapture.core.ui.DataCaptureView
import com.belritra.datacapture.core.ui.control.TorchSwitchControl
import com.belritra.datacapture.reactnative.core.handler.DataCaptureViewHandler
import com.belritra.datacapture.reactnative.core.listener.RCTDataCaptureContextListener
import com.belritra.datacapture.reactnative.core.listener.RCTFrameSourceListener
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part for the data-capture bridge (see README "React Native example"): the stand-in
 * core's context and camera, the bridge's listeners on an emitter that prints what JavaScript
 * would receive, the torch control on that camera, and the view handed to the view handler.
 */
@RunWith(RobolectricTestRunner::class)
class DataCaptureHostExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> println("event $name" + (data?.let { " $it" } ?: "")) }
        val context = DataCaptureContext()
        val camera = Camera()
        val contextListener = RCTDataCaptureContextListener(emitter)
        val frameListener = RCTFrameSourceListener(emitter)
        // JavaScript subscribes to both listeners' events
        contextListener.hasNativeListeners.set(true)
        frameListener.hasNativeListeners.set(true)

        // what the context and the camera tell their listeners
        contextListener.onObservationStarted(context)
        contextListener.onStatusChanged(context, ContextStatus(1, "The context is ready.", true))
        frameListener.onStateChanged(camera, FrameSourceState.STARTING)
        frameListener.onStateChanged(camera, FrameSourceState.ON)

        val controls = ControlLayout(app)
        controls.setFrameSource(camera)
        controls.addControl(TorchSwitchControl(app))
        val before = camera.desiredTorchState
        controls.getChildAt(0).performClick()
        println("torch $before -> ${camera.desiredTorchState}")

        val view = DataCaptureView(app)
        view.addView(controls, ControlLayout.topLeftLayoutParams)
        DataCaptureViewHandler.setViewListener { println("view listener received a DataCaptureView with ${it.childCount} control layout") }
        DataCaptureViewHandler.dataCaptureView = view
    }
}
