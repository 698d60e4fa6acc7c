/*
 * Width, height, frame rate and bit rate for one AirPlay stream.
 */
package com.nortevo.arctrl.airplay

data class AirPlayVideoProfile(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitRate: Int,
)
