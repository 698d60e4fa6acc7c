/*
 * Serves asset reads and directory listings either from the host APK or from the active
 * distribution bundle directory. A bundle is accepted at construction only if its manifest
 * declares protocol 4 and has no hostPackage key; a malformed manifest surfaces as IOException.
 * When a style is active, profile.json is read from the bundle, rewritten by that style and
 * returned from memory.
 */
package io.nortevo.arlinux

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

class GuestAssets(context: Context) {
    private val host = context.assets
    private val bundle = DistributionInstances.activeBundle(context)
    private val style = DistributionInstances.activeStyle(context)

    init {
        bundle?.let {
            try {
                val manifest = JSONObject(File(it, "manifest.json").inputStream().use(StreamText::read))
                val protocolOk = manifest.getInt("protocol") == 4 && !manifest.has("hostPackage")
                if (!protocolOk) throw IOException("This distribution requires a new protocol 4 bundle")
            } catch (e: JSONException) {
                throw IOException("Invalid distribution manifest", e)
            }
        }
    }

    fun open(path: String): InputStream {
        val selectedStyle = style
        if (selectedStyle != null && path == "profile.json") {
            // A style is expected only alongside a bundle; requireNotNull throws if none is set.
            val selectedBundle = requireNotNull(bundle)
            val source = File(selectedBundle, path).inputStream().use(StreamText::read)
            return ByteArrayInputStream(selectedStyle.profile(source).toByteArray(Charsets.UTF_8))
        }
        val active = bundle ?: return host.open(path)
        if (hostAsset(path)) return host.open(path)
        val file = File(active, path)
        // Canonicalizing resolves dot-dot segments and links before the containment check. With
        // bundle /data/b, path ../x resolves to /data/x and is rejected, and the appended
        // separator keeps a sibling such as /data/bx from passing.
        if (!file.canonicalPath.startsWith(active.canonicalPath + File.separator)) throw IOException("unsafe asset path: $path")
        return file.inputStream()
    }

    fun list(path: String): Array<String> {
        val active = bundle ?: return host.list(path) ?: emptyArray()
        if (hostAsset(path)) return host.list(path) ?: emptyArray()
        val directory = File(active, path).canonicalFile
        if (!directory.path.startsWith(active.canonicalPath + File.separator)) throw IOException("unsafe asset path: $path")
        // A path that is not a directory yields an empty array rather than an error.
        return directory.list() ?: emptyArray()
    }

    // These top-level directories are always served from the host APK, never from the bundle
    private fun hostAsset(path: String): Boolean = when (path.substringBefore('/')) {
        "desktop-styles", "xkb", "anhyprland" -> true
        else -> false
    }
}
