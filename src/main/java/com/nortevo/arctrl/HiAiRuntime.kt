/*
 * Fetches a cached SDK zip, extracts it into a directory named after its hash, and loads its
 * native libraries followed by the app's arctrl_hiai library. prepare must finish before load,
 * because load checks for the extraction marker. Both methods synchronize on the object, and the
 * loaded flag makes repeated load calls return early. Both also refuse to run unless the kernel
 * page size is 4096 bytes.
 */
package com.nortevo.arctrl

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File

object HiAiRuntime {
    private var loaded = false
    private val sdk = DepthRuntimeBlob(
        "e2a01bfd587b2125074c0d7b8e66aa5cbb214a4a56151682d4a64e001ab03e5d",
        2_105_360L,
        "Huawei HiAI ARM64 SDK runtime (4 KB pages)",
    )
    /**
     * load opens these one by one in list order before arctrl_hiai.
     */
    private val libraries = listOf(
        "libhiai_ir.so",
        "libhiai.so",
        "libhiai_tensor_impl.so",
        "libhiai_enhance.so",
        "libhiai_ir_build_aipp.so",
        "libhiai_ir_infershape.so",
        "libhiai_model_compatible.so",
        "libhiai_ir_build.so",
    )

    fun blobHash(): String = sdk.hash
    fun blobCachedOrBundled(context: Context): Boolean = isDepthBlobCachedOrBundled(context, sdk.hash, sdk.sizeBytes)

    /**
     * Readiness is only the presence of the marker file in the hash-named runtime directory.
     */
    fun isReady(context: Context): Boolean = File(runtimeDir(context), ".extract_complete").isFile

    @Synchronized
    fun prepare(
        context: Context,
        progress: (DepthModelRepository.Progress) -> Unit,
        cancellation: DepthModelPreparationCancellation?,
    ) {
        val pageSize = Os.sysconf(OsConstants._SC_PAGESIZE)
        requireCompatiblePageSize(pageSize)
        // Fills the first 0–60 of the progress range.
        val zip = ensureDepthBlobCached(
            context = context,
            hash = sdk.hash,
            sizeBytes = sdk.sizeBytes,
            url = sdk.url,
            output = depthBlobFile(context, sdk.hash),
            label = "华为 HiAI SDK",
            progress = progress,
            progressStart = 0,
            progressEnd = 60,
            cancellation = cancellation,
        )
        // Extraction goes into the same directory that isReady and load inspect.
        extractDepthZipFile(zip, runtimeDir(context), sdk.hash, cancellation = cancellation)
    }

    @Synchronized
    fun load(context: Context) {
        // The page-size check comes before the loaded shortcut, so every call repeats it.
        requireCompatiblePageSize(Os.sysconf(OsConstants._SC_PAGESIZE))
        if (loaded) return
        val directory = runtimeDir(context)
        check(isReady(context)) { "Huawei HiAI SDK has not been prepared" }
        libraries.forEach { name ->
            val library = File(directory, name)
            // Each library is made read-only before loading, and failing to do so stops load.
            check(library.setReadOnly()) { "Cannot protect HiAI library $name" }
            System.load(library.absolutePath)
        }
        // Loaded last, after all of the SDK libraries are already in the process.
        System.loadLibrary("arctrl_hiai")
        // Set only after every load succeeds, so a failed load is attempted again on the next
        // call.
        loaded = true
    }

    private fun runtimeDir(context: Context): File = File(context.codeCacheDir, "hiai/${sdk.hash}")
    private fun requireCompatiblePageSize(pageSize: Long) {
        check(pageSize == 4_096L) { "Huawei HiAI SDK requires 4 KB memory pages; kernel page size is $pageSize" }
    }
}
