package com.belritra.datacapture.core.internal.module.ui.control

import android.content.Context
import android.widget.ImageView

/**
 * Base of the image controls. The [setOnReady] block shows the control's current image: it runs
 * when the view is attached, and again whenever the pressed state changes while attached.
 */
open class ControlImageView(context: Context) : ImageView(context) {

    private var onReady: (() -> Unit)? = null

    fun setOnReady(block: () -> Unit) {
        onReady = block
    }

    fun isControlPressed(): Boolean = isPressed

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onReady?.invoke()
    }

    override fun setPressed(pressed: Boolean) {
        val changed = pressed != isPressed
        super.setPressed(pressed)
        if (changed && isAttachedToWindow) onReady?.invoke()
    }
}
