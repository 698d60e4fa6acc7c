/*
 * Claims USB interface 0 of a pair of glasses, reads the device configuration over the bulk
 * endpoints, then polls the interrupt IMU endpoint on a dedicated thread and forwards each decoded
 * packet to the listener. In raw-capture mode packets leave as unconverted vendor samples.
 * Otherwise the constructor first decodes correction coefficients, an optional IMU rotation and a
 * center projection, and each sample is then corrected, rotated and time-stamped from the device
 * counter. In that mode the constructor blocks until the receiver measures a sample period, which
 * is published through resolvedModel. close runs at most once, whether a failing constructor or
 * the owner calls it.
 */
package com.nortevo.arglass.driver.viture.raw

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.ImuAppliedCorrections
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuCalibrationLevel
import com.nortevo.arglass.ImuCalibrationSource
import com.nortevo.arglass.ImuCalibrationState
import com.nortevo.arglass.ImuInputContract
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.VendorRawImuSample
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import com.nortevo.arglass.driver.viture.VitureOptics
import com.nortevo.arglass.driver.viture.VitureTrackingInput
import com.nortevo.arglass.driver.viture.beast.VitureDeviceCadence
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

class VitureCarinaSession @Throws(InterruptedException::class) constructor(
    usbManager: UsbManager,
    device: UsbDevice,
    private val model: GlassesModel,
    feature: SessionFeature,
    private val listener: ArGlassesListener
) : DriverSession {
    /**
     * Only the interface whose id is 0 is accepted; if it is missing, construction stops with
     * IllegalStateException before anything is claimed.
     */
    private val usbInterface: UsbInterface = (0 until device.interfaceCount)
        .map(device::getInterface)
        .firstOrNull { it.id == 0 }
        ?: error("Carina diagnostic capture requires interface 0")

    /**
     * Keys are full endpoint addresses including the direction bit, so 0x81 and 0x85 are IN
     * endpoints and 0x04 is OUT.
     */
    private val endpoints = buildMap {
        for (endpointIndex in 0 until usbInterface.endpointCount) {
            put(usbInterface.getEndpoint(endpointIndex).address, usbInterface.getEndpoint(endpointIndex))
        }
    }
    /**
     * These checks run before the init block's try, so a failure here throws straight out without
     * calling close.
     */
    private val imuEndpoint = requireNotNull(endpoints[0x81]) { "Missing Carina IMU endpoint 81" }.also {
        require(it.type == UsbConstants.USB_ENDPOINT_XFER_INT) { "Carina IMU endpoint is not interrupt" }
    }
    private val configInput = requireNotNull(endpoints[0x85]) { "Missing Carina configuration IN85" }
    private val configOutput = requireNotNull(endpoints[0x04]) { "Missing Carina configuration OUT04" }
    private val closed = AtomicBoolean(false)

    /**
     * Constructed only after every endpoint check has passed.
     */
    private val usb: NativeUsbDeviceSession = NativeUsbDeviceSession(usbManager, device)
    private val rawCapture = feature == SessionFeature.VENDOR_RAW_CAPTURE
    private val cadence = VitureDeviceCadence()
    /**
     * Released exactly once by the receiver thread when the cadence tracker yields a period; only
     * non-raw construction waits on it.
     */
    private val cadenceReady = CountDownLatch(1)

    /**
     * Records whether the claim succeeded, so close releases the interface only when it is
     * actually held.
     */
    private var claimed = false
    private var receiver: Thread? = null
    private var correction: VitureCarinaSensorCorrection? = null
    private var rotation: FloatArray? = null
    private var centerProjection: GlassesOpticalProjection? = null
    /**
     * Written only by the receiver thread; together with previousCounter it extends the 32-bit
     * device counter across wraparounds.
     */
    private var counterEpoch = 0L
    private var previousCounter: Long? = null
    /**
     * Volatile because the receiver thread writes it and other threads read it; it stays null
     * until a period is measured, and therefore always null in raw mode.
     */
    @Volatile
    override var resolvedModel: GlassesModel? = null
        private set

    init {
        try {
            claimed = usb.claim(usbInterface)
            check(claimed) { "Cannot claim Carina interface 0" }
            // Command 0x04 goes to the OUT endpoint and any other command value goes to IN85.
            val configuration = VitureCarinaConfigurationReader.read(
                hardwareType = 10,
                usbSpeed = usb.deviceSpeed()
            ) { command, response, timeout ->
                usb.bulkTransfer(
                    if (command == 0x04) configOutput else configInput,
                    response,
                    timeout
                )
            }
            // A null configuration still yields calibration data, marked as unavailable.
            val calibration = configuration?.unqualifiedCalibration() ?: ImuCalibrationData.unavailable()
            if (rawCapture) {
                listener.onImuCalibration(calibration)
            } else {
                // Non-raw mode cannot convert counts without coefficients, so checkNotNull throws
                // and the catch below closes the session.
                val correction = checkNotNull(configuration?.decodeSensorCorrection()) {
                    "VITURE Ultra did not supply valid sensor conversion coefficients"
                }
                this.correction = correction
                val factory = configuration?.decodeFactory()
                rotation = factory?.glassesImuTransform?.let(::rotationFromTransform)
                // A missing or out-of-range dimension falls back to 1920x1200; for example, a
                // reported width of 0 or 5000 becomes 1920.
                val width = factory?.resolution?.getOrNull(0)?.takeIf { it in 1..4096 } ?: 1920
                val height = factory?.resolution?.getOrNull(1)?.takeIf { it in 1..2160 } ?: 1200
                centerProjection = VitureOptics.nominal(requireNotNull(model.usbProductId), width, height, false)
                listener.onImuCalibration(
                    calibration.copy(
                        source = ImuCalibrationSource.DEVICE_FACTORY,
                        state = ImuCalibrationState(
                            ImuCalibrationLevel.FACTORY,
                            ImuCalibrationLevel.FACTORY
                        ),
                        appliedCorrections = ImuAppliedCorrections(
                            accelerometer = true,
                            gyroscope = true,
                            magnetometer = false,
                            gyroscopeTemperature = false,
                            gyroscopeAccelerationSensitivity = false
                        )
                    )
                )
            }
            listener.onStatus(
                "VITURE Ultra: ${if (rawCapture) "diagnostic counts" else "experimental SDK-corrected SI"}; " +
                    "factory bytes=${configuration?.protobufBytes?.size ?: 0}; " +
                    "imu-to-GL rotation=${rotation != null}"
            )
            // Started only after calibration has been reported, so the listener receives
            // calibration before any sample.
            receiver = Thread(this::receive, "VitureCarinaCounts").also { it.start() }
            // On timeout the thrown error reaches the catch; close then sets closed, so the
            // receiver exits within about one 100 ms poll and is joined.
            if (!rawCapture && !cadenceReady.await(8, TimeUnit.SECONDS)) {
                error("VITURE Ultra did not establish a stable device-clock sample period")
            }
        } catch (error: Throwable) {
            // Releases the claimed interface and the native session before the exception
            // propagates to the caller.
            close()
            throw error
        }
    }

    override fun close() {
        // compareAndSet makes repeated or concurrent calls return immediately after the first.
        if (!closed.compareAndSet(false, true)) return
        try {
            // The join is skipped when close runs on the receiver thread itself, where joining
            // would never return; otherwise it waits at most one second.
            receiver?.takeIf { it != Thread.currentThread() }?.join(1_000)
        } finally {
            try {
                if (claimed) usb.release(usbInterface)
            } finally {
                usb.close()
            }
        }
    }

    private fun receive() {
        // The buffer holds at least 28 bytes even when the endpoint reports a smaller max packet
        // size.
        val packet = ByteArray(maxOf(28, imuEndpoint.maxPacketSize))
        try {
            while (!closed.get()) {
                // The 100 ms timeout bounds how long the loop goes without rechecking closed.
                val length = usb.transfer(imuEndpoint, packet, 100, true)
                val arrival = System.nanoTime()
                // Rechecked after the blocking transfer so no sample is delivered once close has
                // begun.
                if (closed.get()) return
                when {
                    // Transient transfer results: poll again
                    length == -10 || length == -7 -> Unit
                    // Halted endpoint: clear it and poll again
                    length == -9 -> {
                        val clear = usb.clearHalt(imuEndpoint)
                        if (closed.get()) return
                        check(clear == 0) { "Carina IMU clear halt failed: $clear" }
                    }
                    // Any other negative result throws; the outer catch ends the thread and
                    // reports status.
                    length < 0 -> error("Carina IMU transfer failed: $length")
                    else -> {
                        // Packets that fail to decode are dropped without ending the loop.
                        val sample = VitureCarinaProtocol.decodeImuCounts(packet, length) ?: continue
                        if (!rawCapture) {
                            val corrected = requireNotNull(correction).apply(sample)
                            previousCounter?.let { previous ->
                                if (previous - sample.counter100Microseconds > 0x80_000_000L) {
                                    counterEpoch += 0x1_0000_0000L
                                }
                            }
                            previousCounter = sample.counter100Microseconds
                            // The counter ticks every 100 µs, so multiplying by 100_000 gives
                            // nanoseconds; counter 25 with epoch 0 gives 2_500_000 ns.
                            val timestamp = (counterEpoch + sample.counter100Microseconds) * 100_000L
                            val output = VitureTrackingInput.sample(
                                timestamp = timestamp,
                                acceleration = corrected.accelerationConfiguredUnits.rotate(),
                                gyroscope = corrected.gyroscopeConfiguredUnits.rotate(),
                                temperature = corrected.temperatureCelsius,
                                arrival = arrival,
                                report = packet.copyOf(length),
                                rotatePackage = false
                            )
                            if (output != null) {
                                // Cadence is fed only until the latch opens; after that
                                // resolvedModel is fixed and timestamps go only to the listener.
                                if (cadenceReady.count != 0L) {
                                    cadence.observe(timestamp)?.let { period ->
                                        val contract = model.trackingInputContract as ImuInputContract
                                        resolvedModel = model.copy(
                                            trackingInputContract = contract.copy(
                                                nominalSamplePeriodNanos = period.toLong()
                                            )
                                        )
                                        cadenceReady.countDown()
                                    }
                                }
                                // Samples are delivered even before a period is established.
                                listener.onImuSample(output)
                            }
                            // Skips the raw-sample delivery below.
                            continue
                        }
                        // Raw mode forwards the counts unconverted, and its device timestamp is
                        // not epoch-extended, so it repeats after a counter wrap.
                        listener.onVendorRawImuSample(
                            VendorRawImuSample(
                                format = FORMAT,
                                messageId = 0x8800,
                                payload = packet.copyOf(length),
                                counterMicroseconds = sample.counter100Microseconds * 100L,
                                baseMilliseconds = null,
                                crcMatches = null,
                                hostTimestampNanos = arrival,
                                deviceTimestampNanos = sample.counter100Microseconds * 100_000L,
                                vsyncTimestampNanos = null,
                                gyroscopeVendorUnits = sample.gyroscopeCounts,
                                accelerationVendorUnits = sample.accelerationCounts,
                                magneticVendorUnits = null,
                                temperatureCelsius = sample.temperatureCelsius
                            )
                        )
                    }
                }
            }
        } catch (error: Throwable) {
            // Errors after close are silent; otherwise the cause is reported once and the thread
            // ends.
            if (!closed.get()) listener.onStatus("VITURE Ultra diagnostic capture stopped: ${error.message}")
        }
    }

    /**
     * Multiplies by the row-major 3x3 matrix; without a rotation it returns a copy, so the result
     * never aliases the corrected array.
     */
    private fun FloatArray.rotate(): FloatArray = rotation
        ?.let { matrix ->
            FloatArray(3) { row ->
                val offset = row * 3
                matrix[offset] * this[0] + matrix[offset + 1] * this[1] + matrix[offset + 2] * this[2]
            }
        }
        ?: copyOf()

    private fun rotationFromTransform(transform: FloatArray): FloatArray? {
        if (transform.size != 16 || transform.any { !it.isFinite() }) return null
        // Takes the upper-left 3x3 of the 16-element transform using a stride of 4; element 5 (row
        // 1, column 2) reads transform[6].
        val matrix = FloatArray(9) { transform[(it / 3) * 4 + it % 3] }
        // Every pair of rows must have a dot product within 0.01 of the identity, which rejects
        // scaled or skewed matrices.
        for (row in 0..2) for (column in 0..2) {
            val dot = (0..2).sumOf { (matrix[row * 3 + it] * matrix[column * 3 + it]).toDouble() }
            if (abs(dot - if (row == column) 1.0 else 0.0) > 0.01) return null
        }
        val determinant =
            matrix[0] * (matrix[4] * matrix[8] - matrix[5] * matrix[7]) -
                matrix[1] * (matrix[3] * matrix[8] - matrix[5] * matrix[6]) +
                matrix[2] * (matrix[3] * matrix[7] - matrix[4] * matrix[6])
        // Requiring a determinant near +1 rejects reflections (determinant near -1); a null result
        // makes rotate leave vectors unrotated.
        if (determinant > 0.99f) return matrix
        return null
    }

    /**
     * Always null in raw mode, because only the non-raw constructor path assigns it.
     */
    override fun queryCenterProjection(): GlassesOpticalProjection? = centerProjection

    companion object {
        /**
         * Tags every vendor raw sample this session emits.
         */
        const val FORMAT = "viture.carina.counts"
    }
}
