/*
 * Makes sure the QNN runtime libraries are downloaded, unpacked into filesDir/qnn_runtime and
 * usable, and returns that folder. ensureDownloaded returns at once when isReady passes; otherwise
 * it fetches the blob by hash, extracts it with the hash as marker, marks shared libraries
 * executable and checks again. isReady needs the .extract_complete marker to equal the blob hash,
 * so a new blob hash invalidates an old extraction.
 */
package com.nortevo.arctrl

import android.content.Context
import android.util.Log
import java.io.File

internal object QnnRuntimeRepository {
    private const val TAG = "ArctrlQnnRuntime"
    private const val RUNTIME_DIR = "qnn_runtime"
    private val RUNTIME_BLOB =
        DepthRuntimeBlob(
            hash = "7a42f14e84d00f0e62bcbc755af4dea2e2387450a4ed3342d594b2e6acaf363c",
            sizeBytes = 60_835_107L,
            description = "Qualcomm QNN Runtime 2.45.0 HTP arm64",
        )

    /**
     * The first 16 hex characters of the blob hash, so the key changes whenever the blob does.
     */
    fun cacheKey(): String = RUNTIME_BLOB.hash.take(16)

    internal fun runtimeBlobCachedOrBundled(context: Context): Boolean {
        val applicationContext = context.applicationContext
        return isDepthBlobCachedOrBundled(
            applicationContext,
            RUNTIME_BLOB.hash,
            RUNTIME_BLOB.sizeBytes,
        )
    }

    internal fun runtimeBlobHash(): String = RUNTIME_BLOB.hash

    /**
     * Null unless isReady passes; ensureDownloaded treats null as "prepare it".
     */
    internal fun runtimeDir(context: Context): File? =
        File(context.applicationContext.filesDir, RUNTIME_DIR)
            .takeIf(::isReady)

    /**
     * Uses the whole 0–100 range and discards progress.
     */
    fun prepareForInference(
        context: Context,
        cancellation: DepthModelPreparationCancellation,
    ): File =
        ensureDownloaded(
            context.applicationContext,
            progress = {},
            progressStart = 0,
            progressEnd = 100,
            cancellation = cancellation,
        )

    /**
     * Synchronized on the object, so two callers cannot extract into qnn_runtime at the same time.
     */
    @Synchronized
    internal fun ensureDownloaded(
        context: Context,
        progress: (DepthModelRepository.Progress) -> Unit,
        progressStart: Int,
        progressEnd: Int,
        cancellation: DepthModelPreparationCancellation? = null,
    ): File {
        cancellation?.throwIfCancelled()
        runtimeDir(context)?.let {
            Log.i(TAG, "QNN runtime cache hit dir=${it.absolutePath}")
            // A cache hit jumps straight to progressEnd.
            progress(DepthModelRepository.Progress("运行环境已下载", progressEnd))
            return it
        }
        val blob = RUNTIME_BLOB
        val blobFile = depthBlobFile(context, blob.hash)
        Log.i(
            TAG,
            "Preparing QNN runtime from blob=${blobFile.absolutePath}",
        )
        ensureDepthBlobCached(
            context = context,
            hash = blob.hash,
            sizeBytes = blob.sizeBytes,
            url = blob.url,
            output = blobFile,
            label = "运行环境",
            progress = progress,
            progressStart = progressStart,
            progressEnd = progressEnd,
            cancellation = cancellation,
        )
        // Cancellation is checked between download, extraction and verification.
        cancellation?.throwIfCancelled()
        val runtime = File(context.filesDir, RUNTIME_DIR)
        extractDepthZipFile(
            zipFile = blobFile,
            outputDir = runtime,
            marker = blob.hash,
            makeSharedLibrariesExecutable = true,
            cancellation = cancellation,
        )
        cancellation?.throwIfCancelled()
        // isReady requires every .so to be executable, so the flag is applied to the extracted
        // folder before that check.
        markDepthSharedLibrariesExecutable(runtime)
        // An incomplete unpack throws IllegalStateException instead of returning a folder that
        // fails to load later.
        if (!isReady(runtime)) {
            error("高通 QNN 运行时解包不完整：${runtime.absolutePath}")
        }
        Log.i(TAG, "QNN runtime ready dir=${runtime.absolutePath}")
        progress(DepthModelRepository.Progress("运行环境准备完成", progressEnd))
        return runtime
    }

    private val REQUIRED_FILES =
        listOf(
            "libQnnHtp.so",
            "libQnnSystem.so",
            "libQnnHtpPrepare.so",
            "libQnnHtpV68Skel.so",
            "libQnnHtpV68Stub.so",
            "libQnnHtpV69Skel.so",
            "libQnnHtpV69Stub.so",
            "libQnnHtpV73Skel.so",
            "libQnnHtpV73Stub.so",
            "libQnnHtpV75Skel.so",
            "libQnnHtpV75Stub.so",
            "libQnnHtpV79Skel.so",
            "libQnnHtpV79Stub.so",
            "libQnnHtpV81Skel.so",
            "libQnnHtpV81Stub.so",
        )

    private fun isReady(runtime: File): Boolean =
        runtime.isDirectory && File(runtime, ".extract_complete").let {
            it.isFile && it.readText().trim() == RUNTIME_BLOB.hash
        } && REQUIRED_FILES.all {
            val file = File(runtime, it)
            // Each listed name ends in .so, so each must be non-empty and executable.
            file.isFile && file.length() > 0 && (!it.endsWith(".so") || file.canExecute())
        }
}
