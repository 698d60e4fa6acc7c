/*
 * Builds, finds and shares one spatial diagnostics archive at filesDir/diagnostics/spatial.zip.
 * capture fills a fresh cache directory with device details and session output, zips it into a
 * pending file and moves that over the report. available and share read that fixed path, and
 * showFailure offers sharing only when a report already exists.
 */
package io.nortevo.arlinux

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.core.content.FileProvider
import com.nortevo.arglass.ArGlassesDiagnostics
import com.nortevo.arglass.tracking.RenderSession
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

internal object SpatialDiagnostics {
    private fun report(context: Context) = File(context.filesDir, "diagnostics/spatial.zip")

    fun available(context: Context) = report(context).isFile

    fun capture(
        context: Context,
        session: RenderSession,
        details: JSONObject,
    ) {
        // Each capture gets its own uniquely named temp directory under cacheDir, so files left
        // from an earlier run cannot mix into the archive.
        val directory = Files.createTempDirectory(context.cacheDir.toPath(), "spatial-report-").toFile()
        val destination = report(context).apply { parentFile!!.mkdirs() }
        // The pending file sits in the same directory as the report, so the later move can be an
        // atomic rename.
        val temporary = File(destination.parentFile, "spatial.zip.pending")
        try {
            details
                .put("wallTimeMs", System.currentTimeMillis())
                .put("elapsedNanos", SystemClock.elapsedRealtimeNanos())
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("appVersion", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
            File(directory, "session.json").writeText(details.toString(2))
            File(directory, "stats.txt").writeText(session.stats())
            File(directory, "snapshot-result.txt").writeText(session.dumpFault(directory.absolutePath))
            temporary.outputStream().use { ArGlassesDiagnostics.writeZip(context, it, directory) }
            // Moving only after the zip is fully written means available and share never see a
            // half-written spatial.zip, and a failed capture leaves any previous report in place.
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (throwable: Throwable) {
            // Both cleanup steps run before the rethrow, so the caller still receives the original
            // failure.
            temporary.delete()
            directory.deleteRecursively()
            throw throwable
        }
        temporary.delete()
        directory.deleteRecursively()
    }

    fun share(context: Context) {
        val uri =
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                report(context),
            )
        val intent =
            Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                // ClipData carries the same URI so that the read grant flag also covers it for the
                // receiving app.
                clipData = ClipData.newUri(context.contentResolver, "Spatial diagnostics", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.spatial_share_diagnostics)),
        )
    }

    fun showFailure(
        context: Context,
        reason: String,
    ) {
        val dialog =
            AlertDialog
                .Builder(context)
                .setTitle(R.string.spatial_screen)
                .setMessage(context.getString(R.string.spatial_start_failed, reason.lineSequence().first()))
                .setPositiveButton(android.R.string.ok, null)
        if (available(context)) {
            dialog.setNeutralButton(R.string.spatial_share_diagnostics) { _, _ ->
                share(context)
            }
        }
        dialog.show()
    }
}
