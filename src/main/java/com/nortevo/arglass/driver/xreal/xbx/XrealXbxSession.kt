package com.nortevo.arglass.driver.xreal.xbx

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import com.nortevo.arglass.driver.xreal.XrealMcuDisplayModeProtocol
import com.nortevo.arglass.driver.xreal.decodeXrealImuReport
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * XBX glasses over USB: every HID interrupt input is read, and the reports that decode as XREAL
 * IMU reports are published as samples. Display modes go through the given MCU protocol.
 */
internal class XrealXbxSession(
    usbManager: UsbManager,
    device: UsbDevice,
    private val model: GlassesModel,
    feature: SessionFeature,
    private val executor: Executor,
    private val listener: ArGlassesListener,
    private val displayModeProtocol: XrealMcuDisplayModeProtocol,
) : DriverSession {
    private val running = AtomicBoolean(true)
    private val inputs: List<Pair<UsbInterface, UsbEndpoint>> = (0 until device.interfaceCount)
        .map(device::getInterface)
        .filter { it.interfaceClass == UsbConstants.USB_CLASS_HID }
        .mapNotNull { candidate ->
            (0 until candidate.endpointCount).map(candidate::getEndpoint).firstOrNull {
                it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_INT
            }?.let { candidate to it }
        }
    private val usb = NativeUsbDeviceSession(usbManager, device)
    private val claimed = mutableListOf<UsbInterface>()
    private val readers = mutableListOf<Thread>()
    private val clock = ImuClockMetadata(
        ImuDeviceTimeSource.DEVICE_COUNTER,
        ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
        "xreal.xbx.hid-imu",
    )

    init {
        try {
            require(feature != SessionFeature.VENDOR_RAW_CAPTURE) { "${model.displayName} offers no vendor RAW capture" }
            check(inputs.isNotEmpty()) { "${model.displayName} has no HID interrupt input" }
            executor.execute { if (running.get()) listener.onImuCalibration(ImuCalibrationData.unavailable()) }
            if (feature != SessionFeature.DISPLAY_MODE) {
                for ((usbInterface, endpoint) in inputs) {
                    check(usb.claim(usbInterface)) { "Cannot claim ${model.displayName} HID interface ${usbInterface.id}" }
                    claimed += usbInterface
                    readers += Thread({ read(endpoint) }, "xbx-hid-${usbInterface.id}").also { it.start() }
                }
            }
        } catch (error: Throwable) {
            runCatching { close() }.onFailure(error::addSuppressed)
            throw error
        }
    }

    private fun read(endpoint: UsbEndpoint) {
        val packet = ByteArray(endpoint.maxPacketSize.coerceAtLeast(64))
        try {
            while (running.get()) {
                val count = usb.transfer(endpoint, packet, 200)
                // -7 is the transfer timeout; both it and an empty read just poll again.
                if (count == -7 || count == 0) continue
                check(count > 0) { "${model.displayName} HID read failed: $count" }
                val sample = runCatching { decodeXrealImuReport(packet.copyOf(count)) }.getOrNull() ?: continue
                val stamped = sample.copy(clock = clock)
                executor.execute { if (running.get()) listener.onImuSample(stamped) }
            }
        } catch (error: RuntimeException) {
            if (running.get()) executor.execute { listener.onStatus("${model.displayName} IMU stopped: ${error.message}") }
        }
    }

    /** Only profiles the protocol can encode are accepted; the XBX table has none. */
    override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean =
        profile in displayModeProtocol.profiles && displayModeProtocol.encodeProfile(profile) != null

    override fun close() {
        if (!running.compareAndSet(true, false)) return
        readers.forEach { it.join(1_000) }
        claimed.forEach { usb.release(it) }
        usb.close()
    }
}
