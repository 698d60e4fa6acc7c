/*
 * Prepares a native adapter library for depth inference in app-private storage, choosing between
 * two fixed runtime packages by platform string. ensureDownloaded first asks the shared depth-blob
 * helpers to cache the package's blob, then copies that blob into a per-runtime directory and
 * writes a completion marker. isReady decides whether that directory can be used by checking the
 * marker, size, content hash and executable bit, so runtimeDir returns null until a preparation
 * has fully finished. cacheKey joins the runtime id, a hash prefix and the compile preset, so
 * changing the blob or the preset gives a new key.
 */
package com.nortevo.arctrl

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

internal object MtkRuntimeRepository {
    private const val TAG = "ArctrlMtkRuntime"
    private const val COMPILE_PRESET = "zipdepth-fp32-dual-mdla-v1"

    /**
     * Returns the directory only after isReady passes, and isReady hashes the whole adapter, so
     * each call reads the full file.
     */
    fun runtimeDir(context: Context, platform: String): File? {
        val runtime = selectedRuntime(platform)
        val dir = File(context.applicationContext.filesDir, runtime.dirName)
        return dir.takeIf { isReady(it, runtime) }
    }

    fun runtimeBlobCachedOrBundled(context: Context, platform: String): Boolean {
        val runtime = selectedRuntime(platform)
        return isDepthBlobCachedOrBundled(
            context.applicationContext,
            runtime.blob.hash,
            runtime.blob.sizeBytes,
        )
    }

    /**
     * For "mt6993" this yields "v9_", then the first 16 characters of the v9 hash, then
     * "_zipdepth-fp32-dual-mdla-v1"; any other platform starts with "v8-mtk_".
     */
    fun cacheKey(platform: String): String {
        val runtime = selectedRuntime(platform)
        return "${runtime.id}_${runtime.blob.hash.take(16)}_$COMPILE_PRESET"
    }

    fun runtimeBlobHash(platform: String): String {
        return selectedRuntime(platform).blob.hash
    }

    fun runtimeDirName(platform: String): String {
        return selectedRuntime(platform).dirName
    }

