/*
 * Keeps one DataCaptureView and one ViewListener, so that whichever of the two arrives second
 * fires onViewDeserialized. Setting the listener replays a view that is already stored, and
 * storing a non-null view notifies a listener that is already set.
 */
package com.belritra.datacapture.reactnative.core.handler

import com.belritra.datacapture.core.ui.DataCaptureView

object DataCaptureViewHandler {

    fun interface ViewListener {
        fun onViewDeserialized(view: DataCaptureView)
    }

    private var viewListener: ViewListener? = null
    internal fun setViewListener(viewListener: ViewListener) {
        this.viewListener = viewListener
        dataCaptureView?.let {
            viewListener.onViewDeserialized(it)
        }
    }

    internal var dataCaptureView: DataCaptureView? = null
        set(value) {
            field = value
            // Clearing the view with null notifies no one.
            if (value != null) {
                viewListener?.onViewDeserialized(value)
            }
        }
}
