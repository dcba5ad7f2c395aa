/*
 * Checks that the handler's listener receives a view set before the listener was registered and
 * one set after it. Setting null in between delivers nothing, since only early and late arrive.
 */
package com.belritra.datacapture.reactnative.core.handler

import com.belritra.datacapture.core.ui.DataCaptureView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataCaptureViewHandlerTest {

    @Test
    fun handsTheViewToTheListenerWhicheverComesFirst() {
        val context = RuntimeEnvironment.getApplication()
        val received = mutableListOf<DataCaptureView>()
        val early = DataCaptureView(context)
        DataCaptureViewHandler.dataCaptureView = early
        DataCaptureViewHandler.setViewListener { received += it }
        DataCaptureViewHandler.dataCaptureView = null
        val late = DataCaptureView(context)
        DataCaptureViewHandler.dataCaptureView = late

        assertEquals(listOf(early, late), received)
        // The handler's view is shared state, so the test clears it before ending.
        DataCaptureViewHandler.dataCaptureView = null
    }
}
