// Stand-in for the data-capture SDK core's frame sources (FrameSource, its listener and states,
// Camera with its torch), which can't be had here: the camera only holds the desired torch state
// and tells its weakly held torch listeners when it changes.
package com.belritra.datacapture.core.source

import com.belritra.datacapture.core.data.FrameData
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

interface FrameSource

enum class FrameSourceState { OFF, ON, STARTING, STOPPING }

/** The state as a JSON string value, e.g. "on". */
fun FrameSourceState.toJson(): String = JSONObject.quote(name.lowercase())

interface FrameSourceListener {
    fun onFrameOutput(source: FrameSource, data: FrameData) {}
    fun onObservationStarted(source: FrameSource) {}
    fun onObservationStopped(source: FrameSource) {}
    fun onStateChanged(frameSource: FrameSource, newState: FrameSourceState) {}
}

enum class TorchState { ON, OFF, AUTO }

fun interface TorchListener {
    fun onTorchStateChanged(state: TorchState)
}

class Camera : FrameSource {
    private val torchListeners = CopyOnWriteArrayList<WeakReference<TorchListener>>()

    var desiredTorchState: TorchState = TorchState.OFF
        set(value) {
            if (field == value) return
            field = value
            torchListeners.forEach { it.get()?.onTorchStateChanged(value) }
        }

    fun _addWeakTorchListener(listener: TorchListener) {
        torchListeners.add(WeakReference(listener))
    }

    fun _removeWeakTorchListener(listener: TorchListener) {
        torchListeners.removeIf { it.get().let { held -> held == null || held === listener } }
    }
}
