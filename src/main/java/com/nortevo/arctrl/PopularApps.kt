/*
 * Builds download URLs for app files in one fixed release folder and looks up one asset's SHA-256
 * from that release's SHA256SUMS file. checksumFor reads the sums file through
 * GithubDownloadRoutes without a public proxy, caps it at 64 KiB and requires exactly one matching
 * line.
 */
package com.nortevo.arctrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Locale

internal object PopularApps {
    const val HUIYING_PACKAGE = "com.github.tvbox.osc.jun"
    const val HUIYING_TITLE = "汇影 TV"
    const val HUIYING_ASSET = "huiying-tv.apk"
    private const val RELEASE =
        "https://github.com/example-owner/arlinux-rootfs/releases/download/popular-apps/"

    fun assetUrl(asset: String): URL = URL(RELEASE + asset)

    /**
     * Routes are persisted in pad-app-routes.json under filesDir; the second argument is true only
     * when the default locale's language is "zh".
     */
    fun downloadRoutes(filesDir: File): GithubDownloadRoutes =
        GithubDownloadRoutes(
            File(filesDir, "pad-app-routes.json"),
            Locale.getDefault().language == "zh",
        )

    fun checksumFor(routes: GithubDownloadRoutes, asset: String): String {
        val checksum =
            routes.open(
                assetUrl("SHA256SUMS"),
                0L,
                emptySet(),
                {},
                small = true,
                allowPublicProxy = false,
            ).use { open ->
                open.input().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The check runs before the write, so a body over 65536 bytes throws
                        // instead of growing the buffer; for example, 63,000 buffered plus a
                        // 4096-byte read fails.
                        require(output.size() + read <= 65536) { "Application checksum file is too large" }
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8")
                }
            }
        // A line must be exactly 64 lowercase hex digits, two spaces, then the asset name;
        // escaping makes the dot in "huiying-tv.apk" match only a literal dot.
        val pattern = Regex("([0-9a-f]{64})  ${Regex.escape(asset)}")
        return checksum.lineSequence()
            .mapNotNull { pattern.matchEntire(it)?.groupValues?.get(1) }
            .toList().let { values ->
                require(values.size == 1) { "Missing or ambiguous checksum for $asset" }
                values.single()
            }
    }
}
