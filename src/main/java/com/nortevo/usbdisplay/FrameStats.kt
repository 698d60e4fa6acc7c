/*
 * Snapshot of accepted, dropped and failed frame counts, plus the latest error text or null.
 */
package com.nortevo.usbdisplay

data class FrameStats(
  val accepted: Long,
  val dropped: Long,
  val failed: Long,
  val lastError: String?,
)
