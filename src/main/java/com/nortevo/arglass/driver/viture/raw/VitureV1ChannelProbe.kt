/*
 * Finds the USB interface that answers Viture V1 protocol traffic. candidates lists usable
 * interfaces with their endpoints and a channel kind, sorted by kind. probe first sets DTR and RTS
 * on every CDC ACM control interface. It then claims each candidate in turn, sends the probe
 * command through write, and reads for an echo of the same message id. The claimed list tracks
 * every interface still held, so the finally block releases all of them except the one handed
 * back.
 */
package com.nortevo.arglass.driver.viture.raw

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import com.nortevo.arglass.driver.NativeUsbDeviceSession

/**
 * Holds no state between calls; every claim made during a probe is either released or returned to
 * the caller.
 */
internal object VitureV1ChannelProbe {
    private const val PROBE_MESSAGE_ID = 7
    private const val READ_ATTEMPTS = 2
    private const val READ_TIMEOUT_MS = 500
    private const val WRITE_TIMEOUT_MS = 1_000

    /**
     * Skips interfaces without an IN endpoint, and class-less interfaces unless they have an OUT
     * endpoint and any bulk endpoint. The sort is stable, so channels of the same kind keep their
     * interface order.
     */
    fun candidates(device: UsbDevice): List<VitureV1Channel> {
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        return interfaces.mapNotNull { usbInterface ->
            val endpoints = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
            val input = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
                ?: return@mapNotNull null
            val output = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
            val kind = when (usbInterface.interfaceClass) {
                UsbConstants.USB_CLASS_HID -> VitureV1Channel.Kind.HID
                UsbConstants.USB_CLASS_CDC_DATA -> VitureV1Channel.Kind.CDC_DATA
                else -> if (output != null && endpoints.any { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }) {
                    VitureV1Channel.Kind.BULK
                } else {
                    null
                }
            } ?: return@mapNotNull null
            VitureV1Channel(
                usbInterface = usbInterface,
                input = input,
                output = output,
                kind = kind,
            )
        }.sortedBy { it.kind.ordinal }
    }

