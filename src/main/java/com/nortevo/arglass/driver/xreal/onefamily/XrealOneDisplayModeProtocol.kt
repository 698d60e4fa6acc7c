package com.nortevo.arglass.driver.xreal.onefamily

import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.XrealOneModeProbe

/**
 * The One family's DisplayPort modes: EDID candidates 1-8 of [XrealOneModeProbe] (1920x1080 and
 * 3840x1080 at 60-120 Hz), written with input mode 0 (mono) or 1 (side by side), the two layouts
 * the probe may write.
 */
internal object XrealOneDisplayModeProtocol : XrealOneDpDisplayModeProtocol {
    private val entries = XrealOneModeProbe.candidates
        .filter { it.edid in 1..8 }
        .map {
            val stereo = it.width == 3840
            xrealOneDisplayProfile(
                profileIdPrefix = "xreal_one_edid_",
                edid = it.edid,
                inputMode = if (stereo) 1 else 0,
                width = it.width,
                height = it.height,
                refreshRateHz = it.hz,
                layout = if (stereo) GlassesDisplayLayout.FULL_SBS_3D else GlassesDisplayLayout.MONO_2D,
            )
        }

    override val profiles: List<GlassesDisplayProfile> = entries.map { it.profile }

    override fun decodeProfile(edid: Int): GlassesDisplayProfile =
        entries.firstOrNull { it.command.edid == edid }?.profile
            ?: throw IllegalArgumentException("Unknown One EDID $edid")

    override fun encodeProfile(profile: GlassesDisplayProfile): XrealOneDisplayModeCommand =
        entries.firstOrNull { it.profile == profile }?.command
            ?: throw IllegalArgumentException("Profile ${profile.id} is not a One display mode")
}
