/*
 * Holds what phone-side tracking was set up with: glasses model, chosen display profile, IMU
 * calibration and center projection. With a null display, isFullSbsOutput is false.
 */
package com.nortevo.arglass

internal data class PhoneAtwConfiguration(
    val model: GlassesModel,
    val display: GlassesDisplayProfile?,
    val imuCalibration: ImuCalibrationData?,
    val centerFov: GlassesTangentFov?,
    val imuProtocolResponse: ImuProtocolResponse? = null,
    val centerProjection: GlassesOpticalProjection? = null,
    val mcuTimingEndpoint: XrealMcuTimingEndpoint? = null,
    val reportDisplayVsyncSource: String? = null,
) {
    val isFullSbsOutput: Boolean
        get() = display?.layout == GlassesDisplayLayout.FULL_SBS_3D
}
