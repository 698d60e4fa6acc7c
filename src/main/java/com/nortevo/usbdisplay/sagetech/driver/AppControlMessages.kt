/*
 * Plain value holders for parsed app-control replies; ResolutionList also renders its entries as
 * one comma-separated summary line.
 */
package com.nortevo.usbdisplay.sagetech.driver

object AppControlMessages {
    data class DeviceInfo(val deviceVersion: String)
    class ResolutionList(val items: List<ResolutionInfo>) {
        fun summary(): String = items.joinToString { "${it.width}${it.height}@${it.fps}(idx=${it.index})" }
    }
    data class ResolutionInfo(val width: Int, val height: Int, val fps: Int, val index: Int)
}
