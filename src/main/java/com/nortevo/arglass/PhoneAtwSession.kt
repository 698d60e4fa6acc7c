/*
 * Opens glasses for phone-side tracking or vendor raw capture, applies a display profile, and
 * relays the session's callbacks to a sink. The private open builds a Relay, opens the session
 * with it on a direct executor, then constructs this class. Construction runs display selection
 * and configure at once, and if that throws, the opened session is closed. Samples reach the sink
 * only between startSamples and stopSamples, while status messages and calibration pass at all
 * times. The configuration is replaced whole on a profile change or calibration refresh, so
 * readers on other threads see one complete snapshot.
 */
package com.nortevo.arglass

import android.content.Context
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor

/**
 * For models whose display mode is set by hand, nothing is written. The requested profile is
 * returned as if applied, after checking the session is still open. Otherwise
 * DisplayModeTransition queries and writes the mode.
 */
internal fun ArGlassesSession.selectTrackingDisplay(
    requested: GlassesDisplayProfile,
    isOpen: () -> Boolean,
    status: (String) -> Unit,
): GlassesDisplayProfile {
    if (model.requiresManualDisplayMode) {
        if (!isOpen()) throw CancellationException("Display session closed")
        status("${model.displayName}: assuming manually selected layout ${requested.layout}")
        return requested
    }
    // A null from the transition falls back to the requested profile, so a normal return always
    // yields a profile.
    return DisplayModeTransition.request(
        requested = requested,
        isOpen = isOpen,
        query = ::queryDisplayProfile,
        write = { setDisplayProfile(requested) },
        status = status,
    ) ?: requested
}

/**
 * Glasses opened for phone-side tracking (ATW): picks and applies the display profile, then relays
 * the session's input to the [PhoneAtwSink] while samples are started.
 */
