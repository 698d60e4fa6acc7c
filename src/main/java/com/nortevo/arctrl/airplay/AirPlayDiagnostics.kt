/*
 * Keeps a plain-text trace of the latest AirPlay session in the app's files directory, plus a
 * sidecar folder for extra files. startAttempt begins a session: it clears the old sidecar folder
 * and overwrites the log with a header describing the receiver and video profile. It then asks
 * AirPlayMdnsDiagnostics for a snapshot. The append methods add timestamped lines, each tagged
 * with a category, and writeSidecarText adds files. They all run through writeSafely, which logs
 * and drops I/O errors, whereas startAttempt lets its exceptions reach the caller. The object's
 * lock serializes its own file writes.
 */
package com.nortevo.arctrl.airplay

import android.content.Context
import android.util.Log

import com.nortevo.airplay.AirPlayScreenMirror

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.io.BufferedWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.text.Charsets

object AirPlayDiagnostics {
    const val DIRECTORY_NAME = "airplay-diagnostics"
    const val LATEST_FILE_NAME = "last-airplay-session.log"

    private const val TAG = "ArctrlAirPlayDiag"
    /**
     * Caps the stack-trace text in a failure entry at 12,000 characters.
     */
    private const val MAX_INLINE_ERROR_CHARS = 12_000
    private val lock = Any()

    fun startAttempt(
        context: Context,
        receiver: AirPlayReceiverDiscovery.Receiver,
        profile: AirPlayVideoProfile,
        mode: String,
    ): File {
        val output = latestFile(context)
        synchronized(lock) {
            val parent = output.parentFile ?: throw IllegalStateException("AirPlay 日志路径无效")
            // Unlike the append paths, a failure here throws to the caller instead of being
            // logged.
            if (!parent.isDirectory && !parent.mkdirs()) {
                throw IllegalStateException("无法创建 AirPlay 日志目录")
            }
            // Removing the previous session's sidecar files keeps that folder in step with the new
            // log.
            sidecarDir(context).deleteRecursively()
            // FileOutputStream without append mode truncates the file, so each attempt starts a
            // fresh log. use closes the writer even if a println throws.
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(output), Charsets.UTF_8))).use { writer ->
            writer.println("Arctrl AirPlay diagnostic trace")
            writer.println("Generated at: ${timestampForText()}")
            writer.println("Mode: $mode")
            writer.println(
                "Receiver: name=${receiver.name} host=${receiver.host} port=${receiver.port} " +
                    "model=${receiver.model} deviceId=${receiver.deviceId} " +
                    "sourceVersion=${receiver.sourceVersion} features=${receiver.featuresText}",
            )
            writer.println("Video profile: ${profile.width}x${profile.height}@${profile.fps} bitrate=${profile.bitRate}")
            writer.println()
            writer.println("Native RTSP/HAP handshake trace follows.")
            }
        }
        // Runs after the header is closed and outside this object's lock.
        AirPlayMdnsDiagnostics.writeSnapshot(context, receiver)
        return output
    }

    fun appendEvent(context: Context, message: String) {
        writeSafely {
            appendLine(context, "ts=${timestampForText()} category=app.event ${message.oneLine()}")
        }
    }

    /**
     * Decimals use Locale.US so the separator is always '.', e.g. 29.97 formats as 29.970 with
     * "%.3f".
     */
    fun appendStats(context: Context, stats: AirPlayScreenMirror.Stats) {
        writeSafely {
            appendLine(
                context,
                "ts=${timestampForText()} category=app.stats " +
                    "totalFrames=${stats.totalFrames} " +
                    "intervalFrames=${stats.intervalFrames} " +
                    "totalPayloadBytes=${stats.totalPayloadBytes} " +
                    "intervalFps=${"%.3f".format(Locale.US, stats.intervalFps)} " +
                    "payloadMbps=${"%.3f".format(Locale.US, stats.payloadMbps)} " +
                    "averagePayloadBytes=${"%.1f".format(Locale.US, stats.averagePayloadBytes)} " +
                    "averageSendMs=${"%.3f".format(Locale.US, stats.averageSendMs)} " +
                    "maxSendMs=${"%.3f".format(Locale.US, stats.maxSendMs)} " +
                    "minCaptureToSendMs=${"%.3f".format(Locale.US, stats.minCaptureToSendMs)} " +
                    "averageCaptureToSendMs=${"%.3f".format(Locale.US, stats.averageCaptureToSendMs)} " +
                    "maxCaptureToSendMs=${"%.3f".format(Locale.US, stats.maxCaptureToSendMs)}",
            )
        }
    }

    fun appendFailure(context: Context, stage: String, error: Throwable) {
        writeSafely {
            // printStackTrace writes the exception, its frames and any causes into the string.
            val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
            // The stack is not passed through oneLine, so a failure entry can span several lines.
            // Only stage is flattened.
            appendLine(
                context,
                "ts=${timestampForText()} category=app.failure stage=${stage.oneLine()} " +
                    stack.take(MAX_INLINE_ERROR_CHARS),
            )
        }
    }

    fun appendMdnsSummary(context: Context, message: String) {
        writeSafely {
            appendLine(
                context,
                "ts=${timestampForText()} category=mdns.summary ${message.oneLine()}",
            )
        }
    }

    /**
     * relativePath may contain subfolders, which mkdirs creates. An existing file is overwritten.
     * Errors from writeText are caught by writeSafely.
     */
    fun writeSidecarText(context: Context, relativePath: String, text: String) {
        writeSafely {
            synchronized(lock) {
                val output = File(sidecarDir(context), relativePath)
                val parent = output.parentFile
                if (parent != null) {
                    if (!parent.isDirectory) parent.mkdirs()
                    output.writeText(text, Charsets.UTF_8)
                }
            }
        }
    }

    /**
     * Returns null when no log exists yet, or when the path is not a regular file.
     */
    fun latestLogFile(context: Context): File? {
        val file = latestFile(context)
        return file.takeIf { it.isFile }
    }

    /**
     * Creates the directory if startAttempt never ran. appendText opens and closes the file for
     * each line, so a crash loses at most the line being written.
     */
    private fun appendLine(context: Context, line: String) {
        synchronized(lock) {
            val file = latestFile(context)
            val parent = file.parentFile ?: return
            if (!parent.isDirectory) parent.mkdirs()
            file.appendText("$line\n", Charsets.UTF_8)
        }
    }

    private fun latestFile(context: Context): File {
        // Uses the application context's filesDir when there is one, and otherwise falls back to
        // the given context.
        val root = File((context.applicationContext ?: context).filesDir, DIRECTORY_NAME)
        return File(root, LATEST_FILE_NAME)
    }

    private fun sidecarDir(context: Context): File {
        // The sidecar folder sits beside the log file, inside the same diagnostics directory.
        val parent = latestFile(context).parentFile ?: File(context.filesDir, DIRECTORY_NAME)
        return File(parent, "last-airplay-session.files")
    }

    /**
     * runCatching catches any Throwable from the block, so diagnostics can never break the caller;
     * the failure only goes to logcat.
     */
    private fun writeSafely(block: () -> Unit) {
        runCatching(block).onFailure { error ->
            Log.w(TAG, "Failed to write AirPlay diagnostics: ${error.message}", error)
        }
    }

    /**
     * Turns CR and LF into spaces so one message stays on one line; "a\r\nb" becomes "a  b".
     */
    private fun String.oneLine(): String = replace('\r', ' ').replace('\n', ' ')

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. The output includes milliseconds and a numeric zone offset.
     */
    private fun timestampForText(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date())
}
