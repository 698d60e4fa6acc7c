/*
 * Builds the RayNeo Air display profiles from a layout and refresh rate and lists them: mono at 60
 * and 120 Hz, then stereo at 60 Hz.
 */
package com.nortevo.arglass.driver.rayneo.airfamily

import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile

/** Display modes advertised for RayNeo Air glasses. */
object RayneoAirDisplayModeProtocol {
    private fun profile(layout: GlassesDisplayLayout, refreshHz: Int): GlassesDisplayProfile {
        // Side-by-side 3D doubles the horizontal resolution.
        val pixelWidth = if (layout == GlassesDisplayLayout.FULL_SBS_3D) 3840 else 1920
        val pixelHeight = 1080
        // The id joins the lowercased layout name and the rate, so FULL_SBS_3D at 60 becomes
        // rayneo_air_full_sbs_3d_60, at 3840x1080.
        return GlassesDisplayProfile("rayneo_air_${layout.name.lowercase()}_$refreshHz", pixelWidth, pixelHeight, refreshHz, layout)
    }

    val mono60 = profile(GlassesDisplayLayout.MONO_2D, 60)
    val mono120 = profile(GlassesDisplayLayout.MONO_2D, 120)
    val stereo60 = profile(GlassesDisplayLayout.FULL_SBS_3D, 60)
    val profiles = listOf(mono60, mono120, stereo60)
}
