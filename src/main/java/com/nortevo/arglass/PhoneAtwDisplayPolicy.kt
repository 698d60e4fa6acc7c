/*
 * Reads the phone's main display refresh rate and the rates it supports at its current resolution.
 * It then picks the glasses display profile for single-buffered tracking, favouring a mono rate at
 * or just above the phone's cadence.
 */
package com.nortevo.arglass

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import kotlin.math.abs

internal object PhoneAtwDisplayPolicy {
    fun primaryRefreshRate(context: Context): Float {
        val manager = context.getSystemService(DisplayManager::class.java)
        val rate = manager?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate
            ?: error("Cannot observe phone display cadence for single buffering")
        // Fails rather than return a zero, negative or non-finite rate, the same values
        // selectSingleBufferProfile rejects.
        check(rate.isFinite() && rate > 0f)
        return rate
    }

    fun primarySupportedRefreshRates(context: Context): List<Float> {
        val display = context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
            ?: return emptyList()
        val mode = display.mode
        // Keeps only modes at the current physical resolution, so the list holds refresh rates
        // reachable without a resolution change; with no display the list is empty.
        return display.supportedModes
            .filter { it.physicalWidth == mode.physicalWidth && it.physicalHeight == mode.physicalHeight }
            .map { it.refreshRate }
    }

    fun selectSingleBufferProfile(
        profiles: List<GlassesDisplayProfile>,
        primaryHz: Float,
        preferred: GlassesDisplayProfile?,
        primarySupportedHz: List<Float> = emptyList(),
    ): GlassesDisplayProfile {
        require(primaryHz.isFinite() && primaryHz > 0f)
        // A preferred profile found among the candidates is returned outright, whatever its layout
        // or rate.
        preferred
            ?.takeIf { it in profiles }
            ?.let { return it }
        val monoProfiles = profiles.filter { it.layout == GlassesDisplayLayout.MONO_2D }
        val monoRefreshRates = monoProfiles.map { it.refreshRateHz }
        // Lowest mono rate covering the phone cadence, else the highest mono rate the phone also supports.
        val targetHz = monoRefreshRates.filter { it + 0.1f >= primaryHz }.minOrNull()
            ?: monoRefreshRates
                .filter { refresh -> primarySupportedHz.any { phone -> abs(phone - refresh) < 0.1f } }
                .maxOrNull()
            ?: preferred?.takeIf { it in monoProfiles }?.refreshRateHz
            ?: monoRefreshRates.maxOrNull()
            ?: error("No declared mono display profile")
        // Example: mono profiles at 60 and 90 Hz. With a 72 Hz phone only 90 passes 90 + 0.1 >=
        // 72, so the target is 90. With a 120 Hz phone neither passes, and if the phone also lists
        // 90 Hz the second step picks 90.
        val matching = monoProfiles.filter { it.refreshRateHz == targetHz }
        // When several profiles share the target rate, the first in list order is used.
        return matching
            .takeIf { preferred in it }?.let { preferred }
            ?: matching.first()
    }
}
