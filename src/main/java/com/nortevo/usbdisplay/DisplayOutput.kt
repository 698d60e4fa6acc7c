/*
 * Names one display output and lists the modes it can be opened in.
 */
package com.nortevo.usbdisplay

data class DisplayOutput(
  val id: String,
  val name: String,
  val modes: List<DisplayMode>,
)
