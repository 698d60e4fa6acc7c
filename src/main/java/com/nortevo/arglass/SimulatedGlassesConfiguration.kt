/*
 * Describes simulated glasses and checks the description when it is built. Any broken rule makes
 * require throw IllegalArgumentException.
 */
package com.nortevo.arglass

/**
 * Pure-software glasses description used by [SimulatedGlasses].
 */
data class SimulatedGlassesConfiguration(
    val name: String,
    val samplePeriodNanos: Long,
    val calibration: ImuCalibrationData,
    val projection: GlassesOpticalProjection,
    val displayProfiles: List<GlassesDisplayProfile>,
    val initialProfile: GlassesDisplayProfile,
    val axisCount: Int = 6,
    val supportsDeviceCooperation: Boolean = false,
) {
    init {
        require(name.isNotBlank())
        require(samplePeriodNanos > 0)
        require(axisCount == 6 || axisCount == 9)
        // The initial profile must be one of the listed profiles.
        require(displayProfiles.isNotEmpty() && initialProfile in displayProfiles)
        // Profile ids must be unique, and a duplicate id fails this check.
        require(displayProfiles.map(GlassesDisplayProfile::id).distinct().size == displayProfiles.size)
        require(
            displayProfiles.all {
                it.width > 0 && it.height > 0 && it.refreshRateHz > 0
            },
        )
        // Only projections marked as simulated configuration are accepted.
        require(projection.source == GlassesProjectionSource.SIMULATED_CONFIGURATION)
    }
}
