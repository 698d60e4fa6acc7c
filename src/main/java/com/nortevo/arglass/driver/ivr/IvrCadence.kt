/*
 * Estimates a steady period from successive timestamps. Intervals inside 100_000..50_000_000 are
 * gathered in batches of 32. Once at least 28 in a batch lie near the batch median, that median is
 * latched and returned on every later call.
 */
package com.nortevo.arglass.driver.ivr

import kotlin.math.absoluteValue

internal class IvrCadence {
    private val intervals = ArrayList<Long>(32)
    private var previous: Long? = null
    private var periodNanos: Long? = null

    fun observe(timestamp: Long): Long? {
        periodNanos?.let { return it }
        val interval = previous?.let { timestamp - it }
        previous = timestamp
        if (interval == null || interval !in 100_000L..50_000_000L) return null

        intervals.add(interval)
        if (intervals.size < 32) return null
        val candidate = intervals.sorted()[intervals.size / 2]
        // The tolerance is a quarter of the median, but never below 100_000; for a median of
        // 1_000_000 that is ±250_000.
        val stable = intervals.count { (it - candidate).absoluteValue <= maxOf(100_000L, candidate / 4) }
        intervals.clear()
        if (stable >= 28) periodNanos = candidate
        return periodNanos
    }
}
