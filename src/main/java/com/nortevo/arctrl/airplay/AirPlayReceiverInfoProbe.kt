/*
 * Probes an AirPlay receiver's RTSP /info endpoint to choose a video profile and to remember which
 * port answered. selectVideoProfile and probeAndResolveRtspPort both build an ordered list of
 * candidate ports and try each in turn. The first port that gives a non-empty /info reply is
 * cached in a shared map, keyed by host and advertised port. resolvedRtspPort reads that cache, so
 * it returns the advertised port until a probe has succeeded. The reply is decoded by
 * BinaryPlistParser, and the first display entry supplies the size, fps and bitrate; an unreadable
 * reply or an implausible size gives the fixed 1080p60 fallback.
 */
package com.nortevo.arctrl.airplay

import android.util.Log
import com.nortevo.airplay.AirPlayClient
import java.util.concurrent.ConcurrentHashMap

internal object AirPlayReceiverInfoProbe {
    private const val TAG = "ArctrlAirPlay"
    private const val DEFAULT_AIRPLAY_PORT = 7000
    private const val PROBE_IO_TIMEOUT_SECONDS = 3
    private const val REFERENCE_VIDEO_BIT_RATE = 16_000_000
    private const val MIN_VIDEO_BIT_RATE = 8_000_000
    private const val MIN_REASONABLE_LONG_EDGE = 640
    private const val MIN_REASONABLE_SHORT_EDGE = 360
    private const val MIN_VALID_FPS = 1
    // Fixed RTSP ports probed for HappyCast receivers.
    private val HAPPYCAST_RTSP_PORTS = listOf(52244, 52245, 52246)
    /**
     * Keys are checked in this order, and the first one holding a number decides the result. If
     * that number is zero or negative, the result is null and later keys are not tried.
     */
    private val BIT_RATE_KEYS = listOf(
        "maxVideoBitRate",
        "maxVideoBitrate",
        "maxBitRate",
        "maxBitrate",
        "videoBitRate",
        "videoBitrate",
    )

    /**
     * Maps "host:advertisedPort" to the port whose /info answered. It is a ConcurrentHashMap, so
     * probes and lookups on different threads share it without extra locking.
     */
    private val resolvedPortByEndpoint = ConcurrentHashMap<String, Int>()

    /**
     * width and height are the values used for sizing, with pixel fields preferred. widthPixels
     * and heightPixels keep the raw pixel fields, which may be null, for logging.
     */
    data class ReceiverDisplay(
        val width: Int,
        val height: Int,
        val widthPixels: Int?,
        val heightPixels: Int?,
        val maxFps: Int?,
        val bitRate: Int?,
    )

    fun fallbackVideoProfile(): AirPlayVideoProfile =
        AirPlayVideoProfile(width = 1920, height = 1080, fps = 60, bitRate = REFERENCE_VIDEO_BIT_RATE)

    fun legacyDebugVideoProfile(): AirPlayVideoProfile =
        AirPlayVideoProfile(width = 1280, height = 720, fps = 30, bitRate = 4_000_000)

    /**
     * This also refreshes the port cache. If no candidate answers, the cached entry is removed, so
     * resolvedRtspPort goes back to receiver.port.
     */
    fun selectVideoProfile(receiver: AirPlayReceiverDiscovery.Receiver): AirPlayVideoProfile {
        val fallback = fallbackVideoProfile()
        val (rtspPort, info) = probeRtspEndpoint(receiver)
        // A port of 0 means that no candidate answered at all.
        if (rtspPort > 0) {
            resolvedPortByEndpoint[endpointKey(receiver)] = rtspPort
        } else {
            resolvedPortByEndpoint.remove(endpointKey(receiver))
        }
        val display = info?.let(::parsePrimaryDisplay)
        if (display == null) {
            Log.i("ArctrlAirPlay", "AirPlay using fallback video profile ${fallback.width}x${fallback.height}@${fallback.fps}")
            return fallback
        }
        val profile = profileFor(display, fallback)
        Log.i(
            TAG,
            "AirPlay receiver display ${display.width}x${display.height} " +
                "pixels=${display.widthPixels}x${display.heightPixels} maxFPS=${display.maxFps ?: "unknown"} " +
                "-> ${profile.width}x${profile.height}@${profile.fps} bitrate=${profile.bitRate}",
        )
        return profile
    }

