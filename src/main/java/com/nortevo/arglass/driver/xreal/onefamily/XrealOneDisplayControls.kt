/*
 * Exposes a fixed list of display settings backed by native calls, reads and writes them, and
 * remembers each readable write the device confirmed. write() fills the confirmation map that
 * applyPolicy later reads, so the policy uses defaults until a matching write occurs. applyPolicy
 * passes the confirmed refresh rate, luminance and duty to the native brightness policy, then
 * writes confirmed values back, refresh rate first.
 */
package com.nortevo.arglass.driver.xreal.onefamily

import com.nortevo.arglass.NativeBridge
import com.nortevo.arglass.XrealDisplayControls
import com.nortevo.arglass.XrealDisplaySetting
import java.util.function.BooleanSupplier

/** last-write-wins restoration: record the last confirmed target per slot.
 *  restore() throws on the first cancellation or unconfirmed write. */
class XrealOneDisplayControls : XrealDisplayControls {
    override val settings: List<XrealDisplaySetting> = listOf(
        XrealDisplaySetting.OLED_REFRESH_HZ,
        XrealDisplaySetting.ELECTROCHROMIC,
        XrealDisplaySetting.ONE_BRIGHTNESS,
        XrealDisplaySetting.BRIGHTNESS_LEVEL_COUNT,
        XrealDisplaySetting.DUTY,
        XrealDisplaySetting.BRIGHTNESS_ENHANCE,
        XrealDisplaySetting.SPACE_MODE,
        XrealDisplaySetting.SCENE_MODE,
        XrealDisplaySetting.STARTUP_STATE,
        XrealDisplaySetting.SCREEN_DEPTH,
        XrealDisplaySetting.SCREEN_FACTOR,
        XrealDisplaySetting.LUMINANCE,
        XrealDisplaySetting.MAX_LUMINANCE,
    )

    // Confirmed writes keyed by slot. A slot appears here only after a write (or a read-then-confirm)
    // matched the requested value.
    private val confirmedRequests = mutableMapOf<XrealDisplaySetting, Float>()

    override fun read(setting: XrealDisplaySetting): Float {
        // A setting outside the list or not readable fails with IllegalArgumentException.
        require(setting in settings && setting.readable)
        return NativeBridge.xrealOneDisplaySetting(setting.nativeId, false, 0f)
    }

    /** Skips the native write when a readable setting already holds the requested value. */
    override fun write(setting: XrealDisplaySetting, value: Float): Float? {
        require(setting in settings && setting.writable)
        setting.validate(value)
        // ELECTROCHROMIC always goes to the native write, even when a read reports the requested
        // value; a failing read counts as a mismatch rather than an error.
        if (setting != XrealDisplaySetting.ELECTROCHROMIC && setting.readable) {
            val current = runCatching { read(setting) }.getOrNull()
            if (current == value) {
                confirmedRequests[setting] = value
                return value
            }
        }
        // Only a returned value equal to the request is recorded; for a write-only setting the
        // caller gets null.
        val actual = NativeBridge.xrealOneDisplaySetting(setting.nativeId, true, value)
        if (setting.readable && actual == value) {
            confirmedRequests[setting] = value
        }
        return actual.takeIf { setting.readable }
    }

    fun applyPolicy(lowPersistence: Boolean, cancelled: BooleanSupplier): String {
        // Missing slots fall back to 120 Hz, 500 luminance and 95 duty; for example, a confirmed
        // 90f refresh is passed as 90.
        val refresh = (confirmedRequests[XrealDisplaySetting.OLED_REFRESH_HZ]?.toInt()) ?: 120
        val luminance = confirmedRequests[XrealDisplaySetting.LUMINANCE] ?: 500f
        val duty = confirmedRequests[XrealDisplaySetting.DUTY] ?: 95f
        val result = NativeBridge.xrealOneApplyBrightnessPolicy(
            lowPersistence, cancelled, refresh, luminance, duty,
        )
        // Without low persistence only the electrochromic setting is restored
        val toRestore: Map<XrealDisplaySetting, Float> = if (lowPersistence) {
            confirmedRequests.toMap()
        } else {
            confirmedRequests.filterKeys { it == XrealDisplaySetting.ELECTROCHROMIC }.toMap()
        }
        // Refresh rate is restored before the other slots; a cancellation or mismatch there stops
        // the rest.
        toRestore[XrealDisplaySetting.OLED_REFRESH_HZ]?.let {
            restore(cancelled, XrealDisplaySetting.OLED_REFRESH_HZ, it)
        }
        for ((setting, value) in toRestore) {
            if (setting == XrealDisplaySetting.OLED_REFRESH_HZ) continue
            restore(cancelled, setting, value)
        }
        return result
    }

    private fun restore(cancelled: BooleanSupplier, setting: XrealDisplaySetting, value: Float) {
        // Cancellation is checked before each write, so restoration can stop partway with some
        // slots already rewritten.
        check(!cancelled.asBoolean) { "One display restoration cancelled" }
        val actual = write(setting, value)
        check(actual == value) { "One $setting restoration not confirmed: requested=$value actual=$actual" }
    }
}
