/*
 * Downloads a release asset to a file and accepts it only if its SHA-256 hex digest equals the
 * expected value. Bytes go to a ".part" file beside the destination, so a later attempt can resume
 * from that file's length using an HTTP range response. Each attempt gets a route from
 * GithubDownloadRoutes, streams it with size and speed checks, and reports the outcome back
 * through record. Routes that fail are passed to later open calls, and the loop makes up to six
 * attempts before rethrowing the last error.
 */
package com.nortevo.arctrl

import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal class GithubAssetDownloader(private val downloads: GithubDownloadRoutes) {
    fun download(url: URL, expected: String, destination: File, limit: Long, progress: (String) -> Unit): File {
        // A file that already matches the digest is returned without any network use.
        if (destination.isFile && digest(destination) == expected) return destination
        val partial = File("${destination.path}.part")
        val failed = LinkedHashSet<Int>()
        var last: IOException? = null
        // The ".part" file survives failed attempts, so each retry starts from its current length.
        repeat(6) {
            val offset = if (partial.isFile) partial.length() else 0L
            val start = SystemClock.elapsedRealtime()
            val downloadedStart = offset
            // Assets of at most 2 MiB (2,097,152 bytes) ask for small routes.
            val mirrorOnly = limit <= 2 * 1024 * 1024L
            var transferred = 0L
            val selected = downloads.open(url, offset, failed, progress, small = mirrorOnly)
            try {
                selected.use {
                    val route = selected.route
                    // A resume needs both a 206 status and existing partial bytes. A 200 response
                    // rewrites the partial file from zero, because append is false.
                    val resume = selected.response.code == 206 && offset > 0
                    if (resume) {
                        // For example, with offset 1000, "bytes 1000-4999/5000" passes if the
                        // limit is at least 5000.
                        val match = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matchEntire(selected.response.header("Content-Range").orEmpty())
                        require(match != null && match.groupValues[1].toLong() == offset && match.groupValues[2].toLong() >= offset && match.groupValues[3].toLong() <= limit) { "Invalid resume response" }
                    } else if (selected.response.code != 200) throw IOException("Download HTTP ${selected.response.code}")
                    var total = if (resume) offset else 0L
                    var reported = SystemClock.elapsedRealtime()
                    var window = reported
                    // Starts negative by the prefix size, so those bytes are not counted toward
                    // the first window's rate.
                    var windowBytes = -selected.prefix.size.toLong()
                    selected.input().use { input ->
                        FileOutputStream(partial, resume).use { output ->
                            val buffer = ByteArray(1 shl 20)
                            while (true) {
                                // Lets a cancelled thread stop between buffer reads.
                                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Download cancelled")
                                val amount = input.read(buffer)
                                if (amount < 0) break
                                transferred += amount
                                total += amount
                                // Counts the resumed offset, so the limit covers the whole file
                                // and not just this attempt.
                                require(total <= limit) { "Asset exceeds size limit" }
                                output.write(buffer, 0, amount)
                                val now = SystemClock.elapsedRealtime()
                                windowBytes += amount
                                if (now - reported > 2_000) {
                                    // For example, 4 MiB over 2000 ms gives 4194304 × 1000 / 2000
                                    // / 1024 = 2048 KiB/s.
                                    progress("Downloading ${destination.name}: ${total / (1 shl 20)} MiB, route $route, ${windowBytes * 1_000 / maxOf(1, now - window) / 1_024} KiB/s")
                                    reported = now
                                }
                                val elapsed = now - window
                                // Every 15 s the window's rate is compared with the route's
                                // minimum. For example, 3,000,000 bytes over 15,000 ms is 200,000
                                // bytes/s. A minimumRate of zero turns this check off.
                                if (elapsed >= 15_000) {
                                    if (selected.minimumRate > 0 && windowBytes * 1_000 / elapsed < selected.minimumRate) throw IOException("Download route became slow")
                                    window = now
                                    windowBytes = 0
                                }
                            }
                        }
                    }
                    if (digest(partial) == expected) {
                        // The move is atomic, so the destination is replaced only by a file whose
                        // digest has been checked.
                        Files.move(partial.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                        downloads.record(url, downloadedStart, mirrorOnly, route, transferred, SystemClock.elapsedRealtime() - start, true)
                        return destination
                    }
                    partial.delete()
                    downloads.record(url, downloadedStart, mirrorOnly, route, transferred, SystemClock.elapsedRealtime() - start, false)
                    // This is not an IOException, so it escapes the retry loop instead of trying
                    // another route.
                    throw IllegalArgumentException("Download checksum mismatch")
                }
            } catch (error: IOException) {
                downloads.record(url, downloadedStart, mirrorOnly, selected.route, transferred, SystemClock.elapsedRealtime() - start, false)
                // The failed set is passed to the next open call.
                failed += selected.route
                last = error
                progress("GitHub route failed; trying next verified route")
            }
        }
        // This is reached only after six caught IOExceptions, so last is set.
        throw requireNotNull(last)
    }

    private fun digest(file: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val amount = input.read(buffer)
                if (amount < 0) break
                sha.update(buffer, 0, amount)
            }
        }
        return sha.digest().hex
    }

    /**
     * Lowercase hex, two characters per byte, which matches the form of expected.
     */
    private val ByteArray.hex get() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
