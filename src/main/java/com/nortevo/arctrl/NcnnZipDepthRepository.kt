/*
 * Prepares the ncnn ZipDepth model files in app-private storage. ensureDownloaded returns the
 * existing files when the directory is already ready. Otherwise it caches the blob through the
 * shared depth helpers, extracts it into ncnn_zipdepth and verifies the result before returning.
 * isReady accepts the directory only when the marker holds the blob hash and all three required
 * files exist and are non-empty.
 */
package com.nortevo.arctrl

import android.content.Context
import android.util.Log
import java.io.File

internal object NcnnZipDepthRepository {
    private const val TAG = "ArctrlNcnnDepth"
    private const val RUNTIME_DIR = "ncnn_zipdepth"

    const val PARAM_NAME = "zipdepth_672x384_fp16.ncnn.param"
    const val WEIGHTS_NAME = "zipdepth_672x384_fp16.ncnn.bin"
    const val SPIRV_CACHE_NAME = "zipdepth_672x384_fp16.ncnn.spv-cache"

    data class Files(
        val param: File,
        val weights: File,
        val spirvCache: File,
    )

    /**
     * Returns null until isReady passes; the Files paths themselves are fixed names inside the
     * runtime directory.
     */
    fun files(context: Context): Files? {
        val dir = File(context.applicationContext.filesDir, RUNTIME_DIR)
        return filesIn(dir).takeIf { isReady(dir) }
    }

    fun blobCachedOrBundled(context: Context): Boolean {
        return isDepthBlobCachedOrBundled(
            context.applicationContext,
            BLOB.hash,
            BLOB.sizeBytes,
        )
    }

    fun blobHash(): String = BLOB.hash

    fun ensureDownloaded(
        context: Context,
        progress: (DepthModelRepository.Progress) -> Unit,
        progressStart: Int,
        progressEnd: Int,
        cancellation: DepthModelPreparationCancellation? = null,
    ): Files {
        cancellation?.throwIfCancelled()
        // Fast path: when the files are already ready, progress jumps to progressEnd and no
        // download or extraction runs.
        files(context)?.let {
            progress(DepthModelRepository.Progress("GPU 模型已下载", progressEnd))
            return it
        }

        val appContext = context.applicationContext
        val blobFile = depthBlobFile(appContext, BLOB.hash)
        ensureDepthBlobCached(
            appContext,
            BLOB.hash,
            BLOB.sizeBytes,
            BLOB.url,
            blobFile,
            "GPU 模型",
            progress,
            progressStart,
            progressEnd,
            cancellation,
        )

        cancellation?.throwIfCancelled()
        val dir = File(appContext.filesDir, RUNTIME_DIR)
        extractDepthZipFile(blobFile, dir, BLOB.hash, false, cancellation)
        // If extraction leaves the marker or any required file missing, this throws
        // IllegalStateException instead of returning unusable paths.
        check(isReady(dir)) { "ncnn GPU 模型解包不完整：${dir.absolutePath}" }

        val runtimeFiles = filesIn(dir)
        Log.i(TAG, "ncnn Vulkan ZipDepth ready dir=${dir.absolutePath}")
        progress(DepthModelRepository.Progress("GPU 模型准备完成", progressEnd))
        return runtimeFiles
    }

    private fun filesIn(dir: File): Files {
        return Files(
            param = File(dir, PARAM_NAME),
            weights = File(dir, WEIGHTS_NAME),
            spirvCache = File(dir, SPIRV_CACHE_NAME),
        )
    }

    /**
     * Unlike the MTK runtime check, this does not hash the file contents; it trusts the marker
     * text and a non-zero length for each file.
     */
    private fun isReady(dir: File): Boolean {
        val marker = File(dir, ".extract_complete")
        return dir.isDirectory &&
            readTextOrNull(marker)?.trim() == BLOB.hash &&
            REQUIRED_FILES.all { File(dir, it).let { file -> file.isFile && file.length() > 0 } }
    }

    /**
     * A missing or unreadable marker becomes null, so isReady returns false instead of throwing.
     */
    private fun readTextOrNull(file: File): String? = runCatching { file.readText() }.getOrNull()

    /**
     * The SPIR-V cache is required here as well, so extraction must produce it before the model
     * counts as ready.
     */
    private val REQUIRED_FILES = listOf(PARAM_NAME, WEIGHTS_NAME, SPIRV_CACHE_NAME)

    private val BLOB = DepthRuntimeBlob(
        "6954b6ffd40c46b4a67e0aba3d871265e8a1f1d6a4e4f20af2fbe73e1cc4577f",
        11_606_888,
        "ZipDepth 672x384 ncnn FP16 model",
    )
}
