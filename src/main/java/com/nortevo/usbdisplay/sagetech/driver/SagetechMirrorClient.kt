/*
 * Runs one session over a USB transport: open attaches the connection and starts the read loop
 * with this client as its listener, so every incoming frame arrives in onBytes. onBytes parses the
 * header, dispatches on the channel name, writes replies back through the transport, and hands
 * decoded results to the Listener. Outgoing packets all carry appMagic, and replies to SYNC and
 * LIVE also echo the peer's magic. The handshake is chained: a SYNC triggers app sync info, whose
 * flagged response triggers the device-info and resolution-list requests. Parse failures and
 * transport errors both end in Listener.onError.
 */
package com.nortevo.usbdisplay.sagetech.driver

import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

class SagetechMirrorClient(
    private val transport: UsbAoaTransport,
    private val listener: Listener
) : UsbAoaTransport.Listener, AutoCloseable {
    interface Listener {
        fun onOuterSync(packet: SagetechProtocol.Packet) {}
        fun onDeviceInfo(info: AppControlMessages.DeviceInfo) {}
        fun onResolutionList(list: AppControlMessages.ResolutionList) {}
        fun onStartMirrorRequest(request: MirrorMessages.StartMirrorRequest) {}
        fun onError(error: Throwable)
    }

    /**
     * Drawn once per client and stamped as the magic on every packet this instance sends.
     */
    val appMagic = Random.nextInt()
    val nativeHandle: Long get() = transport.nativeHandle

    /**
     * The connection is opened before the read loop starts, so no callback can run against an
     * unopened transport.
     */
    fun open(connection: ParcelFileDescriptor) {
        transport.open(connection)
        transport.startReadLoop(this)
    }

    // APP_ payload: total length (int), payload length (byte), message type (byte), payload bytes.
    private fun app(type: Int, payload: ByteArray) {
        // Example: sendDeviceInfoRequest builds the six bytes int 2, byte 0, byte 36, which
        // becomes a 22-byte packet after the 16-byte header; the leading int counts the length and
        // type bytes plus the payload, matching the bound onBytes checks.
        transport.write(
            SagetechProtocol.packet(
                "APP_",
                appMagic,
                0,
                SagetechProtocol.bytes(payload.size + 6).putInt(payload.size + 2).put(payload.size.toByte()).put(type.toByte()).put(payload).array()
            )
        )
    }

    fun sendLiveRequest(onEdit: Boolean, pauseTouch: Boolean, onTest: Boolean, miracast: Boolean) =
        app(0, ByteArray(0))

    /**
     * Each value is truncated to 16 bits. A type 1 reply with the response bit set makes onBytes
     * send the device-info and resolution-list requests.
     */
    fun sendAppSyncInfo(version: Int, softVersion: Int, vid: Int, pid: Int) {
        val payload = SagetechProtocol.bytes(8)
            .putShort(version.toShort())
            .putShort(softVersion.toShort())
            .putShort(vid.toShort())
            .putShort(pid.toShort())
            .array()
        app(1, payload)
    }

    fun sendScreenInfo(width: Int, height: Int, rotation: Int) {
        val payload = SagetechProtocol.bytes(6)
            .putShort(width.toShort())
            .putShort(height.toShort())
            .putShort(rotation.toShort())
            .array()
        app(10, payload)
    }

    fun sendDeviceInfoRequest() = app(36, ByteArray(0))

    fun sendResolutionListRequest() = app(55, ByteArray(0))

    /**
     * The index is sent as a single byte, so values above 255 wrap.
     */
    fun sendSetOutputResolution(index: Int) = app(14, byteArrayOf(index.toByte()))

    fun sendSetMirrorMode(mode: Int, quality: Int) = app(42, byteArrayOf(mode.toByte(), quality.toByte()))

    fun sendSetForceLandscape(enable: Boolean) = app(16, ByteArray(0))

    fun sendSetFullScreen(enable: Boolean) = app(44, ByteArray(0))

    fun sendStartMirrorResponse(
        screenWidth: Int,
        screenHeight: Int,
        videoWidth: Int,
        videoHeight: Int,
        bitrate: Int,
        phoneType: Int,
        haveBFrame: Boolean
    ) {
        // The fields fill the 32 bytes exactly: 4-byte tag, two shorts, an int, two shorts, three
        // ints counting the B-frame flag, two single bytes and a short, with the final int at
        // offset 28.
        val payload = SagetechProtocol.bytes(32)
            .put("RATS".toByteArray(Charsets.US_ASCII))
            .putShort(videoWidth.toShort())
            .putShort(videoHeight.toShort())
            .putInt(bitrate)
            .putShort(screenWidth.toShort())
            .putShort(screenHeight.toShort())
            .putInt(phoneType)
            .putInt(if (haveBFrame) 1 else 0)
            .put(0)
            .put(2)
            .putShort(16)
            .putInt(48_000)
            .array()
        // Sent straight on MIRR rather than through app(), so it carries no length/type prefix.
        transport.write(SagetechProtocol.packet("MIRR", appMagic, 0, payload))
    }

    /**
     * All offsets below are absolute in data: the 16-byte header comes first, so the payload
     * starts at 16. A failed require or an out-of-range read throws, is caught at the end, and
     * reaches the listener as onError instead of escaping the read loop.
     */
    override fun onBytes(data: ByteArray) {
        try {
            val packet = SagetechProtocol.parse(data)
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            when (packet.channel) {
                "SYNC" -> {
                    // The reply puts the peer's magic in the value field, followed by four shorts
                    // and a zero byte.
                    transport.write(
                        SagetechProtocol.packet(
                            "SYNC",
                            appMagic,
                            packet.magic,
                            SagetechProtocol.bytes(9)
                                .putShort(2)
                                .putShort(0)
                                .putShort(1)
                                .putShort(1)
                                .put(0)
                                .array()
                        )
                    )
                    // The listener hears of the SYNC only after the reply is written; the sync
                    // info sent next opens the APP_ exchange.
                    listener.onOuterSync(packet)
                    sendAppSyncInfo(3, 0, 0, 0)
                }
                "LIVE" -> transport.write(
                    SagetechProtocol.packet(
                        "LIVE",
                        appMagic,
                        packet.magic,
                        SagetechProtocol.bytes(4).putInt(Random.nextInt()).array()
                    )
                )
                "MIRR" -> {
                    // Sixteen payload bytes cover offsets 16 through 31, so the tag, the unsigned
                    // width and height, the bitrate and the fps all lie inside the declared
                    // length. MIRR packets without the tag are ignored.
                    if (packet.payloadLength >= 16 && String(data, 16, 4, Charsets.US_ASCII) == "RATS") {
                        listener.onStartMirrorRequest(
                            MirrorMessages.StartMirrorRequest(
                                width = buffer.getShort(20).toInt() and 0xffff,
                                height = buffer.getShort(22).toInt() and 0xffff,
                                bitrate = buffer.getInt(24),
                                fps = buffer.getInt(28)
                            )
                        )
                    }
                }
                "APP_" -> {
                    // Six bytes are enough for the length int, the length byte and the type byte.
                    require(packet.payloadLength >= 6)
                    val length = buffer.getInt(16)
                    // The length is counted from offset 20, so this bound keeps the message inside
                    // the payload. Example: a payload length of 10 allows at most 6, ending at 26
                    // = 16 + 10.
                    require(length in 2..packet.payloadLength - 4)
                    // Low 7 bits carry the message type, the high bit marks a response.
                    val typeCode = data[21].toInt() and 0x7f
                    val responseFlag = (data[21].toInt() and 0x80) != 0
                    // The three type checks are independent, and only types 1 and 36 need the
                    // response bit.
                    if (typeCode == 1 && responseFlag) {
                        sendDeviceInfoRequest()
                        sendResolutionListRequest()
                    }
                    if (typeCode == 36 && responseFlag) {
                        var deviceVersionText = ""
                        var cursor = 22
                        // Entries start after the type byte at 21; with length 2 the loop never
                        // runs and the version keeps its initial value.
                        val payloadEnd = 20 + length
                        // Type/length/value entries; type 1 holds the device version.
                        while (cursor + 2 <= payloadEnd) {
                            val tlvType = data[cursor++].toInt() and 0xff
                            val tlvLength = data[cursor++].toInt() and 0xff
                            // An entry that overruns the message throws, so onDeviceInfo is
                            // skipped for that packet. A later type 1 entry replaces an earlier
                            // one.
                            require(cursor + tlvLength <= payloadEnd)
                            if (tlvType == 1) deviceVersionText = String(data, cursor, tlvLength, Charsets.US_ASCII).trimEnd('\u0000')
                            cursor += tlvLength
                        }
                        listener.onDeviceInfo(AppControlMessages.DeviceInfo(deviceVersionText))
                    }
                    // Handled whether or not the response bit is set.
                    if (typeCode == 55) {
                        require(length >= 6)
                        val count = buffer.getInt(22)
                        // Entries start at 26, six bytes after offset 20, and each takes 8 bytes,
                        // so the count must fit the length. Example: length 22 allows (22 - 6) / 8
                        // = 2 entries, and no more than 64 are ever accepted.
                        require(count in 0..64 && count <= (length - 6) / 8)
                        listener.onResolutionList(
                            AppControlMessages.ResolutionList(
                                List(count) { index ->
                                    val entry = 26 + index * 8
                                    // All four fields are unsigned 16-bit values at entry, entry +
                                    // 2, entry + 4 and entry + 6.
                                    AppControlMessages.ResolutionInfo(
                                        width = buffer.getShort(entry).toInt() and 0xffff,
                                        height = buffer.getShort(entry + 2).toInt() and 0xffff,
                                        fps = buffer.getShort(entry + 4).toInt() and 0xffff,
                                        index = buffer.getShort(entry + 6).toInt() and 0xffff
                                    )
                                }
                            )
                        )
                    }
                }
            }
        } catch (error: Exception) {
            listener.onError(error)
        }
    }

    /**
     * Heartbeat bytes are written back unchanged.
     */
    override fun onHeartbeat(data: ByteArray) = transport.write(data)

    override fun onTransportError(error: Throwable) = listener.onError(error)

    /**
     * Closing only closes the transport; the listener is not notified.
     */
    override fun close() = transport.close()

    companion object {
        const val MIRROR_MODE_THEATRE = 2
        const val MIRROR_QUALITY_HIGH = 2
    }
}
