/*
 * Builds the list of Mac apps from a discovery Bundle. Each app keeps the icon from the previous
 * snapshot while its digest is unchanged, and otherwise has its icon loaded from disk. snapshot is
 * the entry point, and readIcon checks the size, the SHA-256 digest and the PNG header before
 * decoding. An IOException is logged and yields a null icon, so a bad icon leaves the app listed
 * without one.
 */
package io.nortevo.arlinux

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.security.MessageDigest

object MacAppLibrary {
    data class Snapshot(
        val apps: List<App> = emptyList(), val hasShared: Boolean = false
    )

    data class App(
        val identifier: String, val name: String, val iconDigest: String?, val icon: Bitmap?
    )

    fun snapshot(discovery: Bundle, previous: Snapshot): Snapshot {
        // Repeated scans reuse an already decoded icon while its digest is unchanged.
        val old = previous.apps.associateBy { it.identifier }
        /**
         * A missing "apps" list gives an empty snapshot, but an entry without identifier or name
         * makes requireNotNull throw, and the whole call fails.
         */
        val apps = discovery.getParcelableArrayList("apps", Bundle::class.java).orEmpty().map { entry ->
            val identifier = requireNotNull(entry.getString("identifier"))
            val name = requireNotNull(entry.getString("name"))
            val iconDigest = entry.getString("iconDigest")
            val icon = old[identifier]?.takeIf { it.iconDigest == iconDigest }?.icon
                ?: entry.getString("iconPath")?.let { path -> iconDigest?.let { readIcon(path, it) } }
            App(
                identifier = identifier,
                name = name,
                iconDigest = iconDigest,
                icon = icon
            )
        }
        return Snapshot(apps, discovery.getBoolean("hasShared"))
    }

    private fun readIcon(path: String, digest: String): Bitmap? = try {
        // Reading one byte past the limit lets the check below tell an oversized file from one
        // exactly MAX_ICON_BYTES long; with NOFOLLOW_LINKS, opening a symbolic link fails instead
        // of following it.
        val bytes = Files.newInputStream(Paths.get(path), LinkOption.NOFOLLOW_LINKS)
            .use { it.readNBytes(MAX_ICON_BYTES + 1) }
        // The digest is lowercase hex, two characters per byte, so the expected digest must be in
        // the same form to match.
        val actual = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }
        if (bytes.size > MAX_ICON_BYTES || actual != digest) {
            throw IOException("Invalid MacDroid app icon")
        }
        // This pass decodes only the header into bounds, so format and size are checked before
        // pixels are allocated; a 512×512 PNG, for example, fails here.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            bounds)
        if (bounds.outMimeType != "image/png" || bounds.outWidth !in 1..256 || bounds.outHeight !in 1..256) {
            throw IOException("Invalid MacDroid app icon dimensions or format")
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (error: IOException) {
        Log.w("MacApps", "Cannot read the MacDroid app icon", error)
        null
    }

    /**
     * 256 KiB, that is 262144 bytes.
     */
    private const val MAX_ICON_BYTES = 256 * 1024
}
