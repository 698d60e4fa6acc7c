package com.nortevo.arglass

/**
 * IMU-only input assumptions. The sample period, when present, must be positive.
 */
public data class ImuInputContract(
    val vendorReport: XrealImuReportContract? = null,
    override val nominalSamplePeriodNanos: Long? = null,
    override val resolvesSamplePeriodOnOpen: Boolean = false,
    override val experimentalAssumptions: String? = null
) : TrackingInputContract {
    init {
        // Null means no nominal period. Zero or negative periods throw IllegalArgumentException at
        // construction.
        require(nominalSamplePeriodNanos == null || nominalSamplePeriodNanos > 0L)
    }
}
