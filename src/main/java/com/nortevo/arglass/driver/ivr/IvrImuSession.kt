/*
 * Reads IMU reports from the one HID interrupt-in endpoint on a background thread, decodes them
 * natively, and delivers converted ImuSample or VendorRawImuSample objects to the listener through
 * the executor. The same endpoint also carries control replies, which the reader routes to the
 * transport, to a waiting sendControl call, or answers itself. Construction claims the interface,
 * creates the decoder and starts the reader. For IMU features it then sends the preferred 3D
 * profile and waits up to 8 seconds for a sample period, closing everything on failure. close
 * stops and joins the reader, frees the decoder, may switch the display back to mono, and releases
 * USB.
 */
package com.nortevo.arglass.driver.ivr

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.nortevo.arglass.ArGlassesDiagnostics
import com.nortevo.arglass.ArGlassesListener
import com.nortevo.arglass.GlassesDisplayLayout
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.GlassesModel
import com.nortevo.arglass.GlassesOpticalProjection
import com.nortevo.arglass.ImuCalibrationData
import com.nortevo.arglass.ImuClockMetadata
import com.nortevo.arglass.ImuDeviceTimeSource
import com.nortevo.arglass.ImuHostTimeSource
import com.nortevo.arglass.ImuInputContract
import com.nortevo.arglass.ImuSample
import com.nortevo.arglass.NativeBridge
import com.nortevo.arglass.SessionFeature
import com.nortevo.arglass.VendorRawImuSample
import com.nortevo.arglass.driver.DriverSession
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import com.nortevo.arglass.driver.arpara.ArparaDisplayControls
import com.nortevo.arglass.driver.luci.LuciDisplayControls
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

private const val ACCELERATION_G_TO_SI = 9.80665f

