/*
 * Saves one desktop launch request as JSON in the app's files directory and hands it back a single
 * time. The instance calls save to build the JSON and write it through an AtomicFile. The
 * companion's take reads that same file, deletes it and rebuilds the request, so each save is
 * consumed by at most one take.
 */
package io.nortevo.arlinux

import android.content.Context
import android.util.AtomicFile
import com.nortevo.arctrl.SpatialBufferMode
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * Persisted desktop bootstrap. [save] stores the request and [take] reads it
 * back once, deleting the stored copy.
 */
internal data class DesktopLaunchRequest(
    val instance: String,
    val compositor: String?,
    val inputMethod: HostedImeProfile,
    val display: Int,
    val steam: Boolean,
    val spatial: Boolean,
    val spatialSettings: SpatialScreenSettings,
    val wireless: WirelessDesktopTarget? = null,
) {
    /**
     * Null compositor and wireless values are passed to put, which in org.json drops the key; on
     * reading, those keys then come back as null.
     */
    fun save(context: Context) {
        val json = JSONObject()
            .put("instance", instance)
            .put("compositor", compositor)
            .put("inputMethod", inputMethod.name)
            .put("display", display)
            .put("steam", steam)
            .put("spatial", spatial)
            .put("wireless", wireless?.encode())
            .put(
                "spatialSettings",
                JSONObject()
                    .put("width", spatialSettings.width)
                    .put("height", spatialSettings.height)
                    .put("bufferMode", spatialSettings.bufferMode.name)
                    .put("lowPersistence", spatialSettings.lowPersistence),
            )
        val file = storage(context)
        val stream = file.startWrite()
        // Any failure, including an Error, rolls the AtomicFile back with failWrite before
        // rethrowing, so a half-written file never replaces the last good copy.
        try {
            stream.write(json.toString().toByteArray())
            file.finishWrite(stream)
        } catch (exception: Throwable) {
            file.failWrite(stream)
            throw exception
        }
    }

    companion object {
        private fun storage(context: Context) =
            AtomicFile(File(context.filesDir, "desktop-launch.json"))

        /**
         * Returns null when nothing has been saved since the last take.
         */
        fun take(context: Context): DesktopLaunchRequest? {
            val file = storage(context)
            val bytes = try {
                file.readFully()
            } catch (_: FileNotFoundException) {
                return null
            }
            // The file is deleted before parsing, so a malformed file is thrown away and is not
            // parsed again on the next call.
            file.delete()
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            val spatial = json.getJSONObject("spatialSettings")
            return DesktopLaunchRequest(
                instance = json.getString("instance"),
                compositor = json.optString("compositor").ifEmpty { null },
                inputMethod = HostedImeProfile.valueOf(json.getString("inputMethod")),
                display = json.getInt("display"),
                steam = json.getBoolean("steam"),
                spatial = json.getBoolean("spatial"),
                spatialSettings = SpatialScreenSettings(
                    width = spatial.getInt("width"),
                    height = spatial.getInt("height"),
                    bufferMode = SpatialBufferMode.fromName(
                        spatial.optString("bufferMode").takeIf { spatial.has("bufferMode") },
                        spatial.takeIf { it.has("singleBuffer") }?.getBoolean("singleBuffer"),
                    ),
                    lowPersistence = spatial.optBoolean("lowPersistence", false),
                ),
                wireless = json.optJSONObject("wireless")?.let { WirelessDesktopTarget.decode(it) },
            )
        }
    }
}
