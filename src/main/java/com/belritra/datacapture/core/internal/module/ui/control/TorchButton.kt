/*
 * Shows a torch toggle whose image follows the attached camera's desired torch state. setCamera
 * moves a weak torch listener from the old camera to the new one and redraws at once, and later
 * changes arrive through onTorchStateChanged. Each redraw asks the image provider for a bitmap
 * matching the state and the pressed flag. A click flips the camera's desired state.
 */
package com.belritra.datacapture.core.internal.module.ui.control

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.ImageView
import com.belritra.datacapture.core.source.Camera
import com.belritra.datacapture.core.source.TorchListener
import com.belritra.datacapture.core.source.TorchState

@SuppressLint("ViewConstructor")
internal class TorchButton(
    context: Context,
    private val torchImageProvider: TorchImageProvider
) : ControlImageView(context), TorchListener {
    interface TorchImageProvider {
        fun imageForState(torchState: TorchState, pressed: Boolean): Bitmap
    }

    private var camera: Camera? = null

    init {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        background = ColorDrawable(Color.TRANSPARENT)
        setPadding(0, 0, 0, 0)

        setOnClickListener {
            // A click does nothing while no camera is attached.
            getCamera()?.let { toggleTorch(it) }
        }

        setOnReady {
            // Redraws from the camera's desired state when the ready callback fires.
            this.syncImageWithCamera()
        }
    }

    override fun onTorchStateChanged(state: TorchState) {
        this.updateImage(state)
    }

    fun refresh() {
        this.syncImageWithCamera()
    }

    private fun syncImageWithCamera() {
        this.camera?.let {
            // With no camera attached, the current image is left unchanged.
            this.updateImage(it.desiredTorchState)
        }
    }

    fun setCamera(camera: Camera?) {
        // Unregister from the old camera first, so that it no longer drives this view.
        this.camera?._removeWeakTorchListener(this)

        this.camera = camera
        this.syncImageWithCamera()

        this.camera?._addWeakTorchListener(this)
    }

    fun getCamera(): Camera? = camera

    private fun updateImage(state: TorchState) {
        // Bitmaps may only be set on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setImageBitmap(torchImageProvider.imageForState(state, isControlPressed()))
        } else {
            // Off the main thread, the bitmap is looked up inside the posted block, so the pressed
            // flag is read when that block runs.
            post {
                setImageBitmap(torchImageProvider.imageForState(state, isControlPressed()))
            }
        }
    }

    private fun toggleTorch(camera: Camera) {
        val desiredTorchState = camera.desiredTorchState

        // AUTO is left unchanged; only ON and OFF are switched.
        camera.desiredTorchState = when (desiredTorchState) {
            TorchState.ON -> TorchState.OFF
            TorchState.OFF -> TorchState.ON
            TorchState.AUTO -> TorchState.AUTO
        }
    }
}
