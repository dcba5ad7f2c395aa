/*
 * Routes error and info messages to the Android log under one fixed tag, while exceptions go to
 * printStackTrace instead of through that tag.
 */
package com.belritra.datacapture.core.internal.module.logging

import android.util.Log
import kotlin.jvm.JvmStatic

internal object CoreLogger {

    @JvmStatic
    fun logError(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun logInfo(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun logException(e: Exception) {
        e.printStackTrace()
    }

    @JvmStatic
    fun logErrorWithException(message: String, e: Exception) {
        Log.e(TAG, message)
        e.printStackTrace()
    }

    private const val TAG = "sdc-core"
}
