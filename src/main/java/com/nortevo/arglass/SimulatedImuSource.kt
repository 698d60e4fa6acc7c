package com.nortevo.arglass

/**
 * Supplies the sample content for each simulated tick.
 */
fun interface SimulatedImuSource {
    /**
     * The stationary display source ignores index and copies both timestamps into the sample.
     */
    fun sample(
        index: Long,
        deviceTimeNanos: Long,
        hostTimeNanos: Long,
    ): ImuSample
}