internal class IvrImuSession(
    manager: UsbManager,
    device: UsbDevice,
    private val executor: Executor,
    private val listener: ArGlassesListener,
    private val model: GlassesModel,
    feature: SessionFeature,
    private val projection: GlassesOpticalProjection,
) : DriverSession {
    private val name = model.displayName
    /**
     * requireNotNull throws for any model without a vendorRawCaptureFormat, so every model opened
     * here must define one.
     */
    private val format = requireNotNull(model.vendorRawCaptureFormat)
    private val luci = model.id == "luci_display"
    /**
     * VENDOR_RAW_CAPTURE only forwards raw samples; IMU and ALL send the display mode and wait for
     * cadence; only ALL also builds a control transport.
     */
    private val captureOnly = feature == SessionFeature.VENDOR_RAW_CAPTURE
    private val acquireImu = feature == SessionFeature.IMU || feature == SessionFeature.ALL
    override val phoneTrackingDisplayProfile = model.preferred3dDisplayProfile
    private val cadence = IvrCadence()
    private val clock = ImuClockMetadata(
        ImuDeviceTimeSource.DEVICE_COUNTER,
        ImuHostTimeSource.TRANSPORT_ARRIVAL_MONOTONIC,
        format,
    )
    /**
     * Counted down once by the reader, either when the first sample period is resolved or when
     * reading fails; the constructor waits on it.
     */
    private val ready = CountDownLatch(1)
    /**
     * Set before the first mode command is sent, so close restores mono even if that send failed
     * partway through.
     */
    private var displayPrepared = false
    /**
     * Written by the reader thread and read by the constructor after the latch wait.
     */
    @Volatile private var failure: Throwable? = null
    @Volatile override var resolvedModel: GlassesModel = model
        private set
    override fun queryCenterProjection(): GlassesOpticalProjection = projection

    /**
     * Holds one waiter at a time: sendControl publishes it, and the reader counts it down when a
     * reply with the same command arrives.
     */
    private class PendingReply(val command: Int) { val signal: CountDownLatch = CountDownLatch(1) }
    @Volatile private var pendingReply: PendingReply? = null

    /**
     * Pairs every interface with each of its endpoints and requires exactly one HID interrupt IN
     * endpoint; zero matches and several matches both fail. port.first is the interface and
     * port.second is the endpoint.
     */
    private val port = (0 until device.interfaceCount).map { device.getInterface(it) }
        .asSequence()
        .flatMap { candidate -> (0 until candidate.endpointCount).map { candidate to candidate.getEndpoint(it) } }
        .filter { (interfaceCandidate, endpoint) ->
            interfaceCandidate.interfaceClass == UsbConstants.USB_CLASS_HID &&
                endpoint.direction == UsbConstants.USB_DIR_IN &&
                endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT
        }
        .singleOrNull() ?: error(
            "$name requires one unambiguous HID interrupt input; " +
                "capture USB descriptors for this model",
        )
    private val usb = NativeUsbDeviceSession(manager, device)
    private val transport = if (feature == SessionFeature.ALL) {
        // The transport shares this USB session and interface with the reader; !luci is passed as
        // the Arpara flag.
        IvrControlTransport(usb, port.first, name, !luci, true)
    } else null
    private val controls = transport?.let { control -> IvrDisplayControls(control::request) }
    /**
     * Both facades are null unless the feature is ALL, and at most one is non-null.
     */
    override val luciControls = controls?.takeIf { luci }?.let(::LuciDisplayControls)
    override val arparaControls = controls?.takeUnless { luci }?.let(::ArparaDisplayControls)
    private val running = AtomicBoolean(true)
    /**
     * Native decoder handle, where 0 means none; it is freed under the lock in close.
     */
    private var decoder = 0L
    private var worker: Thread? = null

    @Volatile private var observeInput = false

    /**
     * Holds the last profile whose commands all completed, and is null while a send is in
     * progress.
     */
    private var requestedProfile: GlassesDisplayProfile? = null

    init {
        try {
            check(usb.claim(port.first)) { "Cannot claim $name IMU interface ${port.first.id}" }
            decoder = NativeBridge.createIvrImuDecoder()
            check(decoder != 0L) { "Cannot create $name IMU decoder" }
            executor.execute { listener.onImuCalibration(ImuCalibrationData.unavailable()) }
            // The reader must be running before setDisplayProfile, because sendControl waits for
            // replies that only this thread reads.
            worker = Thread(::read, "ivr-hid-reader").also { it.start() }
            if (acquireImu) {
                setDisplayProfile(requireNotNull(phoneTrackingDisplayProfile))
                observeInput = true
                val delivered = ready.await(8, TimeUnit.SECONDS)
                // Failure is checked before the timeout result, so a reader error is reported with
                // its cause instead of as a missing cadence.
                failure?.let { throw IllegalStateException("$name IMU 接收失败：${it.message}", it) }
                check(delivered) { "$name 8 秒内未收到稳定 IMU 节拍" }
            }
        } catch (throwable: Throwable) {
            // Any constructor failure closes what was opened; an error from close is attached as
            // suppressed so the original error is the one thrown.
            try {
                close()
            } catch (closeFailure: Throwable) {
                throwable.addSuppressed(closeFailure)
            }
            throw throwable
        }
    }

    /**
     * Throws IllegalStateException on a short write. It is called from sendControl, from the
     * reader thread and from close.
     */
    private fun write(command: Int, value: Int): Int {
        val packet = NativeBridge.buildIvrControlCommand(command, value)
        val written = usb.control(
            0x21,
            0x09,
            0x0302,
            port.first.id,
            packet,
            1000,
        )
        check(written == packet.size) { "$name command 0x${command.toString(16)} USB write failed: $written" }
        return written
    }

    private fun sendControl(command: Int, value: Int) {
        val pending = PendingReply(command).also { pendingReply = it }
        try {
            val written = write(command, value)
            // Waits up to 200 ms for the matching reply, but a missing reply is only recorded in
            // diagnostics and does not fail the call.
            val responseSeen = pending.signal.await(200, TimeUnit.MILLISECONDS)
            ArGlassesDiagnostics.recordEvent(
                "IVR control format=$format command=0x${command.toString(16)} value=$value " +
                    "transferred=$written responseSeen=$responseSeen; no mode readback",
            )
        } finally {
            // Clearing in finally keeps a late reply from signalling a waiter that has already
            // returned.
            pendingReply = null
        }
    }

    private fun read() {
        try {
            if (captureOnly) executor.execute { listener.onStatus("$name 原始 IMU：被动采集") }
            // The buffer holds at least 64 bytes and is reused for every read, which is why each
            // sample copies the first count bytes.
            val packet = ByteArray(max(64, port.second.maxPacketSize))
            while (running.get()) {
                val count = usb.transfer(port.second, packet, 250, true)
                val monotonic = System.nanoTime()
                // These counts skip to the next read, so running is rechecked after each 250 ms
                // timeout. Any other negative count ends the reader through the catch block.
                if (count == -7 || count == 0) continue
                check(count > 0) { "$name IMU USB read failed: $count" }
                // A non-negative result marks a control reply rather than IMU data.
                val replyCommand = NativeBridge.decodeIvrControlReply(packet, count)
                if (replyCommand >= 0) {
                    if (transport?.acceptReply(replyCommand, packet, count) == true) continue
                    // Outside capture-only mode, a 0x10b reply is answered directly from this
                    // thread with a write.
                    if (replyCommand == 0x10b && !captureOnly) {
                        write(0x0b, 1)
                    } else if (replyCommand == 0x8d || replyCommand == 0xa4) {
                        // 0x8d and 0xa4 replies are recorded and wake sendControl only when its
                        // command matches.
                        usb.recordControlInput(port.second, packet, count)
                        pendingReply?.let { waiter ->
                            if (waiter.command == replyCommand) waiter.signal.countDown()
                        }
                    }
                    continue
                }
                // Packets the decoder rejects are dropped.
                val decoded = NativeBridge.decodeIvrImu(decoder, packet, count) ?: continue
                // The decoded buffer is little-endian: a long device time, three accelerometer
                // floats and three gyro floats, followed by three magnetic floats that only
                // capture mode reads.
                val buffer = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN)
                val deviceNanos = buffer.long
                val accelRaw = FloatArray(3) { buffer.float }
                val gyroRaw = FloatArray(3) { buffer.float }
                val temperature = if (luci) {
                    // The temperature is a little-endian unsigned value in bytes 42–43 of the raw
                    // packet, in tenths of a degree: bytes 0x2c, 0x01 give 300, which becomes
                    // 30.0.
                    val rawTemperature = (packet[42].toInt() and 0xff) or ((packet[43].toInt() and 0xff) shl 8)
                    rawTemperature / 10f
                } else Float.NaN
                if (captureOnly) {
                    val rawMagnetic = FloatArray(3) { buffer.float }
                    // The device time is passed both divided by 1000 and in full, so 5,000,000 ns
                    // also appears as 5000.
                    val sample = VendorRawImuSample(
                        format,
                        0x0a,
                        packet.copyOf(count),
                        deviceNanos / 1000,
                        null,
                        true,
                        monotonic,
                        deviceNanos,
                        null,
                        gyroRaw,
                        accelRaw,
                        rawMagnetic,
                        temperature,
                    )
                    // running is checked again on the executor, so samples queued before close are
                    // not delivered after it.
                    executor.execute { if (running.get()) listener.onVendorRawImuSample(sample) }
                    continue
                }
                // Samples that arrive before the startup profile is sent, and samples with
                // non-positive device times, are dropped.
                if (!observeInput || deviceNanos <= 0) continue
                // Until the latch opens, samples only feed the cadence estimate and are dropped
                // until it yields a period. The first period updates resolvedModel and releases
                // the constructor; after that the cadence object is no longer consulted.
                if (ready.count != 0L) {
                    val period = cadence.observe(deviceNanos) ?: continue
                    // If the contract is not an ImuInputContract, the cast throws and ends the
                    // reader through the failure path.
                    val contract = model.trackingInputContract as ImuInputContract
                    resolvedModel = model.copy(
                        trackingInputContract = contract.copy(nominalSamplePeriodNanos = period, resolvesSamplePeriodOnOpen = false),
                    )
                    ArGlassesDiagnostics.recordEvent(
                        "IVR SI input format=$format accelToSi=9.80665 gyroToSi=pi/180 " +
                            "periodNs=$period axes=right/up/back",
                    )
                    ready.countDown()
                }
                // For example, 1 g becomes 9.80665 m/s², and 90 °/s times pi/180 becomes about
                // 1.5708 rad/s.
                val linearAcceleration = FloatArray(3) { accelRaw[it] * ACCELERATION_G_TO_SI }
                val angularVelocity = FloatArray(3) { gyroRaw[it] * 0.017453292f }
                val sample = ImuSample(
                    deviceTimestampNanos = deviceNanos,
                    accelerationMetersPerSecondSquared = linearAcceleration,
                    angularVelocityRadiansPerSecond = angularVelocity,
                    orientationXyzw = null,
                    hostTimestampNanos = monotonic,
                    temperatureCelsius = temperature,
                    accuracy = 1,
                    rawReport = packet.copyOf(count),
                    clock = clock,
                )
                executor.execute { if (running.get()) listener.onImuSample(sample) }
            }
        } catch (throwable: Throwable) {
            // Releasing the latch here spares the constructor the full 8-second wait; the status
            // message is sent only if the session is not already closing.
            failure = throwable
            ready.countDown()
            if (running.get()) executor.execute { listener.onStatus("$name IMU 采集失败：${throwable.message}") }
        }
    }

    override fun close() {
        // compareAndSet makes close run only once; later calls return immediately.
        if (!running.compareAndSet(true, false)) return
        // Wakes any sendControl waiter so it does not sit out its full 200 ms.
        pendingReply?.signal?.countDown()
        val thread = worker
        var interrupted = false
        try {
            // Join is skipped when close runs on the reader itself. Interrupts do not stop the
            // wait; they are remembered and restored in the outer finally.
            if (thread != null && Thread.currentThread() !== thread) {
                while (thread.isAlive) {
                    try {
                        thread.join()
                    } catch (_: InterruptedException) {
                        interrupted = true
                    }
                }
            }
            // Shares the instance lock with setDisplayProfile, so freeing the decoder and
            // restoring mono cannot interleave with a mode send.
            synchronized(this) {
                try {
                    if (decoder != 0L) NativeBridge.closeIvrImuDecoder(decoder)
                    decoder = 0L
                    // Restores mono only if a mode send was started for an IMU feature and the
                    // last completed profile is not mono; a null profile from an interrupted send
                    // also triggers it. write is called directly because the reader has already
                    // stopped and no reply would arrive.
                    if (displayPrepared && acquireImu && requestedProfile?.layout != GlassesDisplayLayout.MONO_2D) {
                        try {
                            write(0x8d, 0x93)  // 切回单眼 2D 模式
                        } catch (failure: IllegalStateException) {
                            ArGlassesDiagnostics.recordEvent(
                                "IVR restore mono failed format=$format: ${failure.message}",
                            )
                        }
                    }
                } finally {
                    // Interface release is followed by session close even if the release throws;
                    // with a transport, its close runs this action.
                    val release = {
                        try {
                            usb.release(port.first)
                        } finally {
                            usb.close()
                        }
                    }
                    transport?.close(release) ?: release()
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    @Synchronized
    override fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean {
        // Throws once the session is closed or when it is capture-only.
        check(running.get() && !captureOnly) { "$name display control is unavailable" }
        // Supported profiles only; control is deterministic startup send, not observed readback.
        require(profile in model.supportedDisplayProfiles)
        // Requesting the same profile again sends nothing and returns true.
        if (requestedProfile == profile) {
            ArGlassesDiagnostics.recordEvent(
                "IVR display startup command already sent in this session: ${profile.id}; no readback claim",
            )
            return true
        }
        val stereo = profile.layout == GlassesDisplayLayout.FULL_SBS_3D
        require(stereo || profile.layout == GlassesDisplayLayout.MONO_2D)
        // Cleared before sending and set again only after every command returns, so a failed send
        // leaves no stale profile.
        requestedProfile = null
        displayPrepared = true
        sendIvrDisplayMode(
            !luci,
            stereo,
        ) { command, value ->
            sendControl(command, value)
            // Always true, because sendControl signals failure by throwing.
            true
        }
        requestedProfile = profile
        return true
    }
}
