package com.nortevo.arglass.driver.xreal.onefamily

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.XrealOneModeProbe
import com.nortevo.arglass.driver.DriverSession
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

// Samples are stamped on arrival from the native transport.
private val ONE_ARRIVAL_CLOCK = ImuClockMetadata(
    deviceTimeSource = ImuDeviceTimeSource.DEVICE_COUNTER,
    hostTimeSource = ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
    sourceId = "xreal-one.native-tcp-read"
)

/**
 * XREAL One family glasses opened over USB. Tracking runs on the glasses (cooperative input), so
 * the session publishes the factory calibration state and drives the DisplayPort mode through
 * [XrealOneModeProbe] with the given protocol.
 */
internal class XrealOneFamilySession(
    @Suppress("UNUSED_PARAMETER") connectivityManager: ConnectivityManager?,
    usbManager: UsbManager,
    device: UsbDevice,
    private val model: GlassesModel,
    feature: SessionFeature,
    executor: Executor,
    listener: ArGlassesListener,
    private val displayModeProtocol: XrealOneDpDisplayModeProtocol,
) : DriverSession {
    // Shared between callers and the executor task queued in init, so an atomic flag is used.
    private val closed = AtomicBoolean(false)

    // Checks the requested feature and USB permission before anything is queued, so a failed
    // construction posts no calibration.
    init {
        // Throws IllegalArgumentException, because these glasses have no raw capture path.
        require(feature != SessionFeature.VENDOR_RAW_CAPTURE) { "${model.displayName} offers no vendor RAW capture" }
        // Throws IllegalStateException when Android USB permission has not been granted.
        check(usbManager.hasPermission(device)) { "${model.displayName} requires Android USB permission" }
        // Runs later on the executor, and is skipped if close is called before the task runs.
        executor.execute { if (!closed.get()) listener.onImuCalibration(XrealOneFactoryCalibration.publicData()) }
    }

    /** Null when the glasses report an EDID outside the protocol's modes. */
    override fun queryDisplayProfile(): GlassesDisplayProfile? {
        // After close, every query and set call throws IllegalStateException.
        check(!closed.get()) { "${model.displayName} session closed" }
        // The EDID is read from the device on every call and is not cached.
        val edid = XrealOneModeProbe.readEdid()
        // Encodes each profile and compares EDIDs, so the first matching profile wins.
        return displayModeProtocol.profiles.firstOrNull { displayModeProtocol.encodeProfile(it).edid == edid }
    }

    // Writes the EDID once, then writes the input mode up to inputModeWriteAttempts times. With 3
    // attempts and readback required, two mismatched readbacks followed by a match return true.
    override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean {
        check(!closed.get()) { "${model.displayName} session closed" }
        // Rejects profiles the protocol does not list before any device write happens.
        if (profile !in displayModeProtocol.profiles) return false
        val command = displayModeProtocol.encodeProfile(profile)
        // A failed EDID write stops here, and the input mode is never written.
        if (!XrealOneModeProbe.selectEdid(command.edid)) return false
        // A zero or negative attempt count skips the loop and falls through to false.
        repeat(displayModeProtocol.inputModeWriteAttempts) {
            if (XrealOneModeProbe.selectInput(command.inputMode) &&
                (!displayModeProtocol.requireInputModeReadback ||
                    XrealOneModeProbe.readInputMode() == command.inputMode)
            ) return true
        }
        // Reached when every attempt failed the write or the readback.
        return false
    }

    // Only sets the flag, and later calls can set it again without error.
    override fun close() {
        closed.set(true)
    }
}