    fun resolvedRtspPort(receiver: AirPlayReceiverDiscovery.Receiver): Int =
        resolvedPortByEndpoint[endpointKey(receiver)] ?: receiver.port

    /** Re-run RTSP /info probing and refresh [resolvedRtspPort] cache for this receiver. */
    fun probeAndResolveRtspPort(receiver: AirPlayReceiverDiscovery.Receiver): Int {
        val (rtspPort, _) = probeRtspEndpoint(receiver)
        if (rtspPort > 0) {
            resolvedPortByEndpoint[endpointKey(receiver)] = rtspPort
            return rtspPort
        }
        resolvedPortByEndpoint.remove(endpointKey(receiver))
        return receiver.port
    }

    fun forcedReceiverProfile(receiver: AirPlayReceiverDiscovery.Receiver): String = "auto"

    /**
     * The advertised port and raopPort swap priority for legacy receivers. The LinkedHashSet drops
     * duplicates and keeps the first insertion order. For example, legacy port=7100 and raop=5000
     * gives the order 5000, 7100, 7000, 52244, 52245, 52246.
     */
    private fun probeRtspEndpoint(receiver: AirPlayReceiverDiscovery.Receiver): Pair<Int, ByteArray?> {
        val candidates = linkedSetOf<Int>()
        val legacyHappycastMirror = isLegacyHappyCastEndpoint(receiver)
        if (legacyHappycastMirror && receiver.raopPort > 0) {
            candidates.add(receiver.raopPort)
        }
        if (receiver.port > 0) {
            candidates.add(receiver.port)
        }
        if (!legacyHappycastMirror && receiver.raopPort > 0) {
            candidates.add(receiver.raopPort)
        }
        // Default ports are tried after the advertised ones.
        candidates.add(DEFAULT_AIRPLAY_PORT)
        candidates.addAll(HAPPYCAST_RTSP_PORTS)

        // Return the first port with a non-empty /info; otherwise the first port that answered empty.
        var fallback: Pair<Int, ByteArray?>? = null
        for (port in candidates) {
            // Any failure, including a timeout, skips to the next candidate rather than ending the
            // probe.
            val info = try {
                fetchInfo(receiver.host, port)
            } catch (error: Throwable) {
                Log.w(TAG, "AirPlay /info probe failed ${receiver.host}:$port: ${error.message}")
                null
            }
            if (info == null) continue
            // An empty reply still proves the port speaks RTSP, so the first such port is kept in
            // case no port returns data.
            if (info.isEmpty()) {
                if (fallback == null) {
                    fallback = port to info
                }
                continue
            }
            Log.i(TAG, "AirPlay RTSP port resolved to $port (info ${info.size} bytes) for ${receiver.title()}")
            return port to info
        }
        // (0, null) tells callers that nothing answered.
        return fallback ?: (0 to null)
    }

    /**
     * The key uses the advertised port, not the resolved one, so lookups stay tied to the
     * discovery result.
     */
    private fun endpointKey(receiver: AirPlayReceiverDiscovery.Receiver): String =
        "${receiver.host}:${receiver.port}"

    /**
     * A receiver counts as legacy only when it advertises both a positive raopPort and a positive
     * mirrorPort.
     */
    private fun isLegacyHappyCastEndpoint(receiver: AirPlayReceiverDiscovery.Receiver): Boolean =
        receiver.raopPort > 0 && receiver.mirrorPort > 0

    internal fun parsePrimaryDisplay(info: ByteArray): ReceiverDisplay? {
        // A parse exception or a root that is not a dictionary both give null.
        val root = runCatching { BinaryPlistParser(info).parse() }.getOrNull() as? Map<*, *> ?: return null
        val displays = root["displays"] as? List<*> ?: return null
        // Only the first display entry is used.
        val primary = displays.firstOrNull() as? Map<*, *> ?: return null
        // Width and height fall back independently. With widthPixels present but heightPixels
        // absent, height comes from "height".
        val width = primary.intValue("widthPixels") ?: primary.intValue("width") ?: return null
        val height = primary.intValue("heightPixels") ?: primary.intValue("height") ?: return null
        return ReceiverDisplay(
            width = width,
            height = height,
            widthPixels = primary.intValue("widthPixels"),
            heightPixels = primary.intValue("heightPixels"),
            maxFps = primary.intValue("maxFPS"),
            bitRate = primary.receiverBitRate() ?: root.receiverBitRate(),
        )
    }

