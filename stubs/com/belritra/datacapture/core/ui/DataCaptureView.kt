// Stand-in for the data-capture SDK core's DataCaptureView, which can't be had here: the view that
// shows the camera preview with its controls laid over it.
package com.belritra.datacapture.core.ui

import android.content.Context
import android.widget.RelativeLayout

class DataCaptureView(context: Context) : RelativeLayout(context)
