package com.belritra.datacapture.core.internal.sdk.utils

import android.content.res.Resources
import kotlin.math.roundToInt

/** Converts this many dp to pixels with the display density of the device. */
fun Int.pxFromDp(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
