/*
 * Builds a repeatable host id and display name from device data. A seed, either ANDROID_ID or the
 * joined Build fields, is hashed with SHA-256. The hex digest supplies the id suffix and a short
 * uppercase tag. The cleaned model name supplies the readable part of the name. Nothing is cached,
 * so the same seed always yields the same identity.
 */
package com.nortevo.arctrl.sunshine

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.security.MessageDigest
import java.util.Locale

import kotlin.text.Regex

internal object NvstreamHostIdentityProvider {
    fun load(context: Context): NvstreamHostIdentity {
        val seed = stableSeed(context)
        val digest = sha256Hex(seed)
        // The id takes the first 16 lowercase hex digits (64 bits of the hash) after the fixed
        // prefix.
        val id = "$HOST_ID_PREFIX${digest.take(HOST_ID_SUFFIX_LENGTH)}"
        val suffix = digest.take(DISPLAY_SUFFIX_LENGTH).uppercase(Locale.US)
        val base = deviceModelName().ifBlank { DEFAULT_DISPLAY_NAME }
        // The base is cut to 34 characters before trimming, so a cut cannot leave a trailing
        // space. For example, "Pixel 7" with a digest starting "3fa9" gives "Pixel 7 3FA9".
        val displayName = "${base.take(MAX_BASE_NAME_LENGTH).trim()} $suffix"
        return NvstreamHostIdentity(hostId = id, displayName = displayName)
    }

    @Suppress("HardwareIds")
    private fun stableSeed(context: Context): String {
        // A null or whitespace-only ANDROID_ID becomes empty here, which sends the method to the
        // Build-field fallback.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().trim()
        if (androidId.isNotEmpty()) {
            return androidId
        }
        return listOf(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            Build.FINGERPRINT,
        ).joinToString(":")
    }

    private fun deviceModelName(): String {
        val manufacturer = cleanDeviceName(Build.MANUFACTURER)
        val brand = cleanDeviceName(Build.BRAND)
        val model = cleanDeviceName(Build.MODEL)
        val device = cleanDeviceName(Build.DEVICE)
        val vendor = manufacturer.ifBlank { brand }
        return when {
            // The vendor is prepended only when the model does not already start with it. Vendor
            // "Google" with model "Pixel 7" gives "Google Pixel 7". Vendor "samsung" with model
            // "Samsung X" gives just "Samsung X".
            model.isNotBlank() && vendor.isNotBlank() && !model.startsWith(vendor, ignoreCase = true) -> "$vendor $model"
            model.isNotBlank() -> model
            vendor.isNotBlank() -> vendor
            else -> device
        }
    }

    private fun cleanDeviceName(value: String?): String {
        return value.orEmpty()
            .replace(Regex("\\p{Cntrl}+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Masking with 0xff keeps negative bytes as two hex digits, so 32 bytes always give 64
        // characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private const val HOST_ID_PREFIX = "android-phone-"
    private const val HOST_ID_SUFFIX_LENGTH = 16
    private const val DISPLAY_SUFFIX_LENGTH = 4
    private const val MAX_BASE_NAME_LENGTH = 34
    private const val DEFAULT_DISPLAY_NAME = "Sunshine"
}
