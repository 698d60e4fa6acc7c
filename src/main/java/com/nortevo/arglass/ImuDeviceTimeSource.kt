/*
 * Chooses the device time basis: a device counter or summed report intervals.
 */
package com.nortevo.arglass

enum class ImuDeviceTimeSource { DEVICE_COUNTER, ACCUMULATED_REPORT_INTERVALS }
