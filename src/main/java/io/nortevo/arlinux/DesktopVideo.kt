/*
 * Records frames drawn into a Surface as an H.264 MP4 in the shared Downloads folder. On API 29
 * and up the constructor inserts a pending MediaStore Downloads entry and writes through its file
 * descriptor; older versions write a file straight into the public Downloads directory. It then
 * configures and starts MediaRecorder, and if any step throws it releases resources and deletes
 * the partial entry before rethrowing. The caller draws into surface and calls finish, which
 * publishes the video and returns its name, or deletes it when not saved or on failure.
 */
package io.nortevo.arlinux

import android.content.ContentValues
import android.content.Context
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.Surface

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DesktopVideo(
    private val context: Context,
    width: Int,
    height: Int,
    failed: (String) -> Unit
) {
    private val recorder = MediaRecorder()
    /**
     * Timestamp is formatted down to milliseconds with Locale.ROOT, so recordings started in
     * different milliseconds get distinct names.
     */
    val name: String =
        "LargeDroid-${SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(Date())}.mp4"
    /**
     * On API 29+ uri and descriptor are set, otherwise legacy; whichever of uri or legacy is still
     * non-null is what deleteEntry removes.
     */
    private var uri: Uri? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var legacy: File? = null
    private var inputSurface: Surface? = null
    /**
     * True only once start succeeded; finish calls stop only in that case.
     */
    private var started = false

    init {
        // Set only on the error path, so the finally block cleans up just then; cleanup errors are
        // attached as suppressed to the rethrown exception.
        var failure: Exception? = null
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                uri = context.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS
                        )
                        // A pending entry stays hidden from other apps until finish clears the
                        // flag.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }) ?: error("Cannot create Download video")
                descriptor = checkNotNull(context.contentResolver.openFileDescriptor(uri!!, "w"))
            } else {
                val folder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                check(folder.isDirectory || folder.mkdirs()) { "Cannot open Download" }
                legacy = File(folder, name)
            }
            // MediaRecorder requires this order: source, format, output and encoder settings, then
            // prepare before surface, then start.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            descriptor?.let { recorder.setOutputFile(it.fileDescriptor) }
                ?: recorder.setOutputFile(legacy!!.absolutePath)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setVideoSize(width, height)
            recorder.setVideoFrameRate(30)
            recorder.setVideoEncodingBitRate(12_000_000)
            // Encoder errors after start reach the failed callback instead of being thrown.
            recorder.setOnErrorListener { _, what, extra ->
                failed("Video encoder error $what ($extra)")
            }
            recorder.prepare()
            inputSurface = recorder.surface
            recorder.start()
            started = true
        } catch (error: Exception) {
            failure = error
            // Rethrowing makes construction fail, so the caller never receives a half-built
            // recorder.
            throw error
        } finally {
            if (failure != null) {
                try {
                    releaseResources()
                } catch (cleanup: Exception) {
                    failure.addSuppressed(cleanup)
                }
                try {
                    // Runs in its own try so the partial entry is still deleted when release
                    // fails.
                    deleteEntry()
                } catch (cleanup: Exception) {
                    failure.addSuppressed(cleanup)
                }
            }
        }
    }

    /**
     * Throws once finish has released the input surface.
     */
    val surface: Surface get() = checkNotNull(inputSurface)

    fun finish(save: Boolean): String? {
        var completed = false
        try {
            // stop can throw, for example when no frames arrived; completed stays false, so the
            // entry is deleted.
            if (started) recorder.stop()
            // An unsaved or never-started recording returns null, and finally still deletes the
            // entry.
            if (!started || !save) return null
            if (Build.VERSION.SDK_INT >= 29) {
                // Clearing IS_PENDING must update exactly one row, or publishing counts as failed.
                check(
                    context.contentResolver.update(
                        uri!!,
                        ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                        null,
                        null) == 1) { "Cannot publish Download video" }
            } else {
                // The scan runs asynchronously with no callback, so finish returns without waiting
                // for it.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(legacy!!.absolutePath),
                    arrayOf("video/mp4"),
                    null)
            }
            completed = true
            // The published entry is no longer owned here, so a later finish leaves it in place.
            uri = null
            legacy = null
            return name
        } finally {
            // Cleared first so a second finish does not call stop again.
            started = false
            try {
                releaseResources()
            } finally {
                // Sits in an inner finally so the incomplete file is removed even if releasing
                // resources throws.
                if (!completed) deleteEntry()
            }
        }
    }

    private fun deleteEntry() {
        uri?.let { context.contentResolver.delete(it, null, null) }
        uri = null
        legacy?.let {
            // A file already gone counts as removed; a failed delete throws.
            check(!it.exists() || it.delete()) { "Cannot remove incomplete video" }
        }
        legacy = null
    }

    /**
     * Nested finally blocks release the surface and close the descriptor even when an earlier
     * release throws.
     */
    private fun releaseResources() {
        try {
            recorder.release()
        } finally {
            try {
                inputSurface?.release()
            } finally {
                inputSurface = null
                descriptor?.close()
                descriptor = null
            }
        }
    }
}
