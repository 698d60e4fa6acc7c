/*
 * Gathers the message ids and mode values used with Beast glasses, the display profiles they
 * offer, and the decoding of one- or two-byte control replies, while packet framing and parsing
 * are handed unchanged to VitureV2Protocol.
 */
package com.nortevo.arglass.driver.viture.beast

import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.driver.viture.VitureDisplayModes
import com.nortevo.arglass.driver.viture.raw.VitureV2Protocol

object VitureBeastProtocol {
    const val SET_BYPASS_DISPLAY_MODE = 321
    const val GET_BYPASS_DISPLAY_MODE = 12609
    const val BYPASS_DISPLAY_MODE_RESPONSE = 20801
    const val SET_NATIVE_DISPLAY_MODE = 322
    const val GET_NATIVE_DISPLAY_MODE = 12610
    const val NATIVE_DISPLAY_MODE_RESPONSE = 20802
    const val SET_NATIVE_DOF = 323
    const val GET_NATIVE_DOF = 12611
    const val NATIVE_DOF_RESPONSE = 20803
    const val NATIVE_DOF_OFF = 0

    const val RAW_IMU_REPORT = 29449
    const val SET_NATIVE_MODE = 320
    const val BYPASS_MODE = 0
    const val NATIVE_MODE = 1

    val twoDimensionalProfile: GlassesDisplayProfile = VitureDisplayModes.default2d

    val fullSbs3dProfile: GlassesDisplayProfile = VitureDisplayModes.default3d

    /**
     * distinct() drops profiles present in both lists and keeps the first occurrence, so bypass
     * profiles come first.
     */
    val displayProfiles: List<GlassesDisplayProfile> =
        (VitureDisplayModes.beastBypassProfiles + VitureDisplayModes.beastNativeProfiles).distinct()

    const val SET_BYPASS_DISPLAY_RESPONSE = 8513
    const val SET_NATIVE_DISPLAY_RESPONSE = 8514
    const val SET_NATIVE_DOF_RESPONSE = 8515
    const val GET_NATIVE_MODE = 12608
    const val SET_NATIVE_MODE_RESPONSE = 8512
    const val NATIVE_MODE_RESPONSE = 20800

    data class ControlReply(val status: Int, val value: Int?) {
        val successfulValue: Int?
            get() = value.takeIf { status == 0 }
    }

    /**
     * Reads byte 0 as the unsigned status and byte 1, if present, as the unsigned value, so [0x00,
     * 0x05] gives status 0 and value 5. An empty payload, or status 0 with no value byte, yields
     * null, while a nonzero status alone is kept with a null value.
     */
    fun decodeControlReply(payload: ByteArray): ControlReply? {
        val status = payload.firstOrNull()?.toInt()?.and(0xff) ?: return null
        val value = payload.getOrNull(1)?.toInt()?.and(0xff)
        if (status == 0 && value == null) return null
        return ControlReply(status = status, value = value)
    }

    fun command(messageId: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        VitureV2Protocol.command(messageId, payload)

    fun decode(bytes: ByteArray, length: Int): VitureV2Protocol.Packet? =
        VitureV2Protocol.decode(bytes, length)
}
