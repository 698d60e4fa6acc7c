/*
 * An opened output's rendering surface and active mode, with frame counters; close it to end the
 * session.
 */
package com.nortevo.usbdisplay

import android.view.Surface

interface DisplaySession : AutoCloseable {
  val surface: Surface
  val mode: DisplayMode
  fun stats(): FrameStats
}
