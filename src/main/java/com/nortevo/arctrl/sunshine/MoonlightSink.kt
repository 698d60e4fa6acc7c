/*
 * Describes a sink reached at an address and port with a control path; width and height default to
 * 1920 by 1080.
 */
package com.nortevo.arctrl.sunshine

data class MoonlightSink(
    val deviceId: String,
    val name: String,
    val gsUniqueId: String,
    val address: String,
    val port: Int,
    val controlPath: String,
    val width: Int = DEFAULT_WIDTH,
    val height: Int = DEFAULT_HEIGHT
) {
    companion object {
        const val DEFAULT_WIDTH = 1920
        const val DEFAULT_HEIGHT = 1080
    }
}