    /**
     * Selects communication-class interfaces with the abstract control model subclass. These are
     * control interfaces, not data channels, so they never appear in candidates.
     */
    private fun cdcControlInterfaces(device: UsbDevice): List<UsbInterface> =
        (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .filter {
                it.interfaceClass == UsbConstants.USB_CLASS_COMM &&
                    it.interfaceSubclass == CDC_ABSTRACT_CONTROL_MODEL
            }

    /**
     * Returns the first channel whose reply carries the probe message id, still claimed. Otherwise
     * it returns a null channel with the accumulated log.
     */
    fun probe(usb: NativeUsbDeviceSession, device: UsbDevice): VitureV1ProbeResult {
        val log = mutableListOf<String>()
        val claimed = mutableListOf<UsbInterface>()
        try {
            for (cdcControl in cdcControlInterfaces(device)) {
                // An exception counts as result -1 and is logged rather than aborting the probe.
                val rc = runCatching {
                    usb.control(
                        requestType = CDC_SET_REQUEST_TYPE,
                        request = CDC_SET_CONTROL_LINE_STATE,
                        value = CDC_DTR_RTS,
                        index = cdcControl.id,
                        buffer = ByteArray(0),
                        timeoutMs = 1_000,
                    )
                }.getOrDefault(-1)
                log += "cdc-open iface${cdcControl.id}=$rc"
            }
            val probeCommand = VitureV1Protocol.command(PROBE_MESSAGE_ID)
            // Candidates are tried in kind order, so an earlier kind wins whenever it replies.
            for (channel in candidates(device)) {
                // Only channels that can carry the probe command: an OUT endpoint or HID SET_REPORT.
                val canSendProbe = channel.output != null || channel.kind == VitureV1Channel.Kind.HID
                if (!canSendProbe) continue
                val claimedOneChannel = runCatching { usb.claim(channel.usbInterface) }.getOrDefault(false)
                if (!claimedOneChannel) {
                    log += "${channel.label} claim-failed"
                    continue
                }
                claimed += channel.usbInterface
                // The result of SET_IDLE is ignored; a stall here does not stop the probe.
                if (channel.kind == VitureV1Channel.Kind.HID) {
                    runCatching {
                        usb.control(
                            requestType = HID_SET_REQUEST_TYPE,
                            request = HID_SET_IDLE,
                            value = 0,
                            index = channel.usbInterface.id,
                            buffer = ByteArray(0),
                            timeoutMs = 1_000,
                        )
                    }
                }
                val writeOk = write(channel, usb, probeCommand)
                if (!writeOk) {
                    log += "${channel.label} write-failed"
                    usb.release(channel.usbInterface)
                    // Removing the interface keeps the finally block from releasing it a second
                    // time.
                    claimed -= channel.usbInterface
                    continue
                }

                var replied = false
                val notes = mutableListOf<String>()
                // The buffer is at least 64 bytes, even when the endpoint reports a smaller packet
                // size.
                val buffer = ByteArray(maxOf(64, channel.input.maxPacketSize))
                // Both attempts are made unless a reply arrives. For example, one timeout followed
                // by a frame with id 0x1a yields notes "res=-1,id=0x1a" and no reply.
                repeat(READ_ATTEMPTS) {
                    // Acts as a continue: once a reply is seen, the remaining attempts do nothing.
                    if (replied) return@repeat
                    val n = runCatching { usb.transfer(channel.input, buffer, READ_TIMEOUT_MS) }.getOrDefault(-1)
                    if (n <= 0) {
                        notes += "res=$n"
                        return@repeat
                    }
                    val packet = VitureV1Protocol.decode(buffer, n)
                    if (packet == null) {
                        notes += "frame=${n}b-invalid"
                    } else if (packet.messageId == PROBE_MESSAGE_ID) {
                        replied = true
                    } else {
                        notes += "id=0x" + packet.messageId.toString(16)
                    }
                }
                log += "${channel.label} ${
                    if (replied) "reply" else "no-reply(${notes.joinToString(",")})"
                }"
                if (replied) {
                    // The working channel stays claimed for the caller.
                    claimed -= channel.usbInterface
                    return VitureV1ProbeResult(channel, true, log)
                }
                usb.release(channel.usbInterface)
                claimed -= channel.usbInterface
            }
            return VitureV1ProbeResult(null, false, log)
        } catch (error: Throwable) {
            log += "probe-error=${error.message}"
            return VitureV1ProbeResult(null, false, log)
        } finally {
            // Covers exceptions thrown mid-loop by releasing anything still claimed; errors during
            // release are swallowed.
            claimed.forEach { usbInterface ->
                runCatching { usb.release(usbInterface) }
            }
        }
    }

    /**
     * Succeeds only when the full command length is transferred. A channel with an OUT endpoint
     * uses that endpoint even if it is HID. Without one, the command goes out as a HID output
     * report.
     */
    private fun write(channel: VitureV1Channel, usb: NativeUsbDeviceSession, command: ByteArray): Boolean {
        val output = channel.output
        return if (output == null) {
            usb.control(
                requestType = HID_SET_REQUEST_TYPE,
                request = HID_SET_REPORT,
                value = (HID_REPORT_TYPE_OUTPUT shl 8) or (command[0].toInt() and 0xff),
                index = channel.usbInterface.id,
                buffer = command,
                timeoutMs = WRITE_TIMEOUT_MS,
            ) == command.size
        } else {
            usb.transfer(output, command, WRITE_TIMEOUT_MS) == command.size
        }
    }

    private const val HID_SET_REPORT = 0x09
    /**
     * Class request addressed to an interface, host to device (0x21).
     */
    private const val HID_SET_REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS or 0x01
    private const val HID_SET_IDLE = 0x0a
    private const val HID_REPORT_TYPE_OUTPUT = 0x02
    private const val CDC_SET_CONTROL_LINE_STATE = 0x22
    private const val CDC_SET_REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS or 0x01
    /**
     * Bit 0 is DTR and bit 1 is RTS; both are asserted.
     */
    private const val CDC_DTR_RTS = 0x0003
    private const val CDC_ABSTRACT_CONTROL_MODEL = 0x02
}
