/*
 * Checks that waitTill calls its condition until it returns true, here on the third call. When the
 * condition never holds within forMs, it fails with an AssertionError naming the wait and the
 * label.
 */
package com.belritra.datacapture.reactnative.core.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TestUtilsTest {

    @Test
    fun waitTillPollsUntilTrueOrThrows() {
        var calls = 0
        waitTill("third check") { ++calls == 3 }
        assertEquals(3, calls)

        val error = assertThrows(AssertionError::class.java) { waitTill("never", forMs = 100) { false } }
        assertEquals("Still false after 100ms: never", error.message)
    }
}
