package com.belritra.datacapture.reactnative.core.utils

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
fun promise(): TestPromise = TestPromise()

/**
 * Polls [condition] every [pollIntervalMs] until it returns true or [forMs] elapses.
 * Throws AssertionError with [conditionDescription] if the timeout is reached.
 */
fun waitTill(
    conditionDescription: String,
    forMs: Long = 5_000,
    condition: () -> Boolean,
) {
    val pollIntervalMs = 50L
    val maxAttempts = forMs / pollIntervalMs
    // The range is inclusive, so 5000ms gives 101 checks and 101 sleeps (about 5050ms). A forMs
    // below 50 still checks once.
    for (attempt in 0..maxAttempts) {
        if (condition()) return
        Thread.sleep(pollIntervalMs)
    }
    throw AssertionError("Still false after ${forMs}ms: $conditionDescription")
}
