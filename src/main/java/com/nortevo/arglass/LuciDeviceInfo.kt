/*
 * Groups five device identity strings: versions, serials and hardware info.
 */
package com.nortevo.arglass

data class LuciDeviceInfo(
    val hardwareVersion: String,
    val firmwareVersion: String,
    val productSerial: String,
    val boardSerial: String,
    val hardwareInfo: String,
)
