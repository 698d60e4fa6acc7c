/*
 * Bundles a sensor-from-eye mounting rotation with its source kind and identifier.
 */
package com.nortevo.arglass

public data class ImuMountingCalibration(
    val sensorFromEye: ImuMountingRotation,
    val source: ImuMountingSource,
    val sourceId: String
)
