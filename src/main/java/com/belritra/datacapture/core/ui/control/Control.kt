package com.belritra.datacapture.core.ui.control

/** A control that a data capture view can show over the camera preview. */
interface Control
