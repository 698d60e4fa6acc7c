/*
 * Downloads native Android apps, stages them for installation into BlackBox and publishes a JSON
 * catalog of them. prepare does all its work on one background thread. It rejects apps that need a
 * newer SDK and returns null when BlackBox already reports the package. Otherwise it downloads the
 * asset into a checksum-named cache file, and an .apks set is unpacked into a directory of splits.
 * Progress and the result are posted to the main looper and dropped once close has set the closed
 * flag, while entries filters the same list by SDK level and embeds each icon as Base64.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.nortevo.arctrl.GithubAssetDownloader
import com.nortevo.arctrl.GithubDownloadRoutes
import com.nortevo.arctrl.PopularApps
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipFile
import org.json.JSONObject
import top.drararen.blackbox.BlackBoxCore

/**
 * Native Android Pad applications installed into BlackBox and listed under
 * the `pad:` id namespace.
 */
internal class PadApps(private val activity: Activity) : AutoCloseable {

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread means prepare requests run one after another in submission order, so two
     * downloads never write the cache at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Volatile so that a value set by close is seen by callbacks already queued on the main
     * looper.
     */
    @Volatile
    private var closed = false
    private val cache = File(activity.filesDir, "popular-apps")
    private val routes: GithubDownloadRoutes = PopularApps.downloadRoutes(activity.filesDir)
    private val downloader = GithubAssetDownloader(routes)

    fun prepare(
        app: App,
        progress: (String) -> Unit,
        complete: (File?, String?) -> Unit,
    ) {
        worker.execute {
            val result = runCatching {
                if (Build.VERSION.SDK_INT < app.minSdk) {
                    throw IllegalArgumentException(
                        if (Locale.getDefault().language == "zh") {
                            "${app.title} 不支持当前 Android 版本"
                        } else {
                            "${app.title} is not supported on this Android version"
                        },
                    )
                }
                if (BlackBoxCore.getBPackageManager()
                        .getApplicationInfo(app.packageName, 0, 0) != null
                ) {
                    // A non-null lookup means BlackBox already has the package, so nothing is
                    // downloaded and complete later receives (null, null).
                    return@runCatching null
                }

                main.post { if (!closed) progress(message(app, null)) }
                if (!cache.isDirectory && !cache.mkdirs()) {
                    throw IllegalStateException("Cannot create application download cache")
                }
                val checksum = PopularApps.checksumFor(routes, app.asset)
                // Example: asset "capcut-pad.apks" with checksum abc becomes "abc.apks", so the
                // same asset always maps to the same path.
                val archive = File(cache, "$checksum.${app.asset.substringAfterLast('.')}")
                downloader.download(
                    PopularApps.assetUrl(app.asset),
                    checksum,
                    archive,
                    MAX_BYTES,
                ) { status ->
                    val amount = Regex(": (\\d+) MiB").find(status)?.groupValues?.get(1)
                    main.post { if (!closed) progress(message(app, amount)) }
                }
                // The result is then the parts directory, not the archive, so callers receive
                // either a single APK file or a directory of splits.
                if (app.asset.endsWith(".apks")) extractSplits(archive, checksum) else archive
            }
            main.post {
                // After close, neither success nor failure is delivered.
                if (closed) return@post
                result.fold(
                    onSuccess = { complete(it, null) },
                    onFailure = { complete(null, it.message ?: "Application preparation failed") },
                )
            }
        }
    }

    private fun message(app: App, amount: String?): String {
        // Example: amount "42" gives "Downloading CapCut Pad… 42 MiB", and null gives just
        // "Downloading CapCut Pad…".
        val progress = if (amount == null) "" else " $amount MiB"
        return (if (Locale.getDefault().language == "zh") {
            "正在下载"
        } else {
            "Downloading"
        }) + " ${app.title}…$progress"
    }

    private fun extractSplits(archive: File, checksum: String): File {
        // A fresh temp directory inside the cache keeps a failed extraction out of the final path
        // and keeps the later rename on the same filesystem.
        val staging = Files.createTempDirectory(cache.toPath(), "parts-").toFile()
        val final = File(cache, "$checksum-parts")
        try {
            ZipFile(archive).use { zip ->
                var entryCount = 0
                val entries = zip.entries()
                var totalBytes = 0L
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // Allows at most 128 entries, no directories, and only names made of letters,
                    // digits, underscore, dot and hyphen ending in .apk, so no name can contain a
                    // slash and reach outside staging.
                    entryCount++
                    require(
                        entryCount <= 128 &&
                            !entry.isDirectory &&
                            Regex("[A-Za-z0-9_.-]+\\.apk").matches(entry.name),
                    ) { "APK set must contain only flat APK files" }
                    val output = File(staging, entry.name)
                    // Duplicate entry names are rejected rather than overwriting an earlier split.
                    require(!output.exists()) { "Duplicate APK split" }
                    zip.getInputStream(entry).use { input ->
                        output.outputStream().use { target ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Counts uncompressed bytes across all entries, so the limit caps
                                // the whole set and is checked before each chunk is written.
                                totalBytes += read
                                require(totalBytes <= MAX_BYTES) { "APK set exceeds size limit" }
                                target.write(buffer, 0, read)
                            }
                        }
                    }
                }
            }
            // An APK set without base.apk is rejected after extraction.
            require(File(staging, "base.apk").isFile) { "APK set is missing base.apk" }
            // An earlier extraction for the same checksum is removed so the rename can take its
            // place.
            if (final.exists() && !final.deleteRecursively()) {
                throw IllegalStateException("Cannot replace APK set cache")
            }
            check(staging.renameTo(final)) { "Cannot prepare APK set" }
        } finally {
            // After a successful rename staging no longer exists; on failure this removes any
            // partial output.
            staging.deleteRecursively()
        }
        return final
    }

    override fun close() {
        closed = true
        // shutdownNow interrupts a running task, and the flag above stops any result that still
        // gets posted.
        worker.shutdownNow()
    }

    data class App(
        val packageName: String,
        val title: String,
        val asset: String,
        val icon: Int,
        val minSdk: Int = Build.VERSION_CODES.P,
    )

    companion object {
        /**
         * Two GiB, used both as the download limit and as the total extracted size of an APK set.
         */
        private const val MAX_BYTES = 2_147_483_648L

        val applications = listOf(
            App("com.github.tvbox.osc.jun", "汇影 TV", "huiying-tv.apk", R.drawable.pad_huiying),
            App("cn.wps.moffice_hd", "WPS for Pad", "wps-pad.apk", R.drawable.pad_wps),
            App("com.lemon.ccpadpro", "CapCut Pad", "capcut-pad.apks", R.drawable.pad_capcut),
            // Requires Android 13+.
            App(
                "com.adobe.premiere",
                "Adobe Premiere",
                "adobe-premiere.apks",
                R.drawable.pad_premiere,
                minSdk = Build.VERSION_CODES.TIRAMISU,
            ),
        )

        /** Emits only entries actually available on this running Android version. */
        fun entries(context: Context): List<JSONObject> = applications
            .filter { Build.VERSION.SDK_INT >= it.minSdk }
            .map { app ->
            JSONObject()
                .put("id", "pad:${app.packageName}")
                .put("title", app.title)
                .put("kind", "android")
                .put("category", "pad")
                .put("androidPackage", app.packageName)
                .put(
                    "icon",
                    context.resources.openRawResource(app.icon).use { icon ->
                        Base64.encodeToString(icon.readBytes(), Base64.NO_WRAP)
                    },
                )
        }
    }
}
