package com.nortevo.arglass

import android.content.Context
import android.util.Log
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Glasses evidence kept for the spatial diagnostics report: timestamped lines in files under
 * files/diagnostics/glasses. Recording never throws into the caller.
 */
object ArGlassesDiagnostics {
    private const val TAG = "ArGlassesDiagnostics"
    @Volatile private var directory: File? = null

    @JvmStatic
    fun initialize(context: Context) {
        if (directory != null) return
        directory = File(context.applicationContext.filesDir, "diagnostics/glasses").apply { mkdirs() }
    }

    /** Logged always; written to the report only once [initialize] has run in this process. */
    @JvmStatic
    fun recordEvent(message: String) {
        Log.i(TAG, message)
        append("events.log", message)
    }

    @JvmStatic
    fun recordOneNetworkObservation(payload: String) = append("one-network.jsonl", payload)

    @JvmStatic
    fun recordTrackingStatus(context: Context, message: String) {
        initialize(context)
        append("tracking-status.log", message)
    }

    @JvmStatic
    fun recordTrackingInput(context: Context, message: String) {
        initialize(context)
        append("tracking-input.log", message)
    }

    /** Zips every file of [staging] and the recorded glasses files (under glasses/) into [output]. */
    @JvmStatic
    fun writeZip(context: Context, output: OutputStream, staging: File) {
        initialize(context)
        val zip = ZipOutputStream(output)
        fun add(root: File, prefix: String) {
            root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                zip.putNextEntry(ZipEntry(prefix + file.relativeTo(root).invariantSeparatorsPath))
                synchronized(this) { file.inputStream().use { it.copyTo(zip) } }
                zip.closeEntry()
            }
        }
        add(staging, "")
        directory?.let { add(it, "glasses/") }
        zip.finish()
    }

    @Synchronized
    private fun append(name: String, line: String) {
        val target = directory ?: return
        runCatching { File(target, name).appendText("${System.currentTimeMillis()} $line\n") }
            .onFailure { Log.w(TAG, "Cannot record $name", it) }
    }
}
