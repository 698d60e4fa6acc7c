/*
 * Holds the width, height, bitrate and fps decoded from a peer's MIRR start request.
 */
package com.nortevo.usbdisplay.sagetech.driver

object MirrorMessages {
    data class StartMirrorRequest(
        val width: Int,
        val height: Int,
        val bitrate: Int,
        val fps: Int
    )
}
