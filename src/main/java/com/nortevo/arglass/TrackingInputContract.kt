package com.nortevo.arglass

/** The IMU input requirements of a tracker. */
interface TrackingInputContract {
    val experimentalAssumptions: String?

    /**
     * Nullable, so a tracker may declare no fixed sample period.
     */
    val nominalSamplePeriodNanos: Long?

    val resolvesSamplePeriodOnOpen: Boolean
}