internal class PhoneAtwSession private constructor(
    private val context: Context,
    private val sink: PhoneAtwSink,
    private val relay: Relay,
    private val session: ArGlassesSession,
    private val captureOnly: Boolean,
    private val singleBuffer: Boolean,
    private val stereoOutput: Boolean,
    private val isClosed: () -> Boolean,
) : Closeable {
    /**
     * Capture sessions skip selection, so their display is null. imuCalibration is whatever the
     * relay has received by construction time, possibly null, until
     * refreshGyroscopeTemperatureCalibration replaces it.
     */
    @Volatile
    var configuration: PhoneAtwConfiguration = configure(if (captureOnly) null else selectDisplay())
        private set

    /**
     * True when either control set used by ivrDisplaySetting is present.
     */
    val hasIvrDisplayControls: Boolean
        get() = session.driverSession.luciControls != null || session.driverSession.arparaControls != null

    fun startSamples() {
        relay.running = true
    }

    fun stopSamples() {
        relay.running = false
    }

    /** Lets the session finish its tracking setup for the display now in use. */
    fun onInputStarted() {
        session.driverSession.preparePhoneTracking()
    }

    /**
     * Samples stay stopped afterwards, so the caller must call startSamples again. The new
     * configuration also re-queries center projection and takes the relay's current calibration.
     */
    fun changeDisplayProfile(profile: GlassesDisplayProfile): PhoneAtwConfiguration {
        check(!captureOnly) { "Capture sessions do not own the display" }
        stopSamples()
        return configure(session.selectTrackingDisplay(profile, { !isClosed() }, sink::onStatus))
            .also { configuration = it }
    }

    /**
     * Takes the calibration the session published last into the configuration. True when it
     * carries gyroscope temperature biases.
     */
    fun refreshGyroscopeTemperatureCalibration(): Boolean {
        val latest = relay.calibration ?: return false
        // A calibration without temperature biases leaves the configuration untouched; when taken,
        // only imuCalibration changes.
        if (latest.gyroscopeTemperatureBiases.isEmpty()) return false
        configuration = configuration.copy(imuCalibration = latest)
        return true
    }

    /** Reads the setting when [value] is null, else writes it; returns the device's value. */
    fun ivrDisplaySetting(setting: IvrDisplaySetting, value: Int?): Int {
        val luci = session.driverSession.luciControls
        val arpara = session.driverSession.arparaControls
        // Luci controls take precedence when both control sets exist; with neither, both settings
        // throw.
        return when (setting) {
            IvrDisplaySetting.BRIGHTNESS -> when {
                luci != null -> if (value == null) luci.readBrightness() else luci.writeBrightness(value)
                arpara != null -> if (value == null) arpara.readBrightness() else arpara.writeBrightness(value)
                else -> throw IllegalStateException("IVR display controls are unavailable")
            }
            IvrDisplaySetting.PRESET -> when {
                luci != null -> if (value == null) {
                    luci.readPreset().deviceValue
                } else {
                    // A value that matches no LuciDisplayPreset deviceValue makes first throw
                    // NoSuchElementException.
                    luci.writePreset(LuciDisplayPreset.entries.first { it.deviceValue == value }).deviceValue
                }
                arpara != null -> if (value == null) arpara.readPresetId() else arpara.writePresetId(value)
                else -> throw IllegalStateException("IVR display controls are unavailable")
            }
        }
    }

    override fun close() {
        // Gating samples off first means none are forwarded while the session shuts down.
        stopSamples()
        session.close()
    }

    private fun selectDisplay(): GlassesDisplayProfile? {
        val driverSession = session.driverSession
        val model = session.model
        // Single buffering uses the driver's single-buffer profiles, else the model's full list.
        // Stereo takes the first driver stereo profile, else the model's 3D preference. Otherwise
        // the driver's tracking profile, then the model's 2D preference, then its first profile.
        val requested = when {
            singleBuffer -> driverSession.singleBufferDisplayProfiles
                .ifEmpty { model.supportedDisplayProfiles }
                .takeIf { it.isNotEmpty() }
                ?.let { profiles ->
                    PhoneAtwDisplayPolicy.selectSingleBufferProfile(
                        profiles,
                        PhoneAtwDisplayPolicy.primaryRefreshRate(context),
                        driverSession.phoneTrackingDisplayProfile,
                        PhoneAtwDisplayPolicy.primarySupportedRefreshRates(context),
                    )
                }
            stereoOutput -> driverSession.phoneTrackingStereoProfiles?.firstOrNull()
                ?: model.preferred3dDisplayProfile
            else -> driverSession.phoneTrackingDisplayProfile
                ?: model.preferred2dDisplayProfile
                ?: model.supportedDisplayProfiles.firstOrNull()
        } ?: return null
        // When no candidate exists, the method returns null earlier and the configuration simply
        // has no display instead of failing.
        return session.selectTrackingDisplay(requested, { !isClosed() }, sink::onStatus)
    }

    private fun configure(display: GlassesDisplayProfile?): PhoneAtwConfiguration {
        // Projection is queried anew on every configure; centerFov comes from its tangents, so
        // both are null together.
        val projection = session.driverSession.queryCenterProjection()
        return PhoneAtwConfiguration(
            model = session.model,
            display = display,
            imuCalibration = relay.calibration,
            centerFov = projection?.tangents,
            centerProjection = projection,
            reportDisplayVsyncSource = session.driverSession.reportDisplayVsyncSource,
        )
    }

    /** Forwards the session's input to the sink; samples pass only while [running]. */
    private class Relay(private val sink: PhoneAtwSink) : ArGlassesListener {
        /**
         * Volatile because start and stop are called from control code while the session's
         * callback threads read the flag.
         */
        @Volatile var running = false
        @Volatile var calibration: ImuCalibrationData? = null

        override fun onStatus(message: String) = sink.onStatus(message)
        override fun onImuCalibration(calibration: ImuCalibrationData) {
            this.calibration = calibration
        }
        override fun onImuSample(sample: ImuSample) {
            // Each sample carries the latest calibration seen, which may still be null.
            if (running) sink.onSample(sample, calibration)
        }
        override fun onDevicePose(sample: DevicePoseSample) {
            if (running) sink.onDevicePose(sample)
        }
        override fun onDisplayVsync(sample: DisplayVsyncSample) {
            if (running) sink.onDisplayVsync(sample)
        }
        override fun onVendorRawImuSample(sample: VendorRawImuSample) {
            // This sink method needs a non-null calibration, so it gets
            // ImuCalibrationData.unavailable() until one arrives.
            if (running) sink.onVendorRawSample(sample, calibration ?: ImuCalibrationData.unavailable())
        }
    }

    companion object {
        /** Callbacks run on the session's own threads, in the order the session delivers them. */
        private val direct = Executor { it.run() }

        @JvmStatic
        @Throws(InterruptedException::class)
        fun open(
            context: Context,
            glasses: ConnectedGlasses,
            sink: PhoneAtwSink,
            singleBuffer: Boolean,
            @Suppress("UNUSED_PARAMETER") lowPersistence: Boolean,
            stereoOutput: Boolean,
            isClosed: () -> Boolean,
        ): PhoneAtwSession {
            // No driver session here takes a persistence setting; the flag is accepted for the
            // cooperative path's signature.
            val driver = com.nortevo.arglass.driver.GlassesDriverRegistry.driver(glasses.model)
            // The feature comes from the model's driver, chosen by the single-buffer flag; this
            // path is never capture-only.
            return open(context, glasses, sink, driver.phoneAtwFeature(singleBuffer), false, singleBuffer, stereoOutput, isClosed)
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        fun openForCapture(context: Context, glasses: ConnectedGlasses, sink: PhoneAtwSink): PhoneAtwSession =
            open(context, glasses, sink, SessionFeature.VENDOR_RAW_CAPTURE, true, false, false) { false }

        private fun open(
            context: Context,
            glasses: ConnectedGlasses,
            sink: PhoneAtwSink,
            feature: SessionFeature,
            captureOnly: Boolean,
            singleBuffer: Boolean,
            stereoOutput: Boolean,
            isClosed: () -> Boolean,
        ): PhoneAtwSession {
            val relay = Relay(sink)
            // The relay is the listener from the start with running false, so early samples are
            // dropped while calibration is still kept.
            val session = ArGlassesSession.open(context, glasses, feature, direct, relay)
            return try {
                PhoneAtwSession(context, sink, relay, session, captureOnly, singleBuffer, stereoOutput, isClosed)
            } catch (error: Throwable) {
                // A close failure is attached to the original error as suppressed, so the
                // construction error is the one rethrown.
                runCatching { session.close() }.onFailure(error::addSuppressed)
                throw error
            }
        }
    }
}
