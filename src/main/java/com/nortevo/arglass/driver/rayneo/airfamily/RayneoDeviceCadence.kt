package com.nortevo.arglass.driver.rayneo.airfamily

import kotlin.math.abs

internal class RayneoDeviceCadence {
    private var previousTick: Long? = null
    private val intervals = LongArray(TRAINING_INTERVALS)
    private var count = 0
    var periodNanos: Long? = null
        private set

    /**
     * Collects tick intervals until a full window agrees on a median period,
     * then locks that period in and returns it on every later call.
     */
    fun observe(tick: Long, tickNanos: Long): Long? {
        periodNanos?.let { return it }
        val previous = previousTick
        previousTick = tick
        if (previous == null) return null
        // The device counter is 32 bits wide and wraps around.
        val interval = ((tick - previous) and 0xffff_ffffL) * tickNanos
        // Out-of-range gaps are skipped, but previousTick has already moved on.
        if (interval !in MIN_HID_PERIOD_NANOS until MAX_CLASSIFY_PERIOD_NANOS) return null
        intervals[count++] = interval
        if (count != intervals.size) return null
        val sorted = intervals.sorted()
        val median = (sorted[TRAINING_INTERVALS / 2 - 1] + sorted[TRAINING_INTERVALS / 2]) / 2L
        // An interval agrees if it is within one tick or a quarter of the median, whichever is
        // larger, and 56 of the 64 must agree.
        val votes = intervals.count { abs(it - median) <= maxOf(tickNanos, median / 4) }
        // A rejected window is discarded whole, and training restarts with fresh intervals.
        count = 0
        if (votes < MIN_CADENCE_VOTES) return null
        periodNanos = median
        return median
    }

    private companion object {
        const val TRAINING_INTERVALS = 64
        const val MIN_CADENCE_VOTES = 56
        const val MIN_HID_PERIOD_NANOS = 200_000L
        const val MAX_CLASSIFY_PERIOD_NANOS = 20_000_001L
    }
}
