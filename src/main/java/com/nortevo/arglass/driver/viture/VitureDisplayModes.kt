/*
 * Holds a fixed table that pairs each display profile with one integer mode code for standard mode
 * and another for native mode, and translates between profiles and codes in both directions.
 * decode and encode scan the list in order and take the first match, so list order settles any
 * duplicate. The exported profile lists and defaults are all derived from the same table, either
 * by position or by filtering on code sets.
 */
package com.nortevo.arglass.driver.viture

import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile

internal object VitureDisplayModes {
    /** A display profile with its mode code in standard mode (if any) and in native mode. */
    private data class Entry(val profile: GlassesDisplayProfile, val standard: Int?, val native: Int)
    /**
     * The two 60Hz sizes 1920x1080 and 3840x1080 get fixed beast-mode ids without checking stereo.
     * Every other size gets a built id: for example 1920,1200,90 mono becomes
     * "viture_mode_2d_1920_1200_90".
     */
    private fun entry(width: Int, height: Int, rate: Int, stereo: Boolean, standard: Int?, native: Int): Entry {
        val id = when {
            width == 1920 && height == 1080 && rate == 60 -> "viture_beast_mode_2d_1920_1080_60"
            width == 3840 && height == 1080 && rate == 60 -> "viture_beast_mode_full_sbs_3840_1080_60"
            else -> "viture_mode_${if (stereo) "full_sbs" else "2d"}_${width}_${height}_$rate"
        }
        val layout =
            if (stereo) GlassesDisplayLayout.FULL_SBS_3D
            else GlassesDisplayLayout.MONO_2D
        return Entry(GlassesDisplayProfile(id, width, height, rate, layout), standard, native)
    }

    /**
     * Order matters because default2d and default3d read entries 0 and 1. The last two rows have
     * no standard code, so they are missing from standardProfiles and cannot be encoded in
     * standard mode.
     */
    private val entries = listOf(
        entry(1920, 1080, 60, false, 0x31, 0x31),
        entry(3840, 1080, 60, true, 0x32, 0x37),
        entry(1920, 1080, 90, false, 0x33, 0x32),
        entry(1920, 1080, 120, false, 0x34, 0x33),
        entry(3840, 1080, 90, true, 0x35, 0x38),
        entry(1920, 1200, 60, false, 0x41, 0x34),
        entry(3840, 1200, 60, true, 0x42, 0x3A),
        entry(1920, 1200, 90, false, 0x43, 0x35),
        entry(1920, 1200, 120, false, 0x44, 0x36),
        entry(3840, 1200, 90, true, 0x45, 0x3B),
        entry(3840, 1080, 120, true, null, 0x39),
        entry(3840, 1200, 120, true, null, 0x3C),
    )
    val standardProfiles = entries.filter { it.standard != null }.map { it.profile }
    val default2d = entries[0].profile
    val default3d = entries[1].profile
    /**
     * Bypass codes are checked against the standard column and native codes against the native
     * column. For example, standard 0x35 selects 3840x1080@90 stereo.
     */
    private val beastBypassCodes = setOf(0x31, 0x35, 0x41, 0x45)
    private val beastNativeCodes = setOf(0x31, 0x33, 0x34, 0x36, 0x37, 0x3A)
    val beastBypassProfiles = entries.filter { it.standard in beastBypassCodes }.map { it.profile }
    val beastNativeProfiles = entries.filter { it.native in beastNativeCodes }.map { it.profile }
    /** The 1920x1200@120Hz 2D native mode. */
    val beastPhoneTrackingProfile = entries.single { it.native == 0x36 }.profile

    /**
     * An unknown profile, or one whose code is null in the chosen mode, makes the let chain null,
     * so "== true" turns it into false. For example, 3840x1080@120 in standard mode gives false.
     */
    fun isSupportedByBeast(profile: GlassesDisplayProfile, nativeMode: Boolean): Boolean =
        encode(profile, nativeMode)?.let { if (nativeMode) it in beastNativeCodes else it in beastBypassCodes } == true
    /**
     * A null standard code never equals an Int, so those rows decode only in native mode. An
     * unmatched code gives null.
     */
    fun decode(value: Int, nativeMode: Boolean): GlassesDisplayProfile? =
        entries.firstOrNull { (if (nativeMode) it.native else it.standard) == value }?.profile
    /**
     * The match uses data-class equality on the whole profile, id included.
     */
    fun encode(profile: GlassesDisplayProfile, nativeMode: Boolean): Int? =
        entries.firstOrNull { it.profile == profile }?.let { if (nativeMode) it.native else it.standard }
}
