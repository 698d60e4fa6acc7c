/*
 * Turns a vsync timestamp carried in an IMU report into a host-clock vsync time. The sample
 * overload keeps only reports that have transport metadata and clock info and use the device
 * counter, then calls the synchronized overload, which keeps the last accepted stamp.
 */
package com.nortevo.arglass

class ReportDisplayVsync {
    private var previous: Long? = null

    fun observe(sample: ImuSample, sourceId: String): DisplayVsyncSample? {
        val stamp = sample.transportMetadata?.vsyncTimestampNanos ?: return null
        val clock = sample.clock ?: return null
        if (clock.deviceTimeSource != ImuDeviceTimeSource.DEVICE_COUNTER) return null
        return observe(
            reportDeviceNanos = sample.deviceTimestampNanos,
            stamp = stamp,
            receiptHostNanos = sample.hostTimestampNanos,
            sourceId = sourceId,
            hostTimeSource = clock.hostTimeSource,
        )
    }

    @Synchronized
    fun observe(
        reportDeviceNanos: Long,
        stamp: Long,
        receiptHostNanos: Long,
        sourceId: String,
        hostTimeSource: ImuHostTimeSource,
    ): DisplayVsyncSample? {
        if (stamp <= 0) return null
        // Example: a report at device time 5_000_000 with stamp 3_000_000 gives a latency of
        // 2_000_000, so a receipt at host time 10_000_000 yields a vsync at 8_000_000.
        val latency = reportDeviceNanos - stamp
        // The latency must lie within one second, and the receipt time must exceed it so the
        // derived host time stays positive.
        if (latency !in 0L..MAX_VSYNC_TO_REPORT_NANOS ||
            receiptHostNanos <= latency
        ) return null
        // Stamps must strictly increase; repeated or older vsyncs are dropped.
        val last = previous
        if (last != null && stamp <= last) return null
        previous = stamp
        return DisplayVsyncSample(stamp, receiptHostNanos - latency, sourceId, hostTimeSource)
    }

    private companion object { const val MAX_VSYNC_TO_REPORT_NANOS = 1_000_000_000L }
}
