package com.nortevo.arglass

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PhoneAtwDisplayPolicyTest {
    private fun mono(hz: Int) = GlassesDisplayProfile("mono$hz", 1920, 1080, hz, GlassesDisplayLayout.MONO_2D)
    private val stereo = GlassesDisplayProfile("sbs", 3840, 1080, 60, GlassesDisplayLayout.FULL_SBS_3D)
    private val profiles = listOf(mono(60), mono(90), mono(120), stereo)

    @Test
    fun singleBufferPicksTheLowestMonoRateCoveringThePhone() {
        assertEquals(mono(90), PhoneAtwDisplayPolicy.selectSingleBufferProfile(profiles, 89.95f, null))
        // A declared preferred profile wins even when it is not mono.
        assertEquals(stereo, PhoneAtwDisplayPolicy.selectSingleBufferProfile(profiles, 120f, stereo))
        // Above every mono rate: the highest rate the phone can also run.
        assertEquals(
            mono(90),
            PhoneAtwDisplayPolicy.selectSingleBufferProfile(profiles, 144f, null, listOf(60f, 90f, 144f)),
        )
        assertThrows(IllegalStateException::class.java) {
            PhoneAtwDisplayPolicy.selectSingleBufferProfile(listOf(stereo), 60f, null)
        }
    }
}
