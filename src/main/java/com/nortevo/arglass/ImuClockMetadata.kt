/*
 * Pairs the device and host IMU time sources with a source identifier.
 */
package com.nortevo.arglass

data class ImuClockMetadata(
    val deviceTimeSource: ImuDeviceTimeSource,
    val hostTimeSource: ImuHostTimeSource,
    val sourceId: String,
) {
    /**
     * Empty or whitespace-only ids throw IllegalArgumentException.
     */
    init {
        require(sourceId.isNotBlank())
    }
}
