/*
 * Declares one internal IMU clock description for the Goovis G3-family package.
 */
package com.nortevo.arglass.driver.goovis.g3family

import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource

/**
 * Device timestamps come from accumulated report intervals, and host timestamps come from
 * monotonic transport arrival.
 */
internal val GOOVIS_IMU_CLOCK = ImuClockMetadata(
    ImuDeviceTimeSource.ACCUMULATED_REPORT_INTERVALS,
    ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
    "goovis.report-interval-ms",
)
