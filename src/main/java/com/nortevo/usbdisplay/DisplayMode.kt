/*
 * Describes one video mode; construction throws IllegalArgumentException unless width, height and
 * refresh are all positive.
 */
package com.nortevo.usbdisplay

data class DisplayMode(val width: Int, val height: Int, val refreshHz: Int) {
  init {
    require(width > 0 && height > 0 && refreshHz > 0)
  }

  override fun toString(): String = "${width}\u00d7${height} @ ${refreshHz}Hz"
}
