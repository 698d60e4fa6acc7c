/*
 * Resolves window icons requested by window id, app id and name, answering from an in-memory cache
 * when it can. Otherwise it sends a `window-icon` request to a DesktopPanelBackend that is created
 * on demand and closed once no requests remain. A successful answer is a base64 image, which is
 * decoded, size-checked, converted to premultiplied ARGB pixels, cached and passed back through
 * nativeResolve. Construction registers the instance as `active` and calls nativeConfigure.
 * Requests arriving through onRequest are posted to the main looper and dropped once the instance
 * is closed or replaced.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import org.json.JSONObject

class WindowIcons(private val context: Context) : AutoCloseable {
    private class Icon(val pixels: IntArray, val width: Int, val height: Int)

    private var backend: DesktopPanelBackend? = null
    /**
     * In-flight requests keyed by window id plus app id and name, so a repeat for the same window
     * and key is not sent twice.
     */
    private val requests = mutableSetOf<Triple<Long, String, String>>()
    /**
     * Newest key asked for each window id; a late answer for an older key is cached but not passed
     * to that window.
     */
    private val latest = mutableMapOf<Long, Pair<String, String>>()
    /**
     * Keyed by app id and name alone, so windows with the same pair share one result.
     */
    private val cache = mutableMapOf<Pair<String, String>, Icon?>()
    private var closed = false

    init {
        active = this
        nativeConfigure()
    }

    private fun request(id: Long, appId: String, name: String) {
        if (closed) return
        val key = appId to name
        latest[id] = key
        // A cached null marks a key whose result held no usable icon.
        if (key in cache) {
            cache[key]?.let {
                nativeResolve(id, appId, it.pixels, it.width, it.height)
            }
            return
        }
        val request = Triple(id, appId, name)
        if (!requests.add(request)) return
        // Reused while any request is still in flight.
        val backend = backend ?: DesktopPanelBackend(context).also { backend = it }
        val arguments = JSONObject().put("appId", appId).put("name", name)
        backend.request("window-icon", arguments) { result, error ->
            requests -= request
            // When the last outstanding request completes, the backend is closed, and the next
            // request builds a new one.
            if (requests.isEmpty()) {
                this.backend?.close()
                this.backend = null
            }
            // Failed results are not cached.
            if (closed) return@request
            if (error != null) {
                Log.w("WindowIcons", "Icon resolution failed: $error")
                return@request
            }
            val data = result?.optString("icon").orEmpty()
            // Null is stored before decoding, so an empty or undecodable icon is remembered as
            // having none and is never requested again.
            cache[key] = null
            if (data.isEmpty()) return@request
            try {
                val bytes = Base64.decode(data, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@request
                try {
                    // Sizes outside 1..256 throw here and end in the catch below, leaving the
                    // cached null.
                    require(bitmap.width in 1..256 && bitmap.height in 1..256)
                    val pixels = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    // Convert the bitmap's straight alpha to premultiplied alpha.
                    for (index in pixels.indices) {
                        // Example: 0x80FF0000 has alpha 128 and red 255, and becomes 0x80800000,
                        // since 255 * 128 / 255 = 128.
                        val pixel = pixels[index]
                        val alpha = pixel ushr 24
                        pixels[index] = alpha shl 24 or
                            ((((pixel ushr 16) and 0xff) * alpha / 255) shl 16) or
                            ((((pixel ushr 8) and 0xff) * alpha / 255) shl 8) or
                            ((pixel and 0xff) * alpha / 255)
                    }
                    cache[key] = Icon(pixels, bitmap.width, bitmap.height)
                    if (latest[id] == key) nativeResolve(id, appId, pixels, bitmap.width, bitmap.height)
                } finally {
                    // The pixels have already been copied out, so the bitmap is released whether
                    // or not conversion succeeded.
                    bitmap.recycle()
                }
            } catch (error: Exception) {
                Log.w("WindowIcons", "Invalid icon result", error)
            }
        }
    }

    override fun close() {
        // Set first so callbacks still pending after close are ignored.
        closed = true
        if (active === this) active = null
        backend?.close()
        backend = null
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        @Volatile private var active: WindowIcons? = null

        @JvmStatic private external fun nativeConfigure()
        @JvmStatic private external fun nativeResolve(
            id: Long,
            appId: String,
            pixels: IntArray,
            width: Int,
            height: Int,
        )

        @JvmStatic private fun onRequest(id: Long, appId: String, name: String) {
            val current = active ?: return
            main.post {
                // Checked again on the main looper because the instance may have been closed or
                // replaced between posting and running.
                if (active === current) current.request(id, appId, name)
            }
        }
    }
}