    /**
     * The client is closed after each attempt, and the 3-second I/O timeout bounds the time spent
     * on each candidate.
     */
    private fun fetchInfo(host: String, port: Int): ByteArray =
        AirPlayClient(host, port).use { client ->
            client.setIoTimeoutSeconds(PROBE_IO_TIMEOUT_SECONDS)
            client.getInfo()
        }

    /**
     * Example: 1920x1200 with no maxFPS and no bitrate gives 60 fps and 16,000,000*1200/1080 =
     * 17,777,777 bps.
     */
    private fun profileFor(display: ReceiverDisplay, fallback: AirPlayVideoProfile): AirPlayVideoProfile {
        val size = receiverSize(display.width, display.height) ?: return fallback
        // A missing maxFPS or one below 1 becomes 60.
        val maxFps = display.maxFps?.takeIf { it >= MIN_VALID_FPS } ?: 60
        // A bitrate reported by the receiver is used as-is, with no minimum applied.
        val bitRate = display.bitRate ?: estimatedBitRate(size.first, size.second, maxFps)
        return AirPlayVideoProfile(
            width = size.first,
            height = size.second,
            fps = maxFps,
            bitRate = bitRate,
        )
    }

    private fun Map<*, *>.receiverBitRate(): Int? {
        val raw = BIT_RATE_KEYS.firstNotNullOfOrNull { key -> longValue(key) } ?: return null
        if (raw <= 0L) return null
        // Values below 100,000 are read as kbps. So 20000 becomes 20,000,000, while 20,000,000
        // stays unchanged. Results above Int.MAX_VALUE are clamped.
        val bitsPerSecond = if (raw < 100_000L) raw * 1_000L else raw
        return bitsPerSecond.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * The bitrate scales linearly with pixel rate against 1080p60 at 16 Mbps, with a floor of 8
     * Mbps. Example: 1280x720@30 scales to about 3,555,555, which is raised to 8,000,000.
     */
    private fun estimatedBitRate(width: Int, height: Int, fps: Int): Int {
        val referencePixels = 1920L * 1080L * 60L
        val pixels = width.toLong() * height.toLong() * fps.toLong()
        return (REFERENCE_VIDEO_BIT_RATE * pixels / referencePixels)
            .coerceAtLeast(MIN_VIDEO_BIT_RATE.toLong())
            .toInt()
    }

    /**
     * Both sides are rounded down to even, then checked by long and short edge so orientation does
     * not matter. For example, 1081x641 becomes 1080x640 and is accepted, while 1280x359 becomes
     * 1280x358 and is rejected. The original orientation is returned.
     */
    private fun receiverSize(rawWidth: Int, rawHeight: Int): Pair<Int, Int>? {
        val width = rawWidth.even()
        val height = rawHeight.even()
        val longEdge = maxOf(width, height)
        val shortEdge = minOf(width, height)
        if (longEdge < MIN_REASONABLE_LONG_EDGE || shortEdge < MIN_REASONABLE_SHORT_EDGE) return null
        return width to height
    }

    /**
     * This clears the lowest bit, so odd values drop by one.
     */
    private fun Int.even(): Int = this and 1.inv()
}

/**
 * Non-numeric values give null, and fractional numbers are truncated.
 */
private fun Map<*, *>.intValue(key: String): Int? = (this[key] as? Number)?.toInt()

private fun Map<*, *>.longValue(key: String): Long? = (this[key] as? Number)?.toLong()

/**
 * Maps a signed byte to the range 0..255.
 */
private fun Byte.unsigned(): Int = toInt() and 0xff

/**
 * Reads an Apple binary property list ("bplist00"): dictionaries become maps with string keys,
 * arrays lists, integers Long, reals and dates Double, data ByteArray, strings String. Malformed
 * input throws.
 */
internal class BinaryPlistParser(private val data: ByteArray) {
    /**
     * These three fields are filled by parse() and used by readObject, so parse() must run first.
     */
    private var offsetSize = 0
    private var refSize = 0
    private var offsets = LongArray(0)

