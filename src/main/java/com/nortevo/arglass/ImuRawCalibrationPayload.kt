package com.nortevo.arglass

/**
 * A preserved IMU calibration payload with a format tag and an optional
 * integer id.
 */
public data class ImuRawCalibrationPayload(
    val format: String,
    val id: Int? = null,
    val bytes: ByteArray
)
