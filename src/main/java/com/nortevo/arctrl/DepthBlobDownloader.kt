/*
 * Keeps hash-named model blobs in app storage and accepts a file only when its length and
 * lowercase SHA-256 hex match the expected values. ensureDepthBlobCached runs under one shared
 * lock file and tries three sources in order: the cached file, a bundled asset named by the hash,
 * then a download from the given URL. Each source is written to a temp file and checked before it
 * replaces the output. Progress is mapped onto a percent range the caller chooses, and a
 * cancellation object is polled between chunks throughout. The zip helpers extract an archive once
 * per marker string and read single text entries.
 */
package com.nortevo.arctrl

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipInputStream

const val DEPTH_BLOB_BASE_URL = "https://download.models.example/blobs"

const val DEPTH_DOWNLOAD_PROGRESS_END = 70

private const val DEPTH_BLOB_TAG = "ArctrlDepthBlob"

/**
 * Builds filesDir/model_blobs/<hash>.blob and creates the directory on every call, so callers can
 * write to the returned path directly.
 */
fun depthBlobFile(context: Context, hash: String): File {
    return File(File(context.filesDir, "model_blobs").apply { mkdirs() }, "$hash.blob")
}

/**
 * Returns output once it holds a verified copy. It throws when url is null and no bundled asset
 * exists. The caller picks the output path, but validation still compares it against hash.
 */
fun ensureDepthBlobCached(
    context: Context,
    hash: String,
    sizeBytes: Long,
    url: String?,
    output: File,
    label: String,
    progress: (DepthModelRepository.Progress) -> Unit,
    progressStart: Int,
    progressEnd: Int,
    cancellation: DepthModelPreparationCancellation? = null,
): File {
    return withDepthBlobCacheLock(context, cancellation) {
        cancellation?.throwIfCancelled()
        // Validation hashes the whole file, so even a cache hit reads every byte.
        if (isValidDepthBlob(output, sizeBytes, hash)) {
            Log.i(DEPTH_BLOB_TAG, "$label blob cache hit path=${output.absolutePath} bytes=${output.length()}")
            return@withDepthBlobCacheLock output
        }
        // An invalid file is left in place; the later move or rename overwrites it.
        if (output.exists()) {
            Log.w(DEPTH_BLOB_TAG, "$label blob cache invalid path=${output.absolutePath} bytes=${output.length()} expected=$sizeBytes")
        } else {
            Log.i(DEPTH_BLOB_TAG, "$label blob cache miss path=${output.absolutePath}")
        }

        if (copyBundledDepthBlobIfAvailable(context, hash, sizeBytes, output, label, progress, progressStart, progressEnd, cancellation)) {
            Log.i(DEPTH_BLOB_TAG, "$label blob copied from bundled asset path=${output.absolutePath}")
            return@withDepthBlobCacheLock output
        }

        if (url == null) error("Missing local blob for $label ($hash)")
        downloadDepthBlob(hash, sizeBytes, url, output, label, progress, progressStart, progressEnd, cancellation)
        cancellation?.throwIfCancelled()
        output
    }
}

// Serializes blob cache access across threads and processes via a file lock, polling until acquired.
private fun <T> withDepthBlobCacheLock(
    context: Context,
    cancellation: DepthModelPreparationCancellation?,
    action: () -> T,
): T {
    // The lock file is the same for every hash, so only one blob is prepared at a time across
    // threads and processes. Each call opens its own RandomAccessFile, so a lock held elsewhere in
    // this process throws OverlappingFileLockException instead of returning null.
    RandomAccessFile(File(context.filesDir, "depth-blob-download.lock"), "rw").use { raf ->
        while (true) {
            cancellation?.throwIfCancelled()
            val lock = try {
                raf.channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            }
            // use releases the lock even if action throws; the outer use then closes the file.
            if (lock != null) return lock.use { action() }
            Thread.sleep(100L)
        }
    }
}

/**
 * Runs without the lock. The bundled check may compare only length or even just the name, not the
 * hash.
 */
fun isDepthBlobCachedOrBundled(context: Context, hash: String, sizeBytes: Long): Boolean {
    return isValidDepthBlob(depthBlobFile(context, hash), sizeBytes, hash) ||
        isBundledDepthBlobAvailable(context, hash, sizeBytes)
}

