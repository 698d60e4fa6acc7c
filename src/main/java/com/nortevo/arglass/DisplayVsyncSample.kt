/*
 * Holds one vsync sample, with an optional device timestamp and a required host timestamp.
 */
package com.nortevo.arglass

public data class DisplayVsyncSample(
    val deviceTimestampNanos: Long?,
    val hostTimestampNanos: Long,
    val sourceId: String,
    val hostTimeSource: ImuHostTimeSource,
)
