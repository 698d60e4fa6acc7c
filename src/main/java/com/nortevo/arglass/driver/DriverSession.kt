package com.nortevo.arglass.driver

import com.nortevo.arglass.ArparaControls
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.LuciControls
import com.nortevo.arglass.VitureBeastControls
import java.io.Closeable

/**
 * One open connection to glasses, as a driver returns it. Every member but [close] has a default
 * for drivers that cannot offer it.
 */
interface DriverSession : Closeable {
    /** Returns false when the profile is not one this session can set. */
    fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean = false

    /** Null when the device cannot report its current mode. */
    fun queryDisplayProfile(): GlassesDisplayProfile? = null

    fun queryCenterProjection(): GlassesOpticalProjection? = null

    /** The model as the open session resolved it (e.g. with the measured sample period). */
    val resolvedModel: GlassesModel? get() = null

    /** The profile phone tracking asks for, when the session prefers one. */
    val phoneTrackingDisplayProfile: GlassesDisplayProfile? get() = null

    /** Stereo profiles phone tracking may use; null leaves the choice to the model. */
    val phoneTrackingStereoProfiles: List<GlassesDisplayProfile>? get() = null

    /** Profiles valid for single-buffer output; empty leaves the choice to the model. */
    val singleBufferDisplayProfiles: List<GlassesDisplayProfile> get() = emptyList()

    /** Called once the display mode is settled, before samples are consumed. */
    fun preparePhoneTracking() {}

    /** The source id of the display VSync carried in IMU reports, if the session delivers it. */
    val reportDisplayVsyncSource: String? get() = null

    val luciControls: LuciControls? get() = null
    val arparaControls: ArparaControls? get() = null
    val vitureBeastControls: VitureBeastControls? get() = null

    override fun close()
}