private fun downloadDepthBlob(
    hash: String,
    sizeBytes: Long,
    url: String,
    output: File,
    label: String,
    progress: (DepthModelRepository.Progress) -> Unit,
    progressStart: Int,
    progressEnd: Int,
    cancellation: DepthModelPreparationCancellation? = null,
) {
    cancellation?.throwIfCancelled()
    output.parentFile?.mkdirs()
    // The temp file sits next to output so that ATOMIC_MOVE stays on one file system.
    val tmp = File(output.parentFile, "${output.name}.tmp")
    val displayLabel = spacedDownloadLabel(label)
    progress(DepthModelRepository.Progress("下载$displayLabel", progressStart))
    try {
        var lastPercent = -1
        DepthBlobTransfer(url, sizeBytes, cancellation).download(tmp) { downloaded ->
            val percent = depthDownloadPercent(downloaded, sizeBytes, progressStart, progressEnd)
            // Reports only when the integer percent changes; the MB figure is truncated by integer
            // division.
            if (percent != lastPercent) {
                lastPercent = percent
                progress(DepthModelRepository.Progress("下载${displayLabel} ${downloaded / 1024 / 1024}MB", percent))
            }
        }
        cancellation?.throwIfCancelled()
        // Checking the size first lets a short file fail without a full hash pass.
        check(tmp.length() == sizeBytes) { "$label 大小校验失败：expected=$sizeBytes actual=${tmp.length()}" }
        val actualSha = depthSha256(tmp, cancellation)
        check(actualSha == hash) { "$label SHA-256 校验失败：expected=$hash actual=$actualSha" }
        cancellation?.throwIfCancelled()
        // REPLACE_EXISTING overwrites an invalid cached file left at output.
        Files.move(tmp.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (error: Throwable) {
        // Once cancellation is set, any failure (such as an I/O error from the aborted transfer)
        // is rethrown as the cancellation exception.
        if (cancellation?.isCancelled == true && error !is DepthModelPreparationCancelledException) {
            throw DepthModelPreparationCancelledException()
        }
        throw error
    } finally {
        // After a successful move tmp no longer exists, so this delete only matters on failure.
        tmp.delete()
    }
    Log.i(DEPTH_BLOB_TAG, "$label blob downloaded path=${output.absolutePath} bytes=${output.length()}")
    progress(DepthModelRepository.Progress("${label}下载完成", progressEnd))
}

private fun copyBundledDepthBlobIfAvailable(
    context: Context,
    hash: String,
    sizeBytes: Long,
    output: File,
    label: String,
    progress: (DepthModelRepository.Progress) -> Unit,
    progressStart: Int,
    progressEnd: Int,
    cancellation: DepthModelPreparationCancellation? = null,
): Boolean {
    cancellation?.throwIfCancelled()
    val assetName = "blobs/$hash.blob"
    // An IOException here means there is no bundled copy; returning false lets the caller fall
    // back to downloading.
    val input = try {
        context.applicationContext.assets.open(assetName)
    } catch (_: IOException) {
        return false
    }
    output.parentFile?.mkdirs()
    val tmp = File(output.parentFile, output.name + ".asset.tmp")
    // Removes a leftover temp file from an earlier interrupted copy.
    if (tmp.exists()) tmp.delete()
    val displayLabel = spacedDownloadLabel(label)
    progress(DepthModelRepository.Progress("使用内置$displayLabel", progressStart))
    try {
        input.use { source ->
            tmp.outputStream().use { sink ->
                val buffer = ByteArray(1024 * 1024)
                var copied = 0L
                // Starts at progressStart, so no further update is sent until the percent rises
                // above it.
                var lastPercent = progressStart
                while (true) {
                    cancellation?.throwIfCancelled()
                    val read = source.read(buffer)
                    if (read == -1) break
                    cancellation?.throwIfCancelled()
                    sink.write(buffer, 0, read)
                    copied += read.toLong()
                    val percent = depthDownloadPercent(copied, sizeBytes, progressStart, progressEnd)
                    if (percent != lastPercent) {
                        lastPercent = percent
                        progress(DepthModelRepository.Progress("使用内置$displayLabel", percent))
                    }
                }
            }
        }
    } catch (error: Throwable) {
        if (cancellation?.isCancelled == true) tmp.delete()
        throw error
    }
    cancellation?.throwIfCancelled()
    check(tmp.length() == sizeBytes) { "内置$label 大小校验失败：expected=$sizeBytes actual=${tmp.length()}" }
    val actualSha = depthSha256(tmp, cancellation)
    check(actualSha == hash) { "内置$label SHA-256 校验失败：expected=$hash actual=$actualSha" }
    // output is deleted first so the rename does not depend on overwrite behaviour; check throws
    // if renameTo returns false.
    if (output.exists()) output.delete()
    check(tmp.renameTo(output)) { "无法保存内置$label：${output.absolutePath}" }
    progress(DepthModelRepository.Progress("内置${label}准备完成", progressEnd))
    return true
}

/**
 * Maps a byte count onto the range. For example, start 10, end 70 and 50 of 200 bytes give 10 +
 * 50*60/200 = 25. The multiplication happens in Long before the division, and coerceIn clamps any
 * overshoot to progressEnd. totalBytes must be non-zero.
 */
private fun depthDownloadPercent(downloadedBytes: Long, totalBytes: Long, progressStart: Int, progressEnd: Int): Int {
    val span = progressEnd - progressStart
    return (progressStart + (downloadedBytes * span / totalBytes)).toInt().coerceIn(progressStart, progressEnd)
}

/**
 * Adds a leading space only when the label starts with an ASCII letter, so "Depth" becomes "
 * Depth" while other labels follow the preceding text directly.
 */
private fun spacedDownloadLabel(label: String): String {
    val first = label.firstOrNull()
    return if (first != null && (first in 'A'..'Z' || first in 'a'..'z')) " $label" else label
}

private fun isValidDepthBlob(file: File, sizeBytes: Long, hash: String): Boolean {
    return file.isFile && file.length() == sizeBytes && depthSha256(file) == hash
}

private fun isBundledDepthBlobAvailable(context: Context, hash: String, sizeBytes: Long): Boolean {
    val assetName = "blobs/$hash.blob"
    try {
        // When the asset opens as a descriptor, its length alone decides; no hash is computed.
        context.applicationContext.assets.openFd(assetName).use { return it.length == sizeBytes }
    } catch (_: IOException) {}
    // Compressed assets cannot be opened as file descriptors; fall back to listing the asset directory.
    return try {
        // This fallback matches by file name only, with no size check.
        context.applicationContext.assets.list("blobs")?.contains("$hash.blob") == true
    } catch (_: IOException) {
        false
    }
}

/**
 * Skips work when outputDir already holds a marker file whose trimmed text equals marker.
 * Otherwise it wipes and re-extracts, writing the marker last, so an interrupted extraction has no
 * marker and is redone on the next call.
 */
fun extractDepthZipFile(
    zipFile: File,
    outputDir: File,
    marker: String,
    makeSharedLibrariesExecutable: Boolean = false,
    cancellation: DepthModelPreparationCancellation? = null,
) {
    cancellation?.throwIfCancelled()
    val marker_file = File(outputDir, ".extract_complete")
    if (outputDir.isDirectory && marker_file.isFile && marker_file.readText().trim() == marker) {
        if (makeSharedLibrariesExecutable) markDepthSharedLibrariesExecutable(outputDir)
        return
    }
    try {
        if (outputDir.exists()) outputDir.deleteRecursively()
        outputDir.mkdirs()
        val root = outputDir.canonicalFile
        ZipInputStream(zipFile.inputStream()).use { input ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                cancellation?.throwIfCancelled()
                val entry = input.nextEntry ?: break
                // Leading slashes are stripped so that absolute entry names land under outputDir.
                val name = entry.name.trimStart('/')
                if (name.isEmpty()) {
                    input.closeEntry()
                    continue
                }
                // canonicalFile resolves ".." segments and symlinks before the containment check
                // below.
                val output = File(outputDir, name).canonicalFile
                val rootPath = root.path
                val outputPath = output.path
                // Reject entries that would resolve outside the output directory.
                if (outputPath != rootPath && !outputPath.startsWith(rootPath + File.separator)) {
                    error("Unsafe zip entry in ${zipFile.name}: ${entry.name}")
                }
                if (entry.isDirectory) {
                    // Directory entries only create directories; their contents arrive as separate
                    // file entries.
                    output.mkdirs()
                    input.closeEntry()
                    continue
                }
                output.parentFile?.mkdirs()
                output.outputStream().use { sink ->
                    while (true) {
                        cancellation?.throwIfCancelled()
                        val read = input.read(buffer)
                        if (read == -1) break
                        sink.write(buffer, 0, read)
                    }
                }
                if (makeSharedLibrariesExecutable && output.name.endsWith(".so")) {
                    // Only the owner gets execute permission, since ownerOnly is true.
                    output.setExecutable(true, true)
                }
                input.closeEntry()
            }
        }
    } catch (error: Throwable) {
        // On a failure that is not a cancellation, the partial tree stays without a marker.
        if (cancellation?.isCancelled == true) outputDir.deleteRecursively()
        throw error
    }
    cancellation?.throwIfCancelled()
    marker_file.writeText(marker)
}

/**
 * Returns the first non-directory entry whose name matches exactly, decoded as UTF-8 by Kotlin's
 * bufferedReader default. It throws when no entry matches.
 */
fun readDepthZipText(zipFile: File, entryName: String): String {
    ZipInputStream(zipFile.inputStream()).use { input ->
        var entry = input.nextEntry
        while (entry != null) {
            if (!entry.isDirectory && entry.name == entryName) {
                return input.bufferedReader().use { it.readText() }
            }
            input.closeEntry()
            entry = input.nextEntry
        }
    }
    error("Missing $entryName in ${zipFile.name}")
}

fun markDepthSharedLibrariesExecutable(outputDir: File) {
    // Walks the whole tree and gives owner-only execute permission to each .so file; this is used
    // when a marker hit skips extraction.
    outputDir.walkTopDown()
        .filter { it.isFile && it.name.endsWith(".so") }
        .forEach { it.setExecutable(true, true) }
}

fun depthSha256(file: File, cancellation: DepthModelPreparationCancellation? = null): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(1024 * 1024)
        while (true) {
            cancellation?.throwIfCancelled()
            val read = input.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
        }
    }
    // Produces 64 lowercase hex characters (byte 0x0a becomes "0a"), so the expected hash strings
    // must also be lowercase to compare equal.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