    /**
     * Progress is reported between progressStart and progressEnd and always finishes at
     * progressEnd. Cancellation is checked before each stage and throws through throwIfCancelled.
     */
    fun ensureDownloaded(
        context: Context,
        platform: String,
        progress: (DepthModelRepository.Progress) -> Unit,
        progressStart: Int,
        progressEnd: Int,
        cancellation: DepthModelPreparationCancellation? = null,
    ): File {
        cancellation?.throwIfCancelled()
        val appContext = context.applicationContext
        val runtime = selectedRuntime(platform)
        // On a cache hit, progress jumps straight to progressEnd and no blob work happens.
        runtimeDir(appContext, platform)?.let { dir ->
            Log.i(TAG, "MTK runtime cache hit id=${runtime.id} dir=${dir.absolutePath}")
            progress(DepthModelRepository.Progress("运行环境已下载", progressEnd))
            return dir
        }

        val blobFile = depthBlobFile(appContext, runtime.blob.hash)
        Log.i(
            TAG,
            "Preparing MTK runtime id=${runtime.id} adapter=${runtime.adapterFileName} blob=${blobFile.absolutePath} on ${deviceFeatureSummary()}",
        )
        ensureDepthBlobCached(
            appContext,
            runtime.blob.hash,
            runtime.blob.sizeBytes,
            runtime.blob.url,
            blobFile,
            "运行环境",
            progress,
            progressStart,
            progressEnd,
            cancellation,
        )

        cancellation?.throwIfCancelled()
        val dir = File(appContext.filesDir, runtime.dirName)
        val adapter = File(dir, runtime.adapterFileName)
        val extractMarker = File(dir, ".extract_complete")
        if (!isReady(dir, runtime)) {
            try {
                // Any existing directory is wiped first, so files left by an earlier partial
                // attempt cannot mix with the new copy.
                if (dir.exists()) dir.deleteRecursively()
                dir.mkdirs()
                // The cached blob is the adapter library itself; copy it into the runtime dir.
                blobFile.inputStream().use { input ->
                    adapter.outputStream().use { output ->
                        val buffer = ByteArray(1024 * 1024)
                        while (true) {
                            // Cancellation is checked once per 1 MiB chunk, so a cancel stops the
                            // copy within one buffer.
                            cancellation?.throwIfCancelled()
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
                cancellation?.throwIfCancelled()
                // The adapter is made executable for the owner only; isReady requires canExecute,
                // so leaving this out would make every check fail.
                adapter.setExecutable(true, true)
                // The marker is written last, so a copy that is interrupted leaves no marker and
                // is never treated as ready.
                extractMarker.writeText(runtime.blob.hash)
            } catch (error: Throwable) {
                // A cancelled attempt removes the directory. Other failures leave it in place, and
                // the next attempt wipes it at the start of the copy.
                if (cancellation?.isCancelled == true) {
                    dir.deleteRecursively()
                }
                throw error
            }
        }

        cancellation?.throwIfCancelled()
        // Repeats the full verification, including the hash, before the directory is returned; on
        // failure it throws IllegalStateException.
        check(isReady(dir, runtime)) { "联发科 NeuroPilot 运行时准备不完整：${dir.absolutePath}" }
        Log.i(TAG, "MTK runtime ready id=${runtime.id} adapter=${adapter.absolutePath} bytes=${adapter.length()} cacheKey=${cacheKey(platform)}")
        progress(DepthModelRepository.Progress("运行环境准备完成", progressEnd))
        return dir
    }

    /**
     * Any platform string other than "mt6993", including an empty string, selects the v8 package.
     * Each call logs the choice, so cacheKey and the other getters log too.
     */
    private fun selectedRuntime(platform: String): RuntimePackage {
        val runtime = when (platform) {
            "mt6993" -> RUNTIME_V9
            else -> RUNTIME_V8_MTK
        }
        Log.i(TAG, "Selected MTK runtime id=${runtime.id} adapter=${runtime.adapterFileName} on ${deviceFeatureSummary()}")
        return runtime
    }

    /**
     * Because && short-circuits, the costly depthSha256 over the adapter runs only when the marker
     * matches the hash and the size is exactly right.
     */
    private fun isReady(dir: File, runtime: RuntimePackage): Boolean {
        val marker = File(dir, ".extract_complete")
        val adapter = File(dir, runtime.adapterFileName)
        return marker.isFile &&
            dir.isDirectory &&
            marker.readText().trim() == runtime.blob.hash &&
            adapter.isFile &&
            adapter.length() == runtime.blob.sizeBytes &&
            depthSha256(adapter) == runtime.blob.hash &&
            adapter.canExecute()
    }

    private fun deviceFeatureValues(): List<String> {
        val values = mutableListOf(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.HARDWARE,
            Build.BOARD,
            Build.DEVICE,
            Build.PRODUCT,
        )
        // The SoC fields are read only on API 31 and above; blank values are dropped so the
        // summary has no empty gaps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            values += Build.SOC_MANUFACTURER
            values += Build.SOC_MODEL
        }
        return values.filter { it.isNotBlank() }
    }

    private fun deviceFeatureSummary(): String {
        return deviceFeatureValues().joinToString(" ")
    }

    private data class RuntimePackage(
        val id: String,
        val dirName: String,
        val adapterFileName: String,
        val blob: DepthRuntimeBlob,
    )

    private val RUNTIME_V9 = RuntimePackage(
        id = "v9",
        dirName = "mtk_runtime",
        adapterFileName = "libneuronusdk_adapter.so",
        blob = DepthRuntimeBlob(
            "60d20dd9e0ae60b66df8db6200fa647307374cc2a6a1ade84d96f9524ac791e5",
            14_254_896,
            "MediaTek NeuroPilot libneuronusdk_adapter.so v9",
        ),
    )

    private val RUNTIME_V8_MTK = RuntimePackage(
        id = "v8-mtk",
        dirName = "mtk_runtime_v8_mtk",
        adapterFileName = "libneuronusdk_adapter.mtk.so",
        blob = DepthRuntimeBlob(
            "7d6a717154b29f511fa7af8808c086ca67b0fbc580707af7c015ab9ccb0c01f6",
            13_659_272,
            "MediaTek NeuroPilot libneuronusdk_adapter.mtk.so v8",
        ),
    )
}
