/*
 * Tracking input contract tied to a cooperation protocol, declaring no fixed sample period, no
 * period resolved on open, and no assumptions.
 */
package com.nortevo.arglass

internal data class CooperativeInputContract(
    val protocol: DeviceCooperationProtocol,
) : TrackingInputContract {
    override val nominalSamplePeriodNanos: Long? = null
    override val resolvesSamplePeriodOnOpen: Boolean = false
    override val experimentalAssumptions: String? = null
}
