package com.nortevo.arglass

import com.nortevo.arglass.driver.viture.raw.VitureCarinaFactoryConfiguration
import java.util.function.BooleanSupplier

/**
 * The glasses library's entry points: USB transfers on a file descriptor the caller opened through
 * Android, vendor report codecs and the XREAL One control channel.
 */
internal object NativeBridge {
    init {
        System.loadLibrary("ar_glass")
    }

    external fun createUsbSession(fileDescriptor: Int, vendorId: Int, productId: Int): Long
    external fun closeUsbSession(handle: Long)
    external fun usbClaimInterface(handle: Long, interfaceId: Int): Boolean
    external fun usbReleaseInterface(handle: Long, interfaceId: Int)
    external fun usbDeviceSpeed(handle: Long): Int
    external fun usbClearHalt(handle: Long, endpointAddress: Int): Int
    external fun usbEndpointTransfer(
        handle: Long,
        endpointAddress: Int,
        interrupt: Boolean,
        buffer: ByteArray,
        timeoutMs: Int,
        streaming: Boolean,
    ): Int
    external fun usbRecordControlInput(handle: Long, endpointAddress: Int, buffer: ByteArray, length: Int)
    external fun usbControlTransfer(
        handle: Long,
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray,
        timeoutMs: Int,
    ): Int

    external fun decodeImuReport(report: ByteArray): FloatArray?

    external fun xrealMcuExchange(handle: Long, channel: Int, payload: ByteArray): ByteArray
    external fun xrealMcuHeartbeat(handle: Long): Boolean
    external fun xrealMcuTimingEndpoint(handle: Long, interfaceId: Int): Long
    external fun closeXrealMcuTimingEndpoint(endpoint: Long)
    external fun xrealPhoneTrackingDisplayMode(handle: Long, helen: Boolean, forceUiMode: Boolean): Boolean
    external fun xrealPhoneTrackingDisplaySettings(
        handle: Long,
        helen: Boolean,
        uiBrightness: Int,
        aiHdr: Boolean,
    ): Boolean
    external fun xrealMcuDisplaySetting(handle: Long, settingId: Int, write: Boolean, value: Float): Float

    external fun buildIvrControlCommand(command: Int, value: Int): ByteArray
    external fun buildIvrDiagnosticReport(command: Int, payload: ByteArray, hidOutput: Boolean): ByteArray
    external fun decodeIvrControlReply(packet: ByteArray, length: Int): Int
    external fun createIvrImuDecoder(): Long
    external fun decodeIvrImu(decoder: Long, packet: ByteArray, length: Int): ByteArray?
    external fun closeIvrImuDecoder(decoder: Long)

    external fun createRayneoVsyncDecoder(): Long
    external fun observeRayneoVsync(handle: Long, packet: ByteArray, tickNanos: Long, hostNanos: Long): LongArray?
    external fun closeRayneoVsyncDecoder(handle: Long)

    external fun decodeVitureCarinaConfiguration(protobuf: ByteArray): VitureCarinaFactoryConfiguration
    external fun decodeVitureCarinaSensorCoefficients(protobuf: ByteArray): FloatArray?

    external fun setOneUsbBrokerAddress(address: String?)
    external fun xrealOneProbeSystemNetwork(timeoutMs: Int): Int
    external fun xrealOneUsbInterfaceDrivers(fileDescriptor: Int, interfaceIds: IntArray): Array<String>
    external fun xrealOneDisplaySetting(settingId: Int, write: Boolean, value: Float): Float
    external fun xrealOneApplyBrightnessPolicy(
        lowPersistence: Boolean,
        cancelled: BooleanSupplier,
        refreshHz: Int,
        luminance: Float,
        duty: Float,
    ): String
    external fun xrealOneDpGetCurrentEdid(host: String, port: Int, connectTimeoutMs: Int, readTimeoutMs: Int): Int
    external fun xrealOneDpGetInputMode(host: String, port: Int, connectTimeoutMs: Int, readTimeoutMs: Int): Int
    external fun xrealOneDpGetTiming(host: String, port: Int): IntArray
    external fun xrealOneDpSetEdid(host: String, port: Int, edid: Int): Boolean
    external fun xrealOneDpSetInputMode(
        host: String,
        port: Int,
        input: Int,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): Boolean
    external fun xrealOneOledRefresh(host: String, port: Int, write: Boolean, mode: Int): Int
    external fun xrealOneSoftwareVersion(host: String, port: Int): String
}
