/*
 * Helpers for sink control: choosing a stable sink key, reading positive integers from JSON or
 * text, parsing width-by-height strings, and hex or URL-safe Base64 encoding.
 */
package com.nortevo.arctrl.sunshine

import android.util.Base64
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Prefers deviceId, then gsUniqueId, then address:port, skipping blank values.
 */
fun MoonlightSink.stableKey(): String =
    deviceId.ifBlank { gsUniqueId.ifBlank { "$address:$port" } }

internal fun JSONObject.optPositiveInt(key: String): Int? =
    if (has(key)) optInt(key, -1).takeIf { it > 0 } else null

internal fun String.toPositiveIntOrNull(): Int? =
    trim().toIntOrNull()?.takeIf { it > 0 }

/**
 * "1920X1080" is lowercased and gives 1920 to 1080; "1920x" or "0x720" gives null.
 */
internal fun parseResolution(value: String?): Pair<Int, Int>? {
    if (value.isNullOrBlank()) return null
    val parts = value.lowercase(Locale.US).split('x', limit = 2)
    if (parts.size != 2) return null
    val width = parts[0].toPositiveIntOrNull() ?: return null
    val height = parts[1].toPositiveIntOrNull() ?: return null
    return width to height
}

internal fun sha256Hex(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(data)
        .joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }

internal fun decodeBase64Url(value: String): ByteArray {
    // Pads the length up to a multiple of four, so a 6-character input gets two '=' characters.
    val padded = value.padEnd(((value.length + 3) / 4) * 4, '=')
    return Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
}

internal fun base64UrlNoPadding(data: ByteArray): String =
    Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
