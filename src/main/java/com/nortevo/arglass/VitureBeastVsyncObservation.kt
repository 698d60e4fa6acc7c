/*
 * Counts vsync reports and advancing events, with optional mean interval and last age.
 */
package com.nortevo.arglass

data class VitureBeastVsyncObservation(
    val reports: Int,
    val advancingEvents: Int,
    val meanIntervalNanos: Long?,
    val lastAgeNanos: Long?
)
