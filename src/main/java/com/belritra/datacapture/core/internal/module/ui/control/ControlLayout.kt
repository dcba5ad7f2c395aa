/*
 * Lays controls out in a horizontal row and keeps them linked to the current frame source. Every
 * added control is tracked in a list, but only TorchSwitchControl instances get a child view,
 * which is sized and given the source when that source is a Camera. Changing the source rewires
 * every torch view already added, so controls can be added before or after setFrameSource.
 */
package com.belritra.datacapture.core.internal.module.ui.control

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.belritra.datacapture.core.internal.sdk.utils.pxFromDp
import com.belritra.datacapture.core.source.Camera
import com.belritra.datacapture.core.source.FrameSource
import com.belritra.datacapture.core.ui.control.Control
import com.belritra.datacapture.core.ui.control.TorchSwitchControl

class ControlLayout(context: Context) : LinearLayout(context) {

    private val controls: MutableList<Control> = ArrayList()
    private var frameSource: FrameSource? = null

    /**
     * Only torch controls were given a view in addControl, so other controls have no view to
     * remove.
     */
    private fun removeControlView(control: Control) {
        if (control is TorchSwitchControl) {
            removeView(control.view)
        }
    }

    fun getControls(): List<Control> = controls

    fun removeControl(control: Control) {
        removeControlView(control)
        controls.remove(control)
    }

    fun addControl(control: Control) {
        controls.add(control)
        if (control is TorchSwitchControl) {
            val view = control.view
            view.layoutParams = torchButtonParams
            // A null or non-Camera source leaves the view with a null camera.
            view.setCamera(frameSource as? Camera)
            addView(view)
        }
    }

    fun clearControls() {
        controls.forEach {
            removeControlView(it)
        }
        // The views are removed first, while the list still holds every control.
        controls.clear()
    }

    fun setFrameSource(frameSource: FrameSource?) {
        (frameSource as? Camera).also {
            this.frameSource = frameSource
            controls.filterIsInstance<TorchSwitchControl>().forEach { control ->
                control.view.setCamera(it)
            }
        }
    }

    init {
        orientation = HORIZONTAL
    }

    companion object {
        /**
         * A single params object is shared by every torch view: 40 by 40 dp, centered, with a 15
         * dp right margin.
         */
        private val torchButtonParams = LinearLayout.LayoutParams(40.pxFromDp(), 40.pxFromDp()).apply {
            gravity = Gravity.CENTER
            rightMargin = 15.pxFromDp()
        }

        val topLeftLayoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            topMargin = 15.pxFromDp()
            leftMargin = 15.pxFromDp()
        }
    }
}
