/*
 * Holds optional transport details for one IMU reading; every field defaults to null, so a source
 * sets only the values it reports.
 */
package com.nortevo.arglass

data class ImuTransportMetadata(
    val systemTimestampNanos: Long? = null,
    val sensorTimestampNanos: Long? = null,
    val dataMask: Int? = null,
    val magneticFieldFresh: Boolean? = null,
    val imuId: Int? = null,
    val frameId: Long? = null,
    val gyroscopeNumerator: Float? = null,
    val accelerometerNumerator: Float? = null,
    val magnetometerNumerator: Float? = null,
    val outputNumeratorMask: Int? = null,
    val groupDelay: Float? = null,
    val vsyncTimestampNanos: Long? = null,
    val batchDurationNanos: Long? = null,
    val measurementDelayNanos: Long? = null,
)
