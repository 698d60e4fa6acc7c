/*
 * Drives a first-generation Viture device over USB: it opens a native session, picks a command
 * channel (the probed channel if one is found, else an HID port), claims the needed interfaces and
 * starts one reader thread per distinct input endpoint. Reader threads send messages whose ID has
 * high byte 0x03 to the raw and pose callbacks. They match any other message to the single pending
 * request. Public commands run under commandLock and go through exchange, which writes a command
 * and waits up to 2s on responseLock for the reply. close sends a stream stop if one is needed,
 * stops and joins the readers, then releases the interfaces and the session.
 */
package com.nortevo.arglass.driver.viture.raw

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.nortevo.arglass.ArGlassesDiagnostics
import com.nortevo.arglass.GlassesDisplayProfile
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import com.nortevo.arglass.driver.viture.VitureDisplayModes
import com.nortevo.arglass.driver.viture.VitureProducts
import com.nortevo.arglass.driver.viture.VitureProtocolFamily

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Callbacks run on reader threads. If claiming or starting threads throws during construction,
 * close() runs before rethrowing, so the interfaces already claimed and the session are released.
 */
internal class VitureV1Connection(
    usbManager: UsbManager,
    device: UsbDevice,
    private val onRaw: (VitureV1Protocol.RawImu, VitureV1Protocol.Packet) -> Unit,
    private val onReadFailure: (Throwable) -> Unit,
    private val onPose: (VitureV1Protocol.Pose, VitureV1Protocol.Packet) -> Unit = { _, _ -> },
) : Closeable {
    // requireNotNull throws for product IDs missing from VitureProducts.byProductId, before the
    // vendor and family checks in init run.
    private val product = requireNotNull(VitureProducts.byProductId[device.productId])
    private val productId = device.productId
    private val hidPorts = VitureV1ChannelProbe.candidates(device).filter { it.kind == VitureV1Channel.Kind.HID }
    // closing is set only by close. receiveRunning is also cleared by a failing reader, which
    // makes exchange return null and ends the other read loops.
    private val closing = AtomicBoolean(false)
    private val receiveRunning = AtomicBoolean(true)
    // responseLock guards pending and Request.reply and is the monitor that readers notify.
    // commandLock serializes whole command sequences.
    private val responseLock = Object()
    private val commandLock = Any()
    private val claimed = mutableListOf<UsbInterface>()
    private val workers = mutableListOf<Thread>()
    private val usb: NativeUsbDeviceSession
    private lateinit var commandPort: VitureV1Channel
    private lateinit var probe: VitureV1ProbeResult
    private lateinit var receivePorts: List<VitureV1Channel>
    // There is at most one outstanding request, and exchange throws if one is already set.
    private var pending: Request? = null
    private var poseMode = false
    private var streamStarted = false
    // Set as soon as any start command other than 0x18 is about to be sent, even if that command
    // then fails, so close still sends a stop.
    private var streamStopRequired = false

    init {
        require(device.vendorId == VitureProducts.VENDOR_ID)
        require(product.family == VitureProtocolFamily.GEN1_V1)
        require(hidPorts.isNotEmpty()) { "${product.name} has no V1 HID input interface" }
        usb = NativeUsbDeviceSession(usbManager, device)
        // Without an output endpoint, write falls back to an HID control transfer. A probed
        // channel replaces this default below.
        commandPort = hidPorts.firstOrNull { it.output != null } ?: hidPorts.first()
        probe = VitureV1ChannelProbe.probe(usb, device)
        ArGlassesDiagnostics.recordEvent(
            "viture v1 channel probe vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)} " +
                "selected=${probe.channel?.label ?: "none"} ${probe.summary}",
        )
        // Adding the probed interface to claimed makes the claim loop skip it and makes close
        // release it.
        probe.channel?.let {
            commandPort = it
            claimed += it.usbInterface
        }
        // commandPort comes first, so it wins over an HID port that shares its input endpoint
        // address. Both then get a single reader.
        receivePorts = (listOf(commandPort) + hidPorts).distinctBy { it.input.address }
        try {
            for (port in receivePorts) {
                // A port whose interface is already claimed is not claimed a second time.
                if (claimed.any { it.id == port.usbInterface.id }) continue
                check(usb.claim(port.usbInterface)) {
                    "Cannot claim V1 ${port.kind.name.lowercase()} interface ${port.usbInterface.id}"
                }
                claimed += port.usbInterface
            }
            // Threads start only after every claim has succeeded.
            for (port in receivePorts) {
                workers += Thread(
                    { readLoop(port.input) },
                    "viture-v1-${port.kind.name.lowercase()}-${port.input.address}",
                ).also { it.start() }
            }
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    // Unlike the other commands, this throws when the connection is closed or a reader has failed,
    // instead of returning null.
    fun readCalibration(): VitureV1CalibrationReader.Record? {
        // Holds commandLock so no other command can interleave with the calibration read.
        synchronized(commandLock) {
            check(!closing.get() && receiveRunning.get()) { "V1 connection is closed" }
            return VitureV1CalibrationReader.read(::exchange)
        }
    }

    fun queryDisplayProfile(): GlassesDisplayProfile? = synchronized(commandLock) {
        // Display mode query: empty payload at msg 0x07.
        val reply = exchange(0x07, ByteArray(0))
        // Returns null on no reply within 2s, on a reply shorter than 2 bytes or on a nonzero
        // status byte. The second byte is the mode, read as unsigned.
        if (reply == null || reply.size < 2 || reply[0] != 0.toByte()) null else VitureDisplayModes.decode(reply[1].toInt() and 0xff, false)
    }

    fun setDisplayProfile(profile: GlassesDisplayProfile): Boolean = synchronized(commandLock) {
        // Returns false when the profile has no encoding, when no reply arrives, or when the
        // status is nonzero.
        val mode = VitureDisplayModes.encode(profile, false) ?: return false
        // Payload is the single display-mode byte.
        val reply = exchange(0x08, byteArrayOf(mode.toByte()))
        reply != null && reply.isNotEmpty() && reply[0] == 0.toByte()
    }

    fun startRaw(frequency: Int) = startImu(frequency, pose = false)

    fun startPose(frequency: Int) = startImu(frequency, pose = true)

    // Only one start per connection: streamStarted is cleared only by close. If a command fails,
    // check throws and streamStarted stays false, but poseMode and streamStopRequired keep their
    // new values.
    private fun startImu(frequency: Int, pose: Boolean) {
        synchronized(commandLock) {
            check(!streamStarted) { "V1 tracking stream already started" }
            val startCommands = if (pose) {
                VitureV1Protocol.poseStartCommands(productId, frequency)
            } else {
                VitureV1Protocol.rawStartCommands(productId, frequency)
            }
            poseMode = pose
            for (command in startCommands) {
                val messageId = (command[14].toInt() and 0xff) or ((command[15].toInt() and 0xff) shl 8)
                // Both fields are little-endian. For example, length bytes 0x0D,0x00 give 13, so
                // the payload is copyOfRange(18, 19), which is one byte.
                val payloadLength = (command[4].toInt() and 0xff) or ((command[5].toInt() and 0xff) shl 8)
                // Any command other than 0x18 requires an explicit stream stop on close.
                if (messageId != 0x18) streamStopRequired = true
                // The length field counts bytes from offset 6; the payload starts at offset 18.
                val reply = exchange(messageId, command.copyOfRange(18, payloadLength + 6))
                // The probe summary is appended only when probing found no channel.
                check(reply != null) {
                    "${product.name} no reply to V1 IMU command 0x${messageId.toString(16)} within 2s on ${commandPort.label}" +
                        if (probe.channel == null) " (probe: ${probe.summary})" else ""
                }
                check(reply.isNotEmpty() && reply[0] == 0.toByte()) {
                    "${product.name} rejected V1 IMU command 0x${messageId.toString(16)} status=${reply[0].toInt() and 0xff}"
                }
            }
            streamStarted = true
        }
    }

    // Returns the matching reply payload, or null if the write fails, 2s pass, or the connection
    // closes or a reader fails. Every caller already holds commandLock.
    private fun exchange(messageId: Int, payload: ByteArray): ByteArray? {
        if (closing.get() || !receiveRunning.get()) return null
        val request = Request(messageId)
        synchronized(responseLock) {
            // pending is registered before the write, so a reply that arrives before the wait
            // starts is still captured.
            check(pending == null) { "Overlapping V1 commands" }
            pending = request
        }
        try {
            if (!write(VitureV1Protocol.command(messageId, payload))) return null
            val deadline = System.nanoTime() + 2_000_000_000L
            synchronized(responseLock) {
                // The condition is rechecked after each wake, because notifyAll also fires for
                // close and read failure, and wait can return early.
                while (!closing.get() && receiveRunning.get() && request.reply == null) {
                    val remaining = deadline - System.nanoTime()
                    if (remaining <= 0L) break
                    // Splits nanoseconds into millis and nanos. For example, 1_500_000_123 becomes
                    // 1500 ms and 123 ns.
                    responseLock.wait(remaining / 1_000_000L, (remaining % 1_000_000L).toInt())
                }
                return request.reply
            }
        } finally {
            synchronized(responseLock) {
                // The identity check clears only this request's slot.
                if (pending === request) pending = null
            }
        }
    }

    // Uses the output endpoint if present. Otherwise it sends an HID SET_REPORT (0x21
    // class/interface request, 0x09) with output report type 0x02 and the report ID taken from
    // byte 0. Success means the whole command was written within 1000 ms.
    private fun write(command: ByteArray): Boolean {
        val result = commandPort.output?.let { usb.transfer(it, command, 1000) }
            ?: usb.control(
            0x21,
            0x09,
            0x0200 or (command[0].toInt() and 0xff),
            commandPort.usbInterface.id,
            command,
            1000,
        )
        if (result != command.size) {
            ArGlassesDiagnostics.recordEvent("viture v1 write failed ${commandPort.label} bytes=${command.size} res=$result")
        }
        return result == command.size
    }

    private fun readLoop(input: UsbEndpoint) {
        // The buffer is at least 64 bytes even if the endpoint reports a smaller packet size.
        val buffer = ByteArray(maxOf(64, input.maxPacketSize))
        try {
            while (!closing.get() && receiveRunning.get()) {
                val result = usb.transfer(input, buffer, 500, true)
                // Results of -7 and 0 just poll again. Any other non-positive result throws into
                // the catch below.
                if (result == -7 || result == 0) continue
                check(result > 0) { "V1 read failed ep=0x${input.address.toString(16)}: $result" }
                val packet = VitureV1Protocol.decode(buffer, result) ?: continue
                // Both decoders are tried, so a stream packet may reach onRaw, onPose, both or
                // neither. Stream packets never complete a pending request.
                if ((packet.messageId and 0xff00) == 0x0300) {
                    VitureV1Protocol.decodeRaw(packet)?.let { onRaw(it, packet) }
                    VitureV1Protocol.decodePose(packet)?.let { onPose(it, packet) }
                    continue
                }
                usb.recordControlInput(input, buffer, result)
                synchronized(responseLock) {
                    // Only the first reply with the pending message ID is kept. Duplicates, and
                    // replies that arrive with no pending request, are dropped.
                    if (pending?.messageId == packet.messageId && pending?.reply == null) {
                        pending?.reply = packet.payload
                        responseLock.notifyAll()
                    }
                }
            }
        } catch (error: Throwable) {
            // Errors after close has started are ignored. Otherwise this wakes any waiting
            // exchange so it returns null, makes the other readers exit, and reports the error.
            if (!closing.get()) {
                receiveRunning.set(false)
                synchronized(responseLock) { responseLock.notifyAll() }
                onReadFailure(error)
            }
        }
    }

    override fun close() {
        // Only the first call proceeds.
        if (!closing.compareAndSet(false, true)) return
        receiveRunning.set(false)
        // Wakes a waiting exchange so it returns null and frees commandLock, which close takes
        // next.
        synchronized(responseLock) { responseLock.notifyAll() }
        var interrupted = false
        try {
            synchronized(commandLock) {
                // The stop goes through write, not exchange, because exchange returns null once
                // closing is set, and any error is ignored. Pose mode sends 0x15 with payload 0.
                if (streamStopRequired) {
                    runCatching {
                        write(
                            if (poseMode) {
                                VitureV1Protocol.command(0x15, byteArrayOf(0))
                            } else {
                                VitureV1Protocol.rawStopCommand(product)
                            },
                        )
                    }
                }
                streamStarted = false
                streamStopRequired = false
            }
            workers.forEach { it.interrupt() }
            workers.forEach { thread ->
                if (thread === Thread.currentThread()) return@forEach
                val deadline = System.nanoTime() + 1_200_000_000L
                while (thread.isAlive) {
                    val remainingNanos = deadline - System.nanoTime()
                    if (remainingNanos <= 0L) break
                    try {
                        thread.join(remainingNanos / 1_000_000L, (remainingNanos % 1_000_000L).toInt())
                    } catch (_: InterruptedException) {
                        // The interrupt is remembered and restored after cleanup, so joining
                        // continues until the deadline.
                        interrupted = true
                    }
                }
            }
        } finally {
            try {
                // Interfaces are released before the session closes, and the session closes even
                // if a release throws.
                claimed.forEach(usb::release)
            } finally {
                usb.close()
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    }

    // Holds the one in-flight command. A reader fills reply under responseLock.
    private class Request(val messageId: Int) {
        var reply: ByteArray? = null
    }
}
