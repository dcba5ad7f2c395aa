package com.belritra.datacapture.reactnative.core.utils

import com.facebook.react.bridge.Promise

/** Records how a bridge call settled its promise, so a test can wait for it and check the result. */
class TestPromise : Promise {
    var resolveValue: Any? = null
        private set
    var rejectCode: String? = null
        private set
    var rejectMessage: String? = null
        private set
    var rejectThrowable: Throwable? = null
        private set

    // Set last, after the values above, so a thread that sees the flag also sees the values.
    @Volatile
    var isResolved = false
        private set
    @Volatile
    var isRejected = false
        private set

    override fun resolve(value: Any?) {
        resolveValue = value
        isResolved = true
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?) {
        rejectCode = code
        rejectMessage = message
        rejectThrowable = throwable
        isRejected = true
    }
}
