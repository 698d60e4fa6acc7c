/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, then downloads the APK
 * and launches its installation. checkOnStartup fetches the manifest on a background thread at
 * most once per process, validates it, and posts the result to the main thread, where showUpdate
 * opens the dialog unless the user snoozed that version. Accepting goes through startUpdate, which
 * may first send the user to the unknown-sources settings screen, so the host activity must
 * forward results to onActivityResult for the pending update to resume. download runs on a worker
 * thread tracked by activeDownload, and close cancels it and clears any pending update.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class AppUpdateChecker(
    private val activity: Activity
) {
    /**
     * Background threads post all dialog and activity work through this main-looper handler, since
     * UI objects must be touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Update waiting for the install-permission screen; startUpdate sets it and onActivityResult
     * consumes it once.
     */
    private var pendingPermissionUpdate: Update? = null
    /**
     * Non-null while a download runs; results are matched against it by identity so that a
     * cancelled or replaced download is ignored.
     */
    private var activeDownload: AppUpdateDownload? = null
    private val dialog = AppUpdateDialog(activity)

    fun checkOnStartup() {
        // checkedThisProcess lives in the companion object, so a recreated activity does not
        // trigger a second check in the same process.
        if (checkedThisProcess) return
        checkedThisProcess = true
        checkUpdates(UPDATE_MANIFEST_URL, development = false)
    }

    fun checkForDevelopment() {
        // Development update checks are not supported in this build.
        throw IllegalStateException("Check failed.")
    }

    /**
     * Returns true only for this class's request code, telling the caller the result was handled.
     * The pending update is cleared before use, so a repeated result does nothing. If the
     * permission was granted, downloading starts directly; otherwise the offer dialog is shown
     * again.
     */
    fun onActivityResult(requestCode: Int): Boolean {
        if (requestCode != REQUEST_INSTALL_PERMISSION) return false
        val update = pendingPermissionUpdate
        pendingPermissionUpdate = null
        update?.let {
            if (activity.packageManager.canRequestPackageInstalls()) download(it) else showUpdate(it)
        }
        return true
    }

    fun close() {
        pendingPermissionUpdate = null
        activeDownload?.cancel()
        activeDownload = null
        dialog.close()
    }

    private fun checkUpdates(manifestUrl: String, development: Boolean) {
        Thread({
            // Any network, parsing or validation error is only logged and ends the thread, so a
            // failed check shows nothing to the user.
            val result = runCatching { fetchUpdate(manifestUrl) }.onFailure {
                Log.w(TAG, "Update check failed", it)
            }
            val update = result.getOrNull() ?: return@Thread
            // Outside development checks, an update is shown only if its versionCode is strictly
            // greater than the installed one and it is not snoozed; for example, remote 42 against
            // installed 42 shows nothing.
            if (development || (update.versionCode > installedVersionCode() && !isSilenced(update))) {
                handler.post {
                    // The activity may have finished while the request was in flight.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        showUpdate(update)
                    }
                }
            }
        }, "arlinux-update-check").start()
    }

    private fun installedVersionCode(): Long =
        activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode

    private fun installedVersionName(): String =
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "?"

    private fun fetchUpdate(manifestUrl: String): Update {
        val connection = URL(manifestUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Any status outside 2xx, including a redirect, aborts with an exception that carries
            // the code.
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val remoteUrl = json.getString("apkUrl")
            val remote = URL(remoteUrl)
            val allowedHost = remote.host == UPDATE_DOWNLOAD_HOST ||
                    remote.host == LEGACY_DOWNLOAD_HOST
            // The APK link must use HTTPS on the default port or explicit 443, carry no user info,
            // name one of the two allowed hosts, and have a path under /android/.
            if (
                remote.protocol != "https" ||
                !allowedHost ||
                remote.userInfo != null ||
                (remote.port != -1 && remote.port != 443) ||
                !remote.path.startsWith("/android/")
            ) {
                throw IllegalArgumentException("Unexpected update URL")
            }
            // The link is rebuilt from the main host plus the remote path and query, so an APK
            // listed on the legacy host is fetched from the main download host.
            val apkUrl = URL("https", UPDATE_DOWNLOAD_HOST, remote.file).toExternalForm()
            val sha256 = json.getString("sha256")
            // Requires exactly 64 hex digits, the length of a SHA-256 digest in hex.
            require(sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "Invalid update checksum" }
            val size = json.getLong("sizeBytes")
            // Sizes of zero, negative sizes and anything above MAX_APK_BYTES are rejected.
            require(size in 1..MAX_APK_BYTES) { "Invalid update size" }
            return Update(
                versionCode = json.getLong("versionCode"),
                versionName = json.optString(
                    "versionName",
                    activity.getString(R.string.update_new_version_label)
                ),
                apkUrl = apkUrl,
                sha256 = sha256,
                sizeBytes = size,
                notes = json.optString("releaseNotes")
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Dismissing the dialog snoozes this version, while the website action only closes it.
     */
    private fun showUpdate(update: Update) {
        dialog.show(
            AppUpdateDialog.Content(
                title = activity.getString(R.string.update_new_version),
                version = update.versionName,
                currentVersion = installedVersionName(),
                sizeBytes = update.sizeBytes,
                notes = update.notes,
                primaryLabel = activity.getString(R.string.update_now),
                onPrimary = {
                    dialog.dismiss()
                    startUpdate(update)
                },
                onDismiss = {
                    silence(update)
                    dialog.dismiss()
                },
                onWebsite = {
                    dialog.dismiss()
                    openWebsite()
                }
            )
        )
    }

    /**
     * A snooze applies only to the exact versionCode stored, so a newer version published during
     * the snooze window is offered at once.
     */
    private fun isSilenced(update: Update): Boolean {
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getLong("version", 0) == update.versionCode &&
            preferences.getLong("until", 0) > System.currentTimeMillis()
    }

    /**
     * SNOOZE_MS is 48 hours, so until becomes now plus 172,800,000 ms.
     */
    private fun silence(update: Update) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putLong("version", update.versionCode)
            .putLong("until", System.currentTimeMillis() + SNOOZE_MS)
            .apply()
    }

    private fun startUpdate(update: Update) {
        if (activity.packageManager.canRequestPackageInstalls()) {
            download(update)
            return
        }
        pendingPermissionUpdate = update
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        )
        // If no activity can handle the settings intent, the pending update is cleared and the
        // offer dialog is shown again.
        runCatching { activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION) }
            .onFailure {
                pendingPermissionUpdate = null
                Log.w(TAG, "Cannot request install permission", it)
                showUpdate(update)
            }
    }

    private fun download(update: Update) {
        // A second start request while a download is running is ignored.
        if (activeDownload != null) return
        val state = AppUpdateDownload().also { activeDownload = it }
        // Dismissing the progress dialog cancels the state object, and the worker's result is then
        // discarded.
        dialog.show(
            AppUpdateDialog.Content(
                title = activity.getString(R.string.update_downloading),
                message = activity.getString(R.string.update_connecting),
                version = update.versionName,
                sizeBytes = update.sizeBytes,
                downloading = true,
                onDismiss = { state.cancel(); dialog.cancelling() }
            )
        )
        Thread({
            val result = runCatching { downloadApk(update, state) }
            handler.post {
                // A result from a download that close() cancelled or that was replaced is ignored,
                // because activeDownload no longer points to this state.
                if (activeDownload === state) {
                    activeDownload = null
                    dialog.dismiss()
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        result.onSuccess { path -> if (!state.cancelled) install(path) }
                        result.onFailure { error ->
                            if (!state.cancelled) {
                                // Retry restarts with the same update; activeDownload is already
                                // null here, so the guard in download lets it through.
                                showFailure(error) { download(update) }
                            }
                        }
                    }
                }
            }
        }, "arlinux-update-download").start()
    }

    /**
     * The cache file name combines versionCode and the lowercased checksum, e.g.
     * updates/arlinux-42-<hash>.apk, so different builds never share a path.
     */
    private fun downloadApk(update: Update, state: AppUpdateDownload): File =
        state.download(
            url = update.apkUrl,
            sha256 = update.sha256,
            size = update.sizeBytes,
            destination = File(
                activity.cacheDir,
                "updates/arlinux-${update.versionCode}-${update.sha256.lowercase(Locale.ROOT)}.apk"
            )
        ) { downloaded ->
            handler.post {
                // Progress callbacks that arrive after cancellation are dropped.
                if (activeDownload === state && !state.cancelled) dialog.progress(downloaded)
            }
        }

    private fun install(apk: File) {
        // The authority packageName plus ".fileprovider" must match the FileProvider authority the
        // app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The clip data together with FLAG_GRANT_READ_URI_PERMISSION lets the installer read
            // the content URI.
            clipData = ClipData.newUri(
                activity.contentResolver,
                "LargeDroid update",
                uri
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching {
            activity.startActivity(intent)
        }.onFailure { showFailure(it) }
    }

    /**
     * With a retry callback, the primary button retries and a separate website action is offered;
     * without one, the primary button opens the website and no website action is passed.
     */
    private fun showFailure(error: Throwable, retry: (() -> Unit)? = null) {
        Log.w(TAG, "Update download or install failed", error)
        dialog.show(
            AppUpdateDialog.Content(
                title = activity.getString(R.string.update_failed),
                message = error.message ?: activity.getString(R.string.update_install_failed),
                primaryLabel = activity.getString(
                    if (retry == null) R.string.open_website else R.string.update_retry
                ),
                onPrimary = {
                    dialog.dismiss()
                    if (retry == null) openWebsite() else retry()
                },
                onDismiss = { dialog.dismiss() },
                onWebsite = if (retry == null) null else ({
                    dialog.dismiss()
                    openWebsite()
                })
            )
        )
    }

    private fun openWebsite() {
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://appupdates.example"))
            )
        }.onFailure { Log.w(TAG, "Cannot open website", it) }
    }

    private data class Update(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val sizeBytes: Long,
        val notes: String
    )

    private companion object {
        const val UPDATE_MANIFEST_URL =
            "https://download.appupdates.example/android/latest.json"
        const val UPDATE_DOWNLOAD_HOST = "download.appupdates.example"
        const val LEGACY_DOWNLOAD_HOST = "download.legacyupdates.example"
        /**
         * 512 × 1024 × 1024 = 536,870,912 bytes.
         */
        private const val MAX_APK_BYTES = 512L * 1024L * 1024L
        private const val REQUEST_INSTALL_PERMISSION = 4917
        private const val PREFERENCES = "app_update"
        private const val SNOOZE_MS = 48L * 60L * 60L * 1000L
        private const val TAG = "ARLinuxUpdate"

        /**
         * Process-wide flag shared by every instance; it is only reset when the process restarts.
         */
        @Volatile
        private var checkedThisProcess = false
    }
}
