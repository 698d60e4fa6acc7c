/*
 * Wraps a native depth-inference engine that is reached only through a Long handle, and frees it
 * through AutoCloseable. The companion's createPrepared picks a native constructor by the
 * PreparedFiles subtype, and every backend gets the model width and height. Per-frame work goes
 * through NativeInputSlot: createInputSlot allocates a slot, buildInputSlot or
 * prepareLayeredInputSlot fill it from a HardwareBuffer, then processInputSlot,
 * submitInputSlotDepthFrame or inferInputSlotForDebug consume it. Every instance method that reads
 * the processor handle is @Synchronized and first checks it is not 0. close() zeroes the handle
 * before freeing it, so later calls fail with "released" instead of passing a freed handle to
 * native code.
 */
package com.nortevo.arctrl

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.HardwareBuffer
import android.os.Build
import android.util.Log
import java.io.File

/**
 * The constructor is private, so instances are built only inside this class, in the companion's
 * factory code. The instance owns nativeHandle, and the value 0 always means the native engine has
 * already been released.
 */
internal class ZipDepthProcessor private constructor(
    private var nativeHandle: Long,
) : AutoCloseable {
    /**
     * Owns a separate native slot handle whose lifetime is not tied to the processor: in this
     * code, closing the processor does not close its slots, and closing a slot does not affect the
     * processor. Whoever gets a slot from createInputSlot must close it.
     */
    internal class NativeInputSlot internal constructor(
        private var nativeHandle: Long,
    ) : AutoCloseable {
        /**
         * Every slot-taking method in this file gets the raw handle through here, so any of them
         * throws IllegalStateException once the slot has been closed. A closed slot's 0 is
         * therefore never passed to native code.
         */
        fun nativeHandleForDepthPipeline(): Long {
            check(nativeHandle != 0L) { "Native depth input slot is released" }
            return nativeHandle
        }

        override fun close() {
            // The handle is copied and the field is cleared before the native release, so a second
            // close() reads 0 and skips nativeReleaseInputSlot. The native slot is therefore freed
            // at most once.
            val handle = nativeHandle
            nativeHandle = 0L
            if (handle != 0L) {
                nativeReleaseInputSlot(handle)
            }
        }
    }

    /**
     * Unlike the other methods, a released processor does not throw here; it returns a JSON
     * failure string. Otherwise the native string comes back unchanged, and warmupRuns and
     * measureRuns are passed on without range checks.
     */
    @Synchronized
    fun benchmark(warmupRuns: Int, measureRuns: Int): String {
        val handle = nativeHandle
        if (handle == 0L) {
            return "{\"status\":\"failed\",\"error\":\"ZipDepthProcessor is released\"}"
        }
        return nativeBenchmark(handle, warmupRuns, measureRuns)
    }

    @Synchronized
    internal fun probeWhiteFrame(): String {
        val handle = nativeHandle
        check(handle != 0L) { "ZipDepthProcessor is released" }
        return nativeProbeWhiteFrame(handle)
    }

    /**
     * Runs inference on a caller-supplied float tensor and returns the native output array.
     */
    @Synchronized
    fun inferForDebug(inputNhwc: FloatArray): FloatArray {
        val handle = nativeHandle
        check(handle != 0L) { "ZipDepthProcessor is released" }
        // NHWC floats
        require(inputNhwc.size == ZipDepthConfig.INPUT_ELEMENTS) {
            "Expected ${ZipDepthConfig.INPUT_ELEMENTS} debug input elements"
        }
        return nativeInferForDebug(handle, inputNhwc)
    }

    @Synchronized
    internal fun createInputSlot(): NativeInputSlot {
        val handle = nativeHandle
        check(handle != 0L) { "ZipDepthProcessor is released" }
        // A 0 result means native allocation failed, and it becomes an IllegalStateException
        // instead of a slot object wrapping 0.
        val slot = nativeCreateInputSlot(handle)
        check(slot != 0L) { "Failed to allocate native depth input slot" }
        return NativeInputSlot(slot)
    }

    @Synchronized
    internal fun inferInputSlotForDebug(slot: NativeInputSlot): FloatArray {
        val handle = nativeHandle
        check(handle != 0L) { "ZipDepthProcessor is released" }
        return nativeInferInputSlotForDebug(handle, slot.nativeHandleForDepthPipeline())
    }

    /**
     * Not synchronized, and it never reads this processor's handle, so it holds no processor lock
     * and still runs after close(). It fills the slot from the HardwareBuffer through the tensor
     * builder's native handle and returns a status string that the caller must inspect.
     */
    internal fun buildInputSlot(
        tensorBuilder: VulkanDepthTensorBuilder,
        slot: NativeInputSlot,
        buffer: HardwareBuffer,
    ): String = nativeBuildInputSlot(
        tensorBuilder.nativeHandleForDepthPipeline(),
        slot.nativeHandleForDepthPipeline(),
        buffer,
    )

    /**
     * Builds a temporary slot, fills it from the buffer, then infers from it. use() closes the
     * slot on every path, including when the status check or inference throws.
     */
    fun inferHardwareBufferForDebug(
        tensorBuilder: VulkanDepthTensorBuilder,
        buffer: HardwareBuffer,
    ): FloatArray = createInputSlot().use { slot ->
        val status = buildInputSlot(tensorBuilder, slot, buffer)
        // The test is a plain substring match on the exact text "status":"ok" with no spaces, so
        // any other status text throws with the full status in the message.
        check(status.contains("\"status\":\"ok\""), {
            "GPU input tensor failed: $status"
        })
        inferInputSlotForDebug(slot)
    }

    /**
     * Fills the slot from a base buffer and an optional layer buffer placed at the given left,
     * top, right and bottom edges, keyed by frameId for the renderer whose raw handle is given. It
     * does not touch this processor's handle and is not synchronized, so it runs outside the
     * processor lock.
     */
    internal fun prepareLayeredInputSlot(
        rendererNativeHandle: Long,
        frameId: Long,
        slot: NativeInputSlot,
        baseBuffer: HardwareBuffer,
        layerBuffer: HardwareBuffer?,
        layerLeft: Int,
        layerTop: Int,
        layerRight: Int,
        layerBottom: Int,
        retainSourceForRender: Boolean,
    ): String = nativePrepareLayeredInputSlot(rendererNativeHandle, frameId, slot.nativeHandleForDepthPipeline(), baseBuffer, layerBuffer, layerLeft, layerTop, layerRight, layerBottom, retainSourceForRender)

    /**
     * Passes the processor handle, the renderer's checked native handle, frameId and the slot
     * handle to one native call, and returns its status string unchanged.
     */
    @Synchronized
    internal fun processInputSlot(
        renderer: VulkanStereoDepthRenderer,
        frameId: Long,
        slot: NativeInputSlot,
    ): String {
        val handle = nativeHandle
        check(handle != 0L) { "ZipDepthProcessor is released" }
        return nativeProcessInputSlot(handle, renderer.nativeHandleForDepthPipeline(), frameId, slot.nativeHandleForDepthPipeline())
    }

    /**
     * Same call shape as processInputSlot, but the renderer comes as a raw Long that is passed
     * through without any check here.
     */
    @Synchronized
    internal fun submitInputSlotDepthFrame(
        rendererNativeHandle: Long,
        frameId: Long,
        slot: NativeInputSlot,
    ): String {
        val handle = nativeHandle
        check(handle != 0L) { "ZipDepthProcessor is released" }
        return nativeSubmitInputSlotDepthFrame(handle, rendererNativeHandle, frameId, slot.nativeHandleForDepthPipeline())
    }

    @Synchronized
    override fun close() {
        val handle = nativeHandle
        nativeHandle = 0L
        if (handle != 0L) {
            nativeRelease(handle)
        }
    }

    companion object {
        private const val TAG = "ArctrlZipDepth"

        /**
         * Runs when the companion is first initialized, before any external function here can be
         * called. It loads the three libraries in this order, and a failed load surfaces as an
         * error from class initialization.
         */
        init {
            System.loadLibrary("onnxruntime")
            System.loadLibrary("arctrl_mirror")
            System.loadLibrary("arctrl_depth")
        }

        fun create(context: Context): ZipDepthProcessor {
            // Passes only the application context onward; processor selection is left to
            // DepthBackendProbe.
            return DepthBackendProbe.acquireProcessor(context.applicationContext)
        }

        /**
         * Only the Mtk branch uses progress and compileMtkIfNeeded. Cancellation is checked once
         * here on entry, and again in the Mtk branch around compilation. Each branch throws if the
         * native constructor returns 0, so a returned processor never holds 0.
         */
        internal fun createPrepared(
            context: Context,
            files: DepthModelRepository.PreparedFiles,
            progress: ((DepthModelRepository.Progress) -> Unit)? = null,
            cancellation: DepthModelPreparationCancellation? = null,
            compileMtkIfNeeded: Boolean = false,
        ): ZipDepthProcessor {
            val appContext = context.applicationContext
            cancellation?.throwIfCancelled()
            when (files) {
                is DepthModelRepository.PreparedFiles.QnnDirect -> {
                    // A missing runtime directory throws IllegalStateException before any native
                    // work starts.
                    val runtimeDir = checkNotNull(QnnRuntimeRepository.runtimeDir(appContext)) { "高通 QNN 运行时未下载" }
                    Log.i(
                        TAG,
                        "Creating prepared QNN C API ZipDepth processor modelLib=${files.modelLibraryFile.absolutePath} weights=${files.weightsFile.absolutePath} cache=${files.contextCacheFile.absolutePath} on ${deviceLogSuffix()}",
                    )
                    // Every backend is given the model width and height, the same size as the
                    // debug input tensor.
                    return ZipDepthProcessor(
                        nativeCreateQnnDirectZipDepth(
                            files.modelLibraryFile.absolutePath,
                            files.weightsFile.absolutePath,
                            files.contextCacheFile.absolutePath,
                            files.graphName,
                            runtimeDir.absolutePath,
                            ZipDepthConfig.MODEL_WIDTH,
                            ZipDepthConfig.MODEL_HEIGHT,
                        ).also { check(it != 0L) { "Failed to create QNN C API depth processor" } },
                    )
                }
                is DepthModelRepository.PreparedFiles.HiAi -> {
                    // Loads the HiAi runtime before the native constructor is called.
                    HiAiRuntime.load(appContext)
                    Log.i(
                        TAG,
                        "Creating prepared HiAI ZipDepth processor blob=${files.blobFile.absolutePath} onnx=${files.sourceModelFile.absolutePath} cache=${files.cacheFile.absolutePath} on ${deviceLogSuffix()}",
                    )
                    return ZipDepthProcessor(
                        nativeCreateHiAiZipDepth(
                            files.blobFile.absolutePath,
                            files.sourceModelFile.absolutePath,
                            files.cacheFile.absolutePath,
                            ZipDepthConfig.MODEL_WIDTH,
                            ZipDepthConfig.MODEL_HEIGHT,
                        ).also { check(it != 0L) { "Failed to create HiAI depth processor" } },
                    )
                }
                is DepthModelRepository.PreparedFiles.Qualcomm -> {
                    val runtimeDir = checkNotNull(QnnRuntimeRepository.runtimeDir(appContext)) { "高通 QNN 运行时未下载" }
                    Log.i(
                        TAG,
                        "Creating prepared Qualcomm ZipDepth processor htpModel=${files.sourceModelFile.absolutePath} on ${deviceLogSuffix()}",
                    )
                    // First tries the projection graph derived from sourceModelFile. Any
                    // Exception, whether thrown while deriving that graph or by the native create,
                    // falls back to opening sourceModelFile itself. A 0 returned without an
                    // exception does not trigger the fallback; it fails the check below.
                    val handle = try {
                        openPreparedModel(
                            runtimeDir = runtimeDir,
                            modelFile = DepthModelRepository.htpProjectionGraph(appContext, files.sourceModelFile),
                        )
                    } catch (exception: Exception) {
                        Log.w(TAG, "HTP projection graph unavailable, opening canonical model", exception)
                        openPreparedModel(
                            runtimeDir = runtimeDir,
                            modelFile = files.sourceModelFile,
                        )
                    }
                    return ZipDepthProcessor(handle.also {
                        check(it != 0L) { "Failed to create Qualcomm depth processor" }
                    })
                }
                is DepthModelRepository.PreparedFiles.Mtk -> {
                    val runtimeDir = checkNotNull(MtkRuntimeRepository.runtimeDir(appContext, files.platform)) { "联发科 NeuroPilot 运行时未下载" }
                    val nativeLibDir = runtimeDir.absolutePath
                    // A cache that exists with a length above 0 is reused and only reported as
                    // being verified. A missing cache or a 0-byte one takes the compile path, and
                    // that path throws unless compileMtkIfNeeded is true.
                    if (files.cacheFile.isFile && files.cacheFile.length() > 0) {
                        progress?.invoke(DepthModelRepository.Progress("校验 AI 模型 cache", null))
                    } else {
                        check(compileMtkIfNeeded) { "MTK DLA cache 未生成：${files.cacheFile.absolutePath}" }
                        progress?.invoke(DepthModelRepository.Progress("编译 AI 模型 cache", null))
                        // Cancellation is checked before and after the native compile. A cancel
                        // issued during compilation is only noticed once nativeCompileZipDepthMtk
                        // returns.
                        cancellation?.throwIfCancelled()
                        Log.i(
                            TAG,
                            "Preparing MTK NeuroPilot JIT cache=${files.cacheFile.absolutePath} nativeLibDir=$nativeLibDir platform=${files.platform}",
                        )
                        nativeCompileZipDepthMtk(
                            files.modelFile.absolutePath,
                            files.cacheFile.absolutePath,
                            files.platform,
                            nativeLibDir,
                            ZipDepthConfig.MODEL_WIDTH,
                            ZipDepthConfig.MODEL_HEIGHT,
                        )
                        cancellation?.throwIfCancelled()
                    }
                    // The compile call returns nothing, so success is judged by this file check.
                    // For example, a compile that leaves an empty cache file fails here with the
                    // same message as a missing cache.
                    check(files.cacheFile.isFile && files.cacheFile.length() > 0) {
                        "MTK DLA cache 未生成：${files.cacheFile.absolutePath}"
                    }
                    Log.i(
                        TAG,
                        "Creating prepared MTK NeuroPilot ZipDepth FP32 processor cache=${files.cacheFile.absolutePath} on ${deviceLogSuffix()} nativeLibDir=$nativeLibDir",
                    )
                    // The MTK processor is created from the compiled cache file and the runtime
                    // directory, not from the model file, with a fixed boostHint argument of 100.
                    return ZipDepthProcessor(
                        nativeCreateMtkZipDepth(
                            files.cacheFile.absolutePath,
                            nativeLibDir,
                            ZipDepthConfig.MODEL_WIDTH,
                            ZipDepthConfig.MODEL_HEIGHT,
                            100,
                        ).also { check(it != 0L) { "Failed to create MTK depth processor" } },
                    )
                }
                is DepthModelRepository.PreparedFiles.NcnnVulkan -> {
                    Log.i(
                        TAG,
                        "Creating prepared ncnn Vulkan ZipDepth processor param=${files.files.param.absolutePath} on ${deviceLogSuffix()}",
                    )
                    // Passes the param, weights and SPIR-V cache paths from the nested files
                    // object.
                    return ZipDepthProcessor(
                        nativeCreateNcnnZipDepth(
                            files.files.param.absolutePath,
                            files.files.weights.absolutePath,
                            files.files.spirvCache.absolutePath,
                            ZipDepthConfig.MODEL_WIDTH,
                            ZipDepthConfig.MODEL_HEIGHT,
                        ).also { check(it != 0L) { "Failed to create ncnn Vulkan depth processor" } },
                    )
                }
            }
        }

        /**
         * Shared by both Qualcomm attempts; the caller is responsible for checking that the
         * returned handle is not 0.
         */
        private fun openPreparedModel(
            runtimeDir: File,
            modelFile: File,
        ): Long = nativeCreate(
            modelFile.absolutePath,
            runtimeDir.absolutePath,
            ZipDepthConfig.MODEL_WIDTH,
            ZipDepthConfig.MODEL_HEIGHT,
        )

        /**
         * Delegates with no cancellation. Both prepareModel overloads are synchronized on the
         * companion, so two preparations started through them never overlap.
         */
        @Synchronized
        fun prepareModel(
            context: Context,
            progress: (DepthModelRepository.Progress) -> Unit,
        ): DepthModelRepository.ModelStatus = prepareModel(context, progress, cancellation = null)

        @Synchronized
        fun prepareModel(
            context: Context,
            progress: (DepthModelRepository.Progress) -> Unit,
            cancellation: DepthModelPreparationCancellation?,
        ): DepthModelRepository.ModelStatus {
            return DepthBackendProbe.prepare(context.applicationContext, progress, cancellation)
        }

        /**
         * Not synchronized, so it can run and read status while a prepareModel call is still in
         * progress.
         */
        fun modelStatus(context: Context): DepthModelRepository.ModelStatus {
            return DepthBackendProbe.status(context.applicationContext)
        }

        @SuppressLint("NewApi")
        private fun socModelForLog(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else "unknown"

        /**
         * Appended to every backend-creation log line, so each log records the device it ran on.
         */
        private fun deviceLogSuffix(): String = "manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} hardware=${Build.HARDWARE} board=${Build.BOARD} soc=${socModelForLog()}"

        /**
         * Each native constructor returns a handle, and the Kotlin callers treat 0 as failure.
         */
        @JvmStatic
        private external fun nativeCreate(
            htpModelPath: String,
            qnnRuntimeDir: String,
            modelWidth: Int,
            modelHeight: Int,
        ): Long

        @JvmStatic
        private external fun nativeCreateHiAiZipDepth(
            blobPath: String,
            onnxPath: String,
            cachePath: String,
            modelWidth: Int,
            modelHeight: Int,
        ): Long

        @JvmStatic
        private external fun nativeCreateQnnDirectZipDepth(
            modelLibraryPath: String,
            weightsPath: String,
            contextCachePath: String,
            graphName: String,
            qnnRuntimeDir: String,
            modelWidth: Int,
            modelHeight: Int,
        ): Long

        @JvmStatic
        private external fun nativeCreateInputSlot(handle: Long): Long

        /**
         * Called only from NativeInputSlot.close, after that slot's field has been zeroed.
         */
        @JvmStatic
        private external fun nativeReleaseInputSlot(slotHandle: Long)

        /**
         * Returns no result; createPrepared checks the cache file afterwards to decide whether
         * compilation succeeded.
         */
        @JvmStatic
        private external fun nativeCompileZipDepthMtk(
            onnxPath: String,
            cachePath: String,
            platform: String,
            nativeLibDir: String,
            modelWidth: Int,
            modelHeight: Int,
        )

        @JvmStatic
        private external fun nativeCreateMtkZipDepth(
            dlaPath: String,
            nativeLibDir: String,
            modelWidth: Int,
            modelHeight: Int,
            boostHint: Int,
        ): Long

        @JvmStatic
        private external fun nativeCreateNcnnZipDepth(
            paramPath: String,
            weightsPath: String,
            spirvCachePath: String,
            modelWidth: Int,
            modelHeight: Int,
        ): Long

        @JvmStatic
        private external fun nativeRelease(handle: Long)

        @JvmStatic
        private external fun nativeInferForDebug(handle: Long, inputNhwc: FloatArray): FloatArray

        @JvmStatic
        private external fun nativeInferInputSlotForDebug(handle: Long, slotHandle: Long): FloatArray

        @JvmStatic
        private external fun nativeBenchmark(
            handle: Long,
            warmupRuns: Int,
            measureRuns: Int,
        ): String

        @JvmStatic
        private external fun nativeProbeWhiteFrame(handle: Long): String

        @JvmStatic
        private external fun nativeBuildInputSlot(
            tensorBuilderHandle: Long,
            slotHandle: Long,
            buffer: HardwareBuffer,
        ): String

        @JvmStatic
        private external fun nativePrepareLayeredInputSlot(
            rendererHandle: Long,
            frameId: Long,
            slotHandle: Long,
            baseBuffer: HardwareBuffer,
            layerBuffer: HardwareBuffer?,
            layerLeft: Int,
            layerTop: Int,
            layerRight: Int,
            layerBottom: Int,
            retainSourceForRender: Boolean,
        ): String

        @JvmStatic
        private external fun nativeProcessInputSlot(
            handle: Long,
            rendererHandle: Long,
            frameId: Long,
            slotHandle: Long,
        ): String

        @JvmStatic
        private external fun nativeSubmitInputSlotDepthFrame(
            handle: Long,
            rendererHandle: Long,
            frameId: Long,
            slotHandle: Long,
        ): String
    }
}
