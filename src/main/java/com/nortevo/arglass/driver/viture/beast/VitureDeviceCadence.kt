/*
 * Estimates the device report period from successive timestamps and locks it once a full window of
 * 256 intervals passes its checks; observe is synchronized, so the interval buffer, count and
 * previous timestamp stay consistent across threads.
 */
package com.nortevo.arglass.driver.viture.beast

import kotlin.math.abs

/**
 * Exposes the established report cadence.
 *
 * Once 256 valid intervals establish the clock period, it is kept and returned for every
 * later observation.
 */
class VitureDeviceCadence {
    var periodNanos: Long? = null
        private set

    private var previousTimestamp: Long? = null
    private val intervals = LongArray(WINDOW_INTERVALS)
    private var count = 0

    @Synchronized
    fun observe(timestampNanos: Long): Long? {
        // Once the period is locked, later timestamps are no longer tracked.
        periodNanos?.let { return it }
        val previous = previousTimestamp
        previousTimestamp = timestampNanos
        if (previous == null) return null

        val interval = timestampNanos - previous
        // A repeated timestamp is skipped without resetting the window.
        if (interval == 0L) return null
        if (interval !in 200_000L..20_000_000L) {
            // An out-of-range interval restarts calibration.
            count = 0
            return null
        }
        intervals[count++] = interval
        if (count < WINDOW_INTERVALS) return null

        val firstHalf = intervals.take(HALF_WINDOW).sum()
        val secondHalf = intervals.drop(HALF_WINDOW).sum()
        val estimate = (firstHalf + secondHalf) / WINDOW_INTERVALS
        // The count is reset before the checks, so a rejected window starts over.
        count = 0
        // The two halves must agree within 2% of the larger one: 128,000,000 and 126,000,000
        // differ by 2,000,000, which is under the 2,560,000 limit.
        if (abs(firstHalf - secondHalf) > maxOf(firstHalf, secondHalf) / 50L) return null
        if (intervals.any { it !in estimate / 2..3 * estimate / 2 }) return null
        periodNanos = estimate
        return estimate
    }

    companion object {
        const val WINDOW_INTERVALS = 256
        private const val HALF_WINDOW = WINDOW_INTERVALS / 2
    }
}
