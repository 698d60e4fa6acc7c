/*
 * Declares a tracking input's sample period and assumptions; a non-null nominal period must be
 * positive.
 */
package com.nortevo.arglass

internal data class PoseInputContract(
    override val nominalSamplePeriodNanos: Long? = null,
    override val resolvesSamplePeriodOnOpen: Boolean = false,
    override val experimentalAssumptions: String? = null,
) : TrackingInputContract {
    init {
        nominalSamplePeriodNanos?.let { require(it > 0) }
    }
}
