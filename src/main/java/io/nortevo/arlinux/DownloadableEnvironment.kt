/*
 * Downloads the newest matching Omarchy ZIP from one fixed GitHub release tag and passes it to
 * DistributionInstances for import. installOmarchy holds a lock for the whole run and builds
 * GithubDownloadRoutes from a routes file and the locale's acceleration policy. It asks
 * latestAsset for the release metadata, clears other files from the cache folder and downloads the
 * asset with its digest and size. Progress text is turned into percent status, and the archive and
 * its partial file are deleted whether the import succeeds or fails.
 */
package io.nortevo.arlinux

import android.content.Context
import com.nortevo.arctrl.GithubAssetDownloader
import com.nortevo.arctrl.GithubDownloadRoutes
import java.io.File
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.text.Regex
import org.json.JSONObject

object DownloadableEnvironment {
    private const val OMARCHY_REPOSITORY = "example-owner/arlinux-omarchy"
    private const val OMARCHY_CHANNEL = "omarchy-latest"
    /**
     * An asset name must be "omarchy-", then exactly 64 lowercase hex characters, then ".zip",
     * with nothing else; the captured hex is later required to equal the API's digest field.
     */
    private val assetNamePattern = Regex("omarchy-([0-9a-f]{64})\\.zip")
    /**
     * Only one install runs at a time, so two calls never write the same cache files;
     * lockInterruptibly lets an interrupted thread stop while it waits.
     */
    private val downloadLock = java.util.concurrent.locks.ReentrantLock()

    fun installOmarchy(context: Context, status: (String) -> Unit): String {
        downloadLock.lockInterruptibly()
        try {
            val accelerationFile = File(context.filesDir, "distribution-routes.json")
            val routes = GithubDownloadRoutes(
                accelerationFile,
                NetworkAccelerationPolicy.enabled(Locale.getDefault()),
            )
            val asset = latestAsset(routes)
            val cacheRoot = File(context.cacheDir, "omarchy-download")
            if (!cacheRoot.isDirectory && !cacheRoot.mkdirs()) {
                throw IllegalStateException("Could not create Omarchy download cache")
            }
            val archive = File(cacheRoot, asset.name)
            val partial = File(cacheRoot, "${asset.name}.part")
            // Removes leftovers from other asset names but keeps the current archive and its
            // ".part" file.
            cacheRoot.listFiles().orEmpty().filterNot { it == archive || it == partial }.forEach { it.delete() }
            try {
                GithubAssetDownloader(routes).download(asset.url, asset.sha256, archive, asset.size) { detail ->
                    val mib = Regex(": (\\d+) MiB").find(detail)?.groupValues?.get(1)?.toLongOrNull()
                    if (mib != null) {
                        // Example: detail ": 512 MiB" with size 1073741824 gives 512 shl 20 =
                        // 536870912, times 100 divided by size = 50 percent; text without the
                        // pattern produces no status.
                        status(context.getString(R.string.downloading_omarchy_progress, ((mib shl 20) * 100L / asset.size).toInt()))
                    }
                }
                // A cancelled download must not reach the import step.
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Download cancelled")
                status(context.getString(R.string.checking_distribution))
                return DistributionInstances.importDistributionZip(context, archive)
            } finally {
                // Runs after importDistributionZip returns or throws, so the cache never keeps the
                // archive.
                archive.delete()
                partial.delete()
            }
        } finally {
            // The lock is taken before this try, so a failed lockInterruptibly never reaches
            // unlock.
            downloadLock.unlock()
        }
    }

    /**
     * Fetches the release for the fixed tag, rejects drafts and mismatched tags, then keeps only
     * uploaded assets whose name, id, size and digest all check out.
     */
    private fun latestAsset(routes: GithubDownloadRoutes): Asset {
        val metadataUrl = URL("https://api.github.com/repos/$OMARCHY_REPOSITORY/releases/tags/$OMARCHY_CHANNEL")
        val body = routes.open(
            metadataUrl,
            0,
            emptySet(),
            {},
            "application/vnd.github+json",
            true,
            false,
        ).use { connection ->
            if (connection.response.code != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Omarchy release metadata HTTP ${connection.response.code}")
            }
            connection.input().use { StreamText.read(it, 256 * 1024) }
        }
        val release = JSONObject(body)
        if (release.getString("tag_name") != OMARCHY_CHANNEL || release.getBoolean("draft")) {
            throw IllegalStateException("Invalid Omarchy release channel")
        }
        val assets = release.getJSONArray("assets")
        val candidates = mutableListOf<Asset>()
        for (index in 0 until assets.length()) {
            val item = assets.getJSONObject(index)
            val name = item.getString("name")
            val digest = assetNamePattern.matchEntire(name)?.groupValues?.get(1) ?: continue
            if (item.getString("state") != "uploaded") continue
            val size = item.getLong("size")
            val id = item.getLong("id")
            // Requires a positive id, a size from 1 to 2 GiB and an API digest of exactly
            // "sha256:" plus the hex taken from the name.
            if (id <= 0 || size !in 1..MAX_GITHUB_ASSET_BYTES || item.optString("digest") != "sha256:$digest") continue
            candidates += Asset(id, name, digest, size)
        }
        // If several assets qualify, the highest id wins; if none do, the install fails here.
        return candidates.maxByOrNull { it.id }
            ?: throw IllegalStateException("No verified Omarchy ZIP in the release channel")
    }

    private data class Asset(val id: Long, val name: String, val sha256: String, val size: Long) {
        /**
         * Built from the asset name under the same tag rather than from a URL in the metadata.
         */
        val url: URL
            get() = URL("https://github.com/$OMARCHY_REPOSITORY/releases/download/$OMARCHY_CHANNEL/$name")
    }

    /**
     * 2L shl 30 = 2147483648 bytes, that is 2 GiB.
     */
    private const val MAX_GITHUB_ASSET_BYTES = 2L shl 30
}
