/*
 * Sends diagnostic HID commands to the device and returns the decoded reply body. The first
 * request probes the ordered channels with a read-only command and fixes the channel that answers,
 * and later requests reuse it. Replies come either from polling the interrupt input endpoint or,
 * when tracking, through acceptReply called by another thread, which hands the packet to the
 * request waiting on a latch. request, sendFeature and close share the instance lock.
 */
package com.nortevo.arglass.driver.ivr

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.SystemClock
import com.nortevo.arglass.NativeBridge
import com.nortevo.arglass.driver.NativeUsbDeviceSession
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class IvrControlTransport(
    private val usb: NativeUsbDeviceSession,
    private val hidInterface: UsbInterface,
    private val name: String,
    private val arpara: Boolean,
    private val tracking: Boolean = false
) {
    private enum class Transport { HID_OUTPUT, ANDROID_FEATURE }
    private data class Probe(val channel: Transport, val response: ByteArray)
    private class PendingReply(val command: Int) {
        val ready = CountDownLatch(1)
        var packet: ByteArray? = null
    }

    private val probeCommand = if (arpara) READ_PANEL_SETTINGS else 0x01
    private val probePayload = if (arpara) bytes(LEFT_EYE) else ByteArray(0)
    /**
     * This is the order in which detection tries channels; arpara tries the feature report first.
     */
    private val channels = if (arpara) {
        listOf(Transport.ANDROID_FEATURE, Transport.HID_OUTPUT)
    } else {
        listOf(Transport.HID_OUTPUT, Transport.ANDROID_FEATURE)
    }
    /**
     * Only interrupt endpoints count, and input and output stay null unless exactly one endpoint
     * exists for that direction.
     */
    private val endpoints = (0 until hidInterface.endpointCount)
        .map(hidInterface::getEndpoint)
        .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_INT }
    private val input = endpoints.singleOrNull { it.direction == UsbConstants.USB_DIR_IN }
    private val output = endpoints.singleOrNull { it.direction == UsbConstants.USB_DIR_OUT }
    /**
     * Set by the first successful probe and never reset.
     */
    private var transport: Transport? = null
    private var closed = false
    /**
     * Volatile so that acceptReply on another thread sees the slot that exchange publishes.
     */
    @Volatile private var pending: PendingReply? = null

    /**
     * Returns true only when it consumes the packet: a request is waiting for this decoded reply
     * command, it is not yet answered, and byte 1 is 0x11. False leaves the packet untouched.
     */
    fun acceptReply(reply: Int, packet: ByteArray, size: Int): Boolean {
        val waiting = pending ?: return false
        if (waiting.command != reply ||
            waiting.ready.count == 0L ||
            packet.unsigned(1) != 0x11
        ) return false
        input?.let { usb.recordControlInput(it, packet, size) }
        // The packet is stored before countDown, so the thread returning from await reads it.
        waiting.packet = packet.copyOf(size)
        waiting.ready.countDown()
        return true
    }

    @Synchronized
    fun close(release: () -> Unit) {
        if (closed) return
        closed = true
        release()
    }

    @Synchronized
    fun request(command: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        if (closed) throw IllegalStateException("$name session closed")
        val selected = transport
        if (selected != null) return exchange(selected, command, payload)

        // If detection fails it throws and leaves transport null, so the next request probes
        // again.
        val probe = detectTransport()
        transport = probe.channel
        // When the caller asks for exactly the probe command and payload, the probe's reply is
        // returned without a second exchange.
        return if (command == probeCommand && payload.contentEquals(probePayload)) {
            probe.response
        } else exchange(probe.channel, command, payload)
    }

    private fun detectTransport(): Probe {
        var lastFailure: IllegalStateException? = null
        // With tracking, the whole channel list is tried twice before giving up.
        repeat(if (tracking) 2 else 1) {
            channels.forEach { channel ->
                try {
                    val response = exchange(channel, probeCommand, probePayload)
                    if (arpara) {
                        validatePanelSettings(response)
                    }
                    // This return exits detectTransport from inside the inline lambdas with the
                    // first channel whose reply passes validation.
                    return Probe(channel, response)
                } catch (failure: IllegalStateException) {
                    lastFailure = failure
                }
            }
        }
        throw IllegalStateException("$name 未响应只读 HID 探测", lastFailure)
    }

    private fun exchange(channel: Transport, command: Int, payload: ByteArray): ByteArray {
        if (tracking) {
            // The slot is published before sending, so a fast reply is not rejected.
            val waiting = PendingReply(command)
            pending = waiting
            return try {
                send(channel, command, payload)
                if (!waiting.ready.await(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)) {
                    throw IllegalStateException(timeout(command))
                }
                // A true result from await means countDown ran after the packet was assigned, so
                // the packet is set.
                decodeResponse(checkNotNull(waiting.packet), command)
            } finally {
                // The slot is cleared after success, timeout or send failure, so late replies are
                // rejected.
                pending = null
            }
        }

        val endpoint = checkNotNull(input) {
            "$name diagnostics require one HID interrupt input"
        }
        send(channel, command, payload)
        // The buffer holds at least 64 bytes even if the endpoint reports a smaller max packet
        // size.
        val packet = ByteArray(maxOf(64, endpoint.maxPacketSize))
        val deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS
        while (true) {
            val timeout = deadline - SystemClock.elapsedRealtime()
            if (timeout <= 0) break
            // Each read waits only for the time remaining, so the whole exchange stays within
            // TIMEOUT_MS.
            val read = usb.transfer(endpoint, packet, timeout.toInt(), true)
            // Timed-out or empty read: keep polling until the deadline.
            if (read == -7 || read == 0) continue
            if (read > 0) {
                val reply = NativeBridge.decodeIvrControlReply(packet, read)
                // A negative decode means the packet is not a recognised control reply, and it is
                // skipped.
                if (reply >= 0) {
                    usb.recordControlInput(endpoint, packet, read)
                    // Decoded reply 0x010b is answered by sending command 0x0b with payload 1, and
                    // polling then resumes for the original reply.
                    if (reply == 0x010b) {
                        send(channel, 0x0b, bytes(1))
                        continue
                    }
                    // Replies for other commands, or without 0x11 at byte 1, are skipped.
                    if (reply == command && packet.unsigned(1) == 0x11) {
                        return decodeResponse(packet, command)
                    }
                }
            } else {
                // Any negative transfer result other than -7 aborts the exchange.
                throw IllegalStateException("$name HID read failed: $read")
            }
        }
        throw IllegalStateException(timeout(command))
    }

    private fun send(channel: Transport, command: Int, payload: ByteArray) {
        // The last argument tells the native builder which channel the report is framed for.
        val report = NativeBridge.buildIvrDiagnosticReport(
            command,
            payload,
            channel == Transport.HID_OUTPUT
        )
        val sent = when (channel) {
            Transport.HID_OUTPUT -> {
                val endpoint = output
                // Without an interrupt OUT endpoint, the report goes out as class control request
                // 0x09 with value 0x0200 to the HID interface.
                if (endpoint == null) {
                    usb.control(
                        UsbConstants.USB_TYPE_CLASS or 1,
                        0x09,
                        0x0200,
                        hidInterface.id,
                        report,
                        TIMEOUT_MS
                    )
                } else usb.transfer(endpoint, report, TIMEOUT_MS)
            }
            Transport.ANDROID_FEATURE -> sendFeature(report)
        }
        // A short or negative write count fails the request.
        if (sent != report.size) {
            throw IllegalStateException("$name HID write failed: $sent")
        }
    }

    /**
     * This is also called by send while request holds the lock; the lock is reentrant, so this
     * does not deadlock. Its timeout is fixed at 1_000 ms rather than TIMEOUT_MS.
     */
    @Synchronized
    fun sendFeature(report: ByteArray): Int {
        if (closed) throw IllegalStateException("$name session closed")
        return usb.control(
            UsbConstants.USB_TYPE_CLASS or UsbConstants.USB_DIR_OUT or 1,
            0x09,
            0x0302,
            hidInterface.id,
            report,
            1_000
        )
    }

    private fun decodeResponse(packet: ByteArray, command: Int): ByteArray {
        // The status byte sits at the index given by the length byte, after the 4-byte header.
        val status = packet.unsigned(3) - 1
        // For example, byte 3 = 7 checks byte 6 and returns bytes 4 and 5. A byte 3 below 5, or
        // past the packet end, is rejected.
        if (status < 4 || status >= packet.size) {
            throw IllegalStateException("$name response missing status")
        }
        val code = packet.unsigned(status)
        if (code != 0) {
            throw IllegalStateException(
                "$name 0x${command.toString(16)} returned status $code"
            )
        }
        // The body runs from byte 4 up to but not including the status byte, and it is empty when
        // byte 3 is 5.
        return packet.copyOfRange(4, status)
    }

    private fun timeout(command: Int): String =
        "$name 0x${command.toString(16)} response timed out"

    private companion object {
        /**
         * This value is shared by the read deadline, the tracking wait and output writes.
         */
        const val TIMEOUT_MS = 500
    }
}
