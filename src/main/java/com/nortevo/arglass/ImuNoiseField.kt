package com.nortevo.arglass

/**
 * Single named IMU noise value with an optional unit label.
 */
public data class ImuNoiseField(
    val name: String,
    val value: Float,
    val unit: String? = null
)
