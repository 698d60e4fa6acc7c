package com.nortevo.arglass

/** IMU noise result: a format tag and its named fields. */
public data class ImuNoiseRecord(
    val format: String,
    val fields: List<ImuNoiseField>
)