    fun parse(): Any? {
        // 40 bytes is the minimum: an 8-byte header plus a 32-byte trailer.
        require(data.size >= 40 && String(data, 0, 8, Charsets.US_ASCII) == "bplist00") { "Not a binary plist" }
        // The trailer is the last 32 bytes. Byte 6 holds the offset-entry size and byte 7 the
        // object-reference size, followed by three 8-byte big-endian fields: object count, top
        // object index and offset-table start.
        val trailer = data.size - 32
        offsetSize = data[trailer + 6].unsigned()
        refSize = data[trailer + 7].unsigned()
        val count = readInt(trailer + 8, 8).toInt()
        val top = readInt(trailer + 16, 8).toInt()
        val table = readInt(trailer + 24, 8).toInt()
        // The object count may not exceed what the trailer-sized region could index, and the top
        // object must be a valid index.
        require(count in 1..(trailer / maxOf(offsetSize, 1)) && top in 0 until count) { "Bad plist trailer" }
        offsets = LongArray(count) { readInt(table + it * offsetSize, offsetSize) }
        return readObject(top, 0)
    }

    private fun readInt(position: Int, size: Int): Long {
        require(size in 1..8 && position >= 0 && position + size <= data.size) { "Bad plist offset" }
        var value = 0L
        // Bytes are accumulated big-endian. An 8-byte value with the high bit set comes out as a
        // negative Long.
        for (index in 0 until size) value = (value shl 8) or data[position + index].unsigned().toLong()
        return value
    }

    private fun readObject(index: Int, depth: Int): Any? {
        // The depth limit of 64 keeps deeply nested or self-referencing containers from recursing
        // without bound.
        require(index in offsets.indices && depth < 64) { "Bad plist reference" }
        val position = offsets[index].toInt()
        val marker = data[position].unsigned()
        val info = marker and 0x0f
        // The high nibble of the marker selects the type, and the low nibble carries size
        // information.
        return when (marker shr 4) {
            0x0 -> when (marker) {
                0x08 -> false
                0x09 -> true
                else -> null
            }
            // An integer occupies 2^info bytes; for example, marker 0x12 is a 4-byte integer.
            0x1 -> readInt(position + 1, 1 shl info)
            0x2 -> readReal(position + 1, 1 shl info)
            // A date is returned as a raw 8-byte Double.
            0x3 -> readReal(position + 1, 8)
            0x4 -> length(position, info).let { (start, size) -> data.copyOfRange(start, start + size) }
            0x5 -> length(position, info).let { (start, size) -> String(data, start, size, Charsets.US_ASCII) }
            // The count is in UTF-16 code units, so the byte length is twice the count.
            0x6 -> length(position, info).let { (start, size) -> String(data, start, size * 2, Charsets.UTF_16BE) }
            // A UID is read as an unsigned integer of info+1 bytes.
            0x8 -> readInt(position + 1, info + 1)
            // An array holds size references of refSize bytes each, and each reference is resolved
            // recursively.
            0xA -> length(position, info).let { (start, size) ->
                List(size) { readObject(readInt(start + it * refSize, refSize).toInt(), depth + 1) }
            }
            // A dictionary stores all key references first, then all value references. Keys are
            // stringified, and a repeated key keeps the later value.
            0xD -> length(position, info).let { (start, size) ->
                val map = LinkedHashMap<String, Any?>()
                for (entry in 0 until size) {
                    val key = readObject(readInt(start + entry * refSize, refSize).toInt(), depth + 1)
                    map[key.toString()] = readObject(readInt(start + (size + entry) * refSize, refSize).toInt(), depth + 1)
                }
                map
            }
            else -> throw IllegalArgumentException("Unsupported plist object 0x${marker.toString(16)}")
        }
    }

    /**
     * Only 4-byte and 8-byte reals are accepted.
     */
    private fun readReal(position: Int, size: Int): Double = when (size) {
        4 -> Float.fromBits(readInt(position, 4).toInt()).toDouble()
        8 -> Double.fromBits(readInt(position, 8))
        else -> throw IllegalArgumentException("Bad plist real")
    }

    /** Start and element count of a sized object; a count of 0xF is followed by an integer object. */
    private fun length(position: Int, info: Int): Pair<Int, Int> {
        // Example: marker 0x5F followed by 0x10 0x20 gives a 1-byte count of 32, with data
        // starting at position+3.
        if (info != 0x0f) return position + 1 to info
        val marker = data[position + 1].unsigned()
        require(marker shr 4 == 0x1) { "Bad plist length" }
        val size = 1 shl (marker and 0x0f)
        return position + 2 + size to readInt(position + 2, size).toInt()
    }
}
