/*
 * Picks which depth-inference backends to try on this device from Build identity strings, reports
 * how ready each backend is, and stages the model, weights, runtime and cache files each one needs
 * under the app's files directory. probeCandidatesForCurrentDevice orders the candidates. status
 * combines file checks, runtime repository queries and a caller-supplied probe result into a
 * ModelStatus. prepareCandidateFiles downloads the runtime first and the model files second, then
 * preparedFiles builds the PreparedFiles variant the backend consumes. File paths embed version
 * constants, blob hashes and runtime cache keys, so a change to any of them produces a new name;
 * cleanLegacyArtifactsOnce, started from status, deletes siblings that no longer match the current
 * names.
 */
package com.nortevo.arctrl

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object DepthModelRepository {
    /**
     * Flipped by the first status call so stale-artifact cleanup runs at most once per process;
     * compareAndSet stops concurrent callers from both running it.
     */
    private val legacyArtifactsCleaned = AtomicBoolean(false)

    private const val TAG = "ArctrlDepthModel"

    /**
     * Directory segment of the ONNX source path; changing it moves the model into a new folder,
     * and cleanup then deletes the old folder under depth_models.
     */
    private const val MODEL_VERSION = "zipdepth_672x384_fp32_aa1_v1"
    private const val FP32_MODEL_FILE = "zipdepth_base_672x384_fp32.onnx"
    /**
     * The hash also names the bundled asset read by htpProjectionGraph, so that asset has to be
     * built for this exact ONNX blob.
     */
    private val FP32_MODEL_BLOB = DepthRuntimeBlob(
        "07cb763a6f36a308c99a98c617530df480f129ccb09a860fc783411290074684",
        24_591_867L,
        "ZipDepth 672x384 FP32 ONNX model"
    )
    /**
     * Passed through as PreparedFiles.QnnDirect.graphName; both device specs use it and differ
     * only in cacheName.
     */
    private const val QNN_DIRECT_GRAPH_NAME = "neckv68_fixqdq_full_50_qnn"
    /**
     * ensureQnnDirectModel copies this asset path out of the APK into qnnDirectModelFile under the
     * file name below.
     */
    private const val QNN_DIRECT_GRAPH_ASSET = "qnn_direct/libzipdepth_qnn_direct_shared.so"
    private const val QNN_DIRECT_GRAPH_FILE = "libzipdepth_qnn_direct_shared.so"
    /**
     * The model version names the only directory kept in qnn_direct_zipdepth, and the context
     * version is part of every context cache file name; changing either makes the old copies
     * stale.
     */
    private const val QNN_DIRECT_MODEL_VERSION = "zipdepth_qnn_direct_shared_graph_v1"
    private const val QNN_DIRECT_CONTEXT_VERSION = "zipdepth_qnn_direct_context_v2"
    /**
     * The first 16 hash characters also go into the context cache file name, so new weights select
     * a new cache file.
     */
    private val QNN_DIRECT_WEIGHTS_BLOB = DepthRuntimeBlob(
        "0d2b3c938ab1812236fcb014eb202b388c953daf404642d65f7bd0e2b91bc755",
        6_225_920L,
        "ZipDepth 672x384 QNN direct shared quantized weights"
    )
    /**
     * The hash names the downloaded recipe file, and its first 16 characters also go into the
     * device-specific compiled cache name.
     */
    private val HIAI_MODEL_BLOB = DepthRuntimeBlob(
        "7ca3070910706b2c6ec52521976eb06f2c4ac19325669ba3120deb121c528854",
        46_621L,
        "ZipDepth 672x384 Huawei HiAI graph recipe"
    )
    /**
     * Combined with the recipe hash and the vendor HiAI version to form the compiled cache file
     * name.
     */
    private const val HIAI_CACHE_VERSION = "zipdepth_672x384_fp32_aa1_hiai_graph_v2"
    /**
     * Part of the .dla cache name; cleanup keeps only the current names in mtk_jit_cache, so
     * changing this discards the existing caches.
     */
    private const val MTK_DLA_VERSION = "fp32_raw_explicit_conv_padding_v1"

    /**
     * One subclass per Backend, each holding the concrete files its runtime opens; backend is
     * fixed by the subclass, so a when over this sealed type is exhaustive, as filesCompiled
     * shows.
     */
    sealed class PreparedFiles(
        val backend: Backend
    ) {
        /**
         * contextCacheFile may not exist yet; filesCompiled checks only the library and the
         * weights.
         */
        class QnnDirect(
            val modelLibraryFile: File,
            val weightsFile: File,
            val contextCacheFile: File,
            val graphName: String
        ) : PreparedFiles(Backend.QNN_DIRECT)

        class Qualcomm(
            val sourceModelFile: File
        ) : PreparedFiles(Backend.QUALCOMM)

        /**
         * blobFile is the downloaded graph recipe, and cacheFile is the device-specific compiled
         * path from hiaiCacheFile, which filesCompiled does not require.
         */
        class HiAi(
            val blobFile: File,
            val sourceModelFile: File,
            val cacheFile: File
        ) : PreparedFiles(Backend.HIAI)

        /**
         * Carries the param and weights pair from NcnnZipDepthRepository rather than separate
         * paths.
         */
        internal class NcnnVulkan(
            val files: NcnnZipDepthRepository.Files
        ) : PreparedFiles(Backend.NCNN_VULKAN)

        /**
         * modelFile is the shared ONNX source and cacheFile the per-platform .dla path;
         * filesCompiled requires only the .dla to be present.
         */
        class Mtk(
            val modelFile: File,
            val platform: String,
            val cacheFile: File
        ) : PreparedFiles(Backend.MTK)
    }

    /**
     * label is the user-facing name; declaration order is not the probe order, which
     * probeCandidatesForCurrentDevice decides.
     */
    enum class Backend(val label: String) {
        QNN_DIRECT("高通 QNN C API"),
        QUALCOMM("高通 HTP FP16"),
        HIAI("华为 HiAI NPU"),
        NCNN_VULKAN("GPU Vulkan FP16"),
        MTK("联发科 NeuroPilot")
    }

    /**
     * mtkPlatform is set only for MTK candidates, and every MTK path here reads it through
     * checkNotNull, so an MTK candidate built without it throws IllegalStateException.
     */
    data class ProbeCandidate(
        val backend: Backend,
        val mtkPlatform: String? = null
    ) {
        /**
         * For MTK the label separates the mt6993 platform from every other platform value; all
         * other backends reuse the enum label.
         */
        val label: String
            get() = when (backend) {
                Backend.MTK -> if (mtkPlatform == "mt6993") {
                    "联发科 NeuroPilot 9500"
                } else {
                    "联发科 NeuroPilot 非 9500 兼容模式"
                }
                else -> backend.label
            }
    }

    /**
     * runtimeDownloaded and runtimeReady default to true, so a caller that leaves them out gets a
     * status where the runtime counts as present.
     */
    data class ModelStatus(
        val backend: Backend,
        val downloaded: Boolean,
        val compiled: Boolean,
        val runtimeDownloaded: Boolean = true,
        val runtimeReady: Boolean = true,
        val ready: Boolean,
        val description: String
    ) {
        /**
         * Conditions are checked in priority order: ready wins, then a missing runtime download,
         * then an unready runtime, then compile state. For example, compiled=true with
         * runtimeReady=false shows the runtime message, not the pending-probe one.
         */
        fun displayText(): String {
            return when {
                ready -> "ZipDepth：已完成"
                !runtimeDownloaded -> "ZipDepth：运行环境未下载"
                !runtimeReady -> "ZipDepth：运行环境未准备"
                compiled -> "ZipDepth：待硬件探测"
                else -> "ZipDepth：未编译"
            }
        }
    }

    /**
     * percent is optional; during preparation here, runtime downloads get 0–70 and model steps
     * 70–80.
     */
    data class Progress(val message: String, val percent: Int? = null)

    /**
     * Returns candidates in preference order, with NCNN_VULKAN always last as the fallback. The
     * MTK check runs before the Kirin check, so an identity matching both gets the MTK list. The
     * default branch always starts with QUALCOMM and adds QNN_DIRECT only when a direct-graph spec
     * matches the device.
     */
    fun probeCandidatesForCurrentDevice(): List<ProbeCandidate> {
        return when {
            isLikelyMtkDevice() -> listOf(
                ProbeCandidate(Backend.MTK, neuronPlatform()),
                ProbeCandidate(Backend.NCNN_VULKAN)
            )
            isLikelyKirinDevice() -> listOf(
                ProbeCandidate(Backend.HIAI),
                ProbeCandidate(Backend.NCNN_VULKAN)
            )
            else -> buildList {
                add(ProbeCandidate(Backend.QUALCOMM))
                if (qnnDirectModelSpecForCurrentDevice() != null) add(ProbeCandidate(Backend.QNN_DIRECT))
                add(ProbeCandidate(Backend.NCNN_VULKAN))
            }
        }
    }

    /**
     * first() cannot fail, because each of the three branches above returns at least two
     * candidates.
     */
    fun preferredCandidateForCurrentDevice(): ProbeCandidate = probeCandidatesForCurrentDevice().first()

    /**
     * probePassed must come from the caller's hardware probe; without it, ready stays false even
     * when every file and runtime is present.
     */
    fun status(
        context: Context,
        candidate: ProbeCandidate = preferredCandidateForCurrentDevice(),
        probePassed: Boolean = false
    ): ModelStatus {
        val appContext = context.applicationContext
        val backend = candidate.backend
        val source = sourceModelFile(appContext)
        val artifact = compiledFile(appContext, candidate)
        // Runs before the checks below. It keeps the current source directory and the blobs of
        // this device's candidates, so the files checked next survive it.
        cleanLegacyArtifactsOnce(appContext, source)
        // For QNN_DIRECT and NCNN_VULKAN the backend-specific artifact counts as the download; the
        // other backends need the shared ONNX source.
        val required = when (backend) {
            Backend.QNN_DIRECT -> artifact
            Backend.NCNN_VULKAN -> artifact
            else -> source
        }
        // True for every backend except QNN_DIRECT, where the weights file must exist and be
        // non-empty.
        val qnnWeightsPresent = backend != Backend.QNN_DIRECT ||
            qnnDirectWeightsFile(appContext).isReadableNonEmptyFile()
        val runtimeInstalled = when (backend) {
            Backend.QUALCOMM, Backend.QNN_DIRECT -> QnnRuntimeRepository.runtimeDir(appContext) != null
            Backend.HIAI -> HiAiRuntime.isReady(appContext)
            Backend.NCNN_VULKAN -> NcnnZipDepthRepository.files(appContext) != null
            Backend.MTK -> MtkRuntimeRepository.runtimeDir(appContext, checkNotNull(candidate.mtkPlatform)) != null
        }
        // Counts as downloaded when the runtime is installed or its blob is cached or bundled;
        // QNN_DIRECT also needs its weights blob cached or bundled.
        val runtimeDownloaded = runtimeInstalled || when (backend) {
            Backend.QNN_DIRECT -> QnnRuntimeRepository.runtimeBlobCachedOrBundled(appContext) &&
                isDepthBlobCachedOrBundled(appContext, QNN_DIRECT_WEIGHTS_BLOB.hash, QNN_DIRECT_WEIGHTS_BLOB.sizeBytes)
            Backend.QUALCOMM -> QnnRuntimeRepository.runtimeBlobCachedOrBundled(appContext)
            Backend.HIAI -> HiAiRuntime.blobCachedOrBundled(appContext)
            Backend.NCNN_VULKAN -> NcnnZipDepthRepository.blobCachedOrBundled(appContext)
            Backend.MTK -> MtkRuntimeRepository.runtimeBlobCachedOrBundled(appContext, checkNotNull(candidate.mtkPlatform))
        }
        // For QUALCOMM the ONNX source itself counts as compiled. HIAI checks the downloaded
        // recipe from compiledFile, not the device cache, and MTK checks the .dla.
        val compiled = when (backend) {
            Backend.QUALCOMM -> source.isReadableNonEmptyFile()
            Backend.QNN_DIRECT -> artifact.isReadableNonEmptyFile() && qnnWeightsPresent
            Backend.HIAI, Backend.MTK -> artifact.isReadableNonEmptyFile()
            Backend.NCNN_VULKAN -> NcnnZipDepthRepository.files(appContext) != null
        }
        // Every condition must hold; a backend with all files but no installed runtime, or no
        // passed probe, is not ready.
        val ready = probePassed && required.isReadableNonEmptyFile() && qnnWeightsPresent && compiled && runtimeInstalled
        val description = when (backend) {
            Backend.QNN_DIRECT -> qnnDirectModelSpecForCurrentDevice()?.description ?: "ZipDepth Base QNN C API HTP 672x384"
            Backend.QUALCOMM -> "ZipDepth Base HTP FP16 672x384"
            Backend.HIAI -> "ZipDepth Base HiAI NPU FP16 672x384"
            Backend.NCNN_VULKAN -> "ZipDepth Base Vulkan FP16 672x384"
            Backend.MTK -> "ZipDepth Base FP32/FP16 672x384"
        }
        // downloaded reflects only the required file, independent of runtime state.
        return ModelStatus(
            backend = backend,
            downloaded = required.isReadableNonEmptyFile(),
            compiled = compiled,
            runtimeDownloaded = runtimeDownloaded,
            runtimeReady = runtimeInstalled,
            ready = ready,
            description = description
        )
    }

    /**
     * Performs no downloads and throws IllegalStateException when filesCompiled rejects the
     * result; for QNN_DIRECT, building the files still installs the library from assets if it is
     * missing.
     */
    fun localPreparedFiles(context: Context, candidate: ProbeCandidate): PreparedFiles {
        val appContext = context.applicationContext
        return preparedFiles(appContext, candidate).also {
            check(filesCompiled(it)) { "ZipDepth accelerator cache 未编译" }
        }
    }

    /**
     * Works in two phases, each preceded by a cancellation check: runtime download reported in
     * 0–70, then backend model files in 70–80. It ends by reporting 80 and returns the same
     * structure as preparedFiles.
     */
    fun prepareCandidateFiles(
        context: Context,
        candidate: ProbeCandidate,
        progress: (Progress) -> Unit,
        cancellation: DepthModelPreparationCancellation? = null
    ): PreparedFiles {
        val appContext = context.applicationContext
        cancellation?.throwIfCancelled()
        progress(Progress("检查运行环境", 0))
        when (candidate.backend) {
            // QNN_DIRECT and QUALCOMM share the same QNN runtime download.
            Backend.QNN_DIRECT, Backend.QUALCOMM -> {
                QnnRuntimeRepository.ensureDownloaded(appContext, progress, 0, 70, cancellation)
            }
            // HiAiRuntime.prepare receives no explicit range; the recipe download that follows is
            // reported in 60–70.
            Backend.HIAI -> {
                HiAiRuntime.prepare(appContext, progress, cancellation)
                ensureHiAiModel(
                    context = appContext,
                    onProgress = progress,
                    progressStart = 60,
                    progressEnd = 70,
                    cancellation = cancellation
                )
            }
            Backend.NCNN_VULKAN -> NcnnZipDepthRepository.ensureDownloaded(appContext, progress, 0, 70, cancellation)
            Backend.MTK -> MtkRuntimeRepository.ensureDownloaded(
                appContext,
                checkNotNull(candidate.mtkPlatform),
                progress,
                0,
                70,
                cancellation
            )
        }
        cancellation?.throwIfCancelled()
        when (candidate.backend) {
            Backend.QNN_DIRECT -> {
                // checkNotNull fails before any weights download when the device has no
                // direct-graph spec.
                val spec = checkNotNull(qnnDirectModelSpecForCurrentDevice())
                // Weights take 70–75, and installing the graph library is reported at 76.
                ensureQnnDirectWeights(appContext, progress, 70, 75, cancellation)
                progress(Progress("准备 ZipDepth QNN 图", 76))
                ensureQnnDirectModel(appContext, spec)
            }
            // These three backends all load the same FP32 ONNX source, downloaded in 70–80.
            Backend.HIAI, Backend.MTK, Backend.QUALCOMM -> {
                ensureSourceModel(appContext, progress, cancellation)
            }
            // NCNN's model files come with its runtime download in the first phase, so nothing is
            // left to fetch.
            Backend.NCNN_VULKAN -> Unit
        }
        progress(Progress("模型已就绪，准备初始化", 80))
        return preparedFiles(appContext, candidate)
    }

    /**
     * Mostly just computes paths. Two exceptions: QNN_DIRECT may copy the library asset, and
     * NCNN_VULKAN throws IllegalStateException when its files are absent. The other file paths are
     * not checked for existence.
     */
    private fun preparedFiles(context: Context, candidate: ProbeCandidate): PreparedFiles {
        return when (candidate.backend) {
            Backend.QNN_DIRECT -> {
                val spec = checkNotNull(qnnDirectModelSpecForCurrentDevice())
                PreparedFiles.QnnDirect(
                    modelLibraryFile = ensureQnnDirectModel(context, spec),
                    weightsFile = qnnDirectWeightsFile(context),
                    contextCacheFile = qnnDirectContextCacheFile(context, spec),
                    graphName = spec.graphName
                )
            }
            Backend.QUALCOMM -> PreparedFiles.Qualcomm(sourceModelFile(context))
            Backend.HIAI -> PreparedFiles.HiAi(
                blobFile = hiAiModelFile(context),
                sourceModelFile = sourceModelFile(context),
                cacheFile = hiaiCacheFile(context)
            )
            Backend.NCNN_VULKAN -> PreparedFiles.NcnnVulkan(
                NcnnZipDepthRepository.files(context) ?: error("ncnn GPU 模型未下载")
            )
            Backend.MTK -> {
                val platform = checkNotNull(candidate.mtkPlatform)
                PreparedFiles.Mtk(
                    modelFile = sourceModelFile(context),
                    platform = platform,
                    cacheFile = mtkDlaFile(context, platform)
                )
            }
        }
    }

    /**
     * HiAi needs both the recipe and the ONNX source but not its device cache; Mtk needs the .dla
     * cache but not the ONNX source.
     */
    private fun filesCompiled(files: PreparedFiles): Boolean {
        return when (files) {
            is PreparedFiles.Qualcomm -> files.sourceModelFile.isReadableNonEmptyFile()
            is PreparedFiles.HiAi -> files.blobFile.isReadableNonEmptyFile() && files.sourceModelFile.isReadableNonEmptyFile()
            is PreparedFiles.NcnnVulkan -> files.files.param.isReadableNonEmptyFile() &&
                files.files.weights.isReadableNonEmptyFile()
            is PreparedFiles.Mtk -> files.cacheFile.isReadableNonEmptyFile()
            is PreparedFiles.QnnDirect -> files.modelLibraryFile.isReadableNonEmptyFile() &&
                files.weightsFile.isReadableNonEmptyFile()
        }
    }

    /**
     * Names the single file status treats as a backend's artifact. For NCNN_VULKAN, when the
     * repository reports no files, a fixed path is returned so isReadableNonEmptyFile can still
     * test it and report false.
     */
    private fun compiledFile(context: Context, candidate: ProbeCandidate): File {
        return when (candidate.backend) {
            Backend.QUALCOMM -> sourceModelFile(context)
            Backend.HIAI -> hiAiModelFile(context)
            Backend.NCNN_VULKAN -> NcnnZipDepthRepository.files(context)?.weights
                ?: File(context.filesDir, "ncnn_zipdepth/zipdepth_672x384_fp16.ncnn.bin")
            Backend.MTK -> mtkDlaFile(context, checkNotNull(candidate.mtkPlatform))
            Backend.QNN_DIRECT -> qnnDirectModelFile(context, checkNotNull(qnnDirectModelSpecForCurrentDevice()))
        }
    }

    /**
     * Fetches into sourceModelFile, checked against the blob's hash and size, and reports progress
     * in 70–80.
     */
    private fun ensureSourceModel(
        context: Context,
        onProgress: (Progress) -> Unit,
        cancellation: DepthModelPreparationCancellation?
    ): File = ensureDepthBlobCached(
        context,
        FP32_MODEL_BLOB.hash,
        FP32_MODEL_BLOB.sizeBytes,
        FP32_MODEL_BLOB.url,
        sourceModelFile(context),
        "ZipDepth ONNX",
        onProgress,
        70,
        80,
        cancellation
    )

    // Installs the bundled HTP projection graph next to the source model, reusing an identical existing copy.
    internal fun htpProjectionGraph(context: Context, source: File): File {
        // The asset is looked up by the ONNX blob hash, and the whole asset is read into memory so
        // it can be compared byte for byte.
        val bytes = context.assets.open("zipdepth_htp/${FP32_MODEL_BLOB.hash}.onnx")
            .use { it.readBytes() }
        val target = File(source.parentFile, "htp_projection.onnx")
        // File.length returns 0 for a missing target, so with a non-empty asset a missing file
        // skips the byte comparison and gets installed.
        if (target.length() == bytes.size.toLong() && target.readBytes().contentEquals(bytes)) {
            return target
        }
        // The temp file sits in the same directory, so the rename stays within one filesystem and
        // readers never see a half-written graph.
        val temporary = File.createTempFile("htp_projection-", ".tmp", source.parentFile)
        try {
            temporary.writeBytes(bytes)
            check(temporary.renameTo(target)) { "Could not install HTP projection graph" }
        } finally {
            // After a successful rename the temp path no longer exists and delete does nothing; on
            // failure it removes the partial copy.
            temporary.delete()
        }
        return target
    }

    private fun ensureQnnDirectModel(context: Context, spec: QnnDirectModelSpec): File {
        val target = qnnDirectModelFile(context, spec)
        // An existing file is reused as is, only re-applying the permission bits.
        if (target.isReadableNonEmptyFile()) {
            // ownerOnly=false grants read and execute to all users, not just the app's owner.
            target.setReadable(true, false)
            target.setExecutable(true, false)
            return target
        }
        target.parentFile?.mkdirs()
        // A fixed temp name means a leftover from an interrupted copy is simply overwritten on the
        // next attempt.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        var assetInstalled = false
        // Failures in the copy or rename are caught here; whether to throw is decided below, based
        // on whether the target exists.
        runCatching {
            context.assets.open(spec.assetName).use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            check(tmp.renameTo(target)) { "无法保存 QNN 模型库：${target.absolutePath}" }
            target.setReadable(true, false)
            target.setExecutable(true, false)
            assetInstalled = true
        }
        if (!assetInstalled) {
            tmp.delete()
        }
        // Throws IllegalStateException naming both the expected path and the asset only when the
        // copy failed and no usable file is at the target.
        if (!assetInstalled && !target.isReadableNonEmptyFile()) {
            error("QNN 模型库未准备：请先放到 ${target.absolutePath}，或内置 asset ${spec.assetName}")
        }
        return target
    }

    /**
     * Downloads or reuses the weights blob at its hash-based path, reporting within the caller's
     * progress range.
     */
    private fun ensureQnnDirectWeights(
        context: Context,
        onProgress: (Progress) -> Unit,
        progressStart: Int,
        progressEnd: Int,
        cancellation: DepthModelPreparationCancellation? = null
    ): File {
        val target = qnnDirectWeightsFile(context)
        return ensureDepthBlobCached(
            context.applicationContext,
            QNN_DIRECT_WEIGHTS_BLOB.hash,
            QNN_DIRECT_WEIGHTS_BLOB.sizeBytes,
            QNN_DIRECT_WEIGHTS_BLOB.url,
            target,
            "QNN 权重",
            onProgress,
            progressStart,
            progressEnd,
            cancellation
        )
    }

    /**
     * Downloads or reuses the HiAI recipe blob at its hash-based path, reporting within the
     * caller's progress range.
     */
    private fun ensureHiAiModel(
        context: Context,
        onProgress: (Progress) -> Unit,
        progressStart: Int,
        progressEnd: Int,
        cancellation: DepthModelPreparationCancellation? = null
    ): File {
        val target = hiAiModelFile(context)
        return ensureDepthBlobCached(
            context.applicationContext,
            HIAI_MODEL_BLOB.hash,
            HIAI_MODEL_BLOB.sizeBytes,
            HIAI_MODEL_BLOB.url,
            target,
            "华为 HiAI 图描述",
            onProgress,
            progressStart,
            progressEnd,
            cancellation
        )
    }

    /**
     * The path depends only on MODEL_VERSION and the file name, so every backend that needs the
     * ONNX source shares one copy.
     */
    private fun sourceModelFile(context: Context): File = File(
        context.filesDir,
        "depth_models/$MODEL_VERSION/$FP32_MODEL_FILE"
    )

    private fun qnnDirectModelFile(context: Context, spec: QnnDirectModelSpec): File = File(
        context.filesDir,
        "qnn_direct_zipdepth/$QNN_DIRECT_MODEL_VERSION/${spec.fileName}"
    )

    /**
     * Cleanup keeps this blob only while the device has a QNN_DIRECT candidate.
     */
    private fun qnnDirectWeightsFile(context: Context): File = depthBlobFile(
        context.applicationContext,
        QNN_DIRECT_WEIGHTS_BLOB.hash
    )

    private fun hiAiModelFile(context: Context): File = depthBlobFile(
        context.applicationContext,
        HIAI_MODEL_BLOB.hash
    )

    /**
     * The name joins the spec's cacheName, the context version, the QNN runtime cache key and 16
     * weight-hash characters, so a new runtime or new weights selects a fresh cache file. Calling
     * it creates the directory.
     */
    private fun qnnDirectContextCacheFile(context: Context, spec: QnnDirectModelSpec): File {
        val dir = File(context.applicationContext.filesDir, "qnn_context_cache").apply { mkdirs() }
        val keyHash = "${QnnRuntimeRepository.cacheKey()}_${QNN_DIRECT_WEIGHTS_BLOB.hash.take(16)}"
        return File(
            dir,
            "${spec.cacheName}_${QNN_DIRECT_CONTEXT_VERSION}_$keyHash.bin"
        )
    }

    /**
     * Keyed by platform and the MTK runtime's cache key, so each platform and runtime build gets
     * its own .dla file. Calling it creates the directory.
     */
    private fun mtkDlaFile(context: Context, platform: String): File {
        val dir = File(context.filesDir, "mtk_jit_cache").apply { mkdirs() }
        return File(
            dir,
            "zipdepth_672x384_${platform}_${MTK_DLA_VERSION}_${MtkRuntimeRepository.cacheKey(platform)}.dla"
        )
    }

    /**
     * Returns mt6993 when any listed substring appears in the lowercase identity; every other MTK
     * device, whatever its chip, is treated as mt6991.
     */
    private fun neuronPlatform(): String {
        val identity = deviceIdentity()
        return if (
            "mt6993" in identity ||
            "dimensity 9500" in identity ||
            "v2509a" in identity ||
            "x300" in identity
        ) {
            "mt6993"
        } else {
            "mt6991"
        }
    }

    /**
     * The two matching specs share the asset, file and graph name and differ only in cacheName, so
     * they use one library but separate context caches. A null result keeps QNN_DIRECT out of the
     * probe candidates.
     */
    private fun qnnDirectModelSpecForCurrentDevice(): QnnDirectModelSpec? {
        val identity = deviceIdentity()
        if ("neckband" in identity || "v1231" in identity) {
            return QnnDirectModelSpec(
                assetName = QNN_DIRECT_GRAPH_ASSET,
                fileName = QNN_DIRECT_GRAPH_FILE,
                graphName = QNN_DIRECT_GRAPH_NAME,
                cacheName = "neckv68_fixqdq_full_50",
                description = "ZipDepth Base QNN C API HTP shared graph 672x384"
            )
        }
        if ("beam" in identity || "x4000" in identity) {
            return QnnDirectModelSpec(
                assetName = QNN_DIRECT_GRAPH_ASSET,
                fileName = QNN_DIRECT_GRAPH_FILE,
                graphName = QNN_DIRECT_GRAPH_NAME,
                cacheName = "beamv73_fixqdq_full_50_rerun",
                description = "ZipDepth Base QNN C API HTP shared graph 672x384"
            )
        }
        return null
    }

    private data class QnnDirectModelSpec(
        val assetName: String,
        val fileName: String,
        val graphName: String,
        val cacheName: String,
        val description: String
    )

    /**
     * The regex catches chip ids such as mt6991 in hardware or board fields, while the substrings
     * catch brand and SoC names.
     */
    private fun isLikelyMtkDevice(): Boolean {
        val identity = deviceIdentity()
        return "mediatek" in identity ||
            "dimensity" in identity ||
            Regex("""mt[0-9]{4}""").containsMatchIn(identity)
    }

    private fun isLikelyKirinDevice(): Boolean {
        val identity = deviceIdentity()
        return "kirin" in identity || "hisilicon" in identity
    }

    /**
     * Reads the vendor HiAI version by reflection on the hidden android.os.SystemProperties class;
     * any reflection failure or empty value becomes "unknown", so the cache name is always
     * defined.
     */
    private fun hiaiCacheFile(context: Context): File {
        val version = runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            systemProperties.getMethod("get", String::class.java, String::class.java)
                .invoke(null, "ro.vendor.hiaiversion", "") as String
        }.getOrNull().orEmpty().ifEmpty { "unknown" }
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "100.500 beta" turns into "100.500_beta" and stays usable in a file name.
        val versionTag = version.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val dir = File(context.filesDir, "hiai_cache").apply { mkdirs() }
        return File(
            dir,
            "${HIAI_CACHE_VERSION}_${HIAI_MODEL_BLOB.hash.take(16)}_$versionTag.om"
        )
    }

    /**
     * Lowercasing with Locale.ROOT makes substring tests case-insensitive and independent of the
     * device locale; the SoC fields are only read on API 31 and newer.
     */
    private fun deviceIdentity(): String {
        val parts = mutableListOf(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.HARDWARE,
            Build.BOARD,
            Build.DEVICE,
            Build.PRODUCT
        )
        if (Build.VERSION.SDK_INT >= 31) {
            parts += Build.SOC_MANUFACTURER
            parts += Build.SOC_MODEL
        }
        return parts.joinToString(" ").lowercase(Locale.ROOT)
    }

    private fun cleanLegacyArtifactsOnce(context: Context, currentModel: File) {
        // The flag is set before any work, so a cleanup that fails midway is not retried in this
        // process.
        if (!legacyArtifactsCleaned.compareAndSet(false, true)) return
        val filesDir = context.filesDir
        val candidates = probeCandidatesForCurrentDevice()
        // Each candidate contributes its runtime blob hash; the weights hash and the HiAI runtime
        // hash are added only when the matching backend is a candidate.
        val currentBlobHashes = buildSet {
            for (candidate in candidates) {
                add(when (candidate.backend) {
                    Backend.QUALCOMM -> QnnRuntimeRepository.runtimeBlobHash()
                    Backend.QNN_DIRECT -> QnnRuntimeRepository.runtimeBlobHash()
                    Backend.HIAI -> HIAI_MODEL_BLOB.hash
                    Backend.NCNN_VULKAN -> NcnnZipDepthRepository.blobHash()
                    Backend.MTK -> MtkRuntimeRepository.runtimeBlobHash(checkNotNull(candidate.mtkPlatform))
                })
            }
            if (candidates.any { it.backend == Backend.QNN_DIRECT }) {
                add(QNN_DIRECT_WEIGHTS_BLOB.hash)
            }
            if (candidates.any { it.backend == Backend.HIAI }) {
                add(HiAiRuntime.blobHash())
            }
        }
        // Only the current QNN_DIRECT context cache name is kept; on devices without that
        // candidate, every entry in qnn_context_cache is deleted.
        val currentAccelerators = buildSet {
            for (candidate in candidates) {
                if (candidate.backend == Backend.QNN_DIRECT) {
                    val spec = qnnDirectModelSpecForCurrentDevice()
                    if (spec != null) {
                        add(qnnDirectContextCacheFile(context, spec).name)
                    }
                }
            }
        }

        // Keeps only the directory named after MODEL_VERSION, the parent of the current source
        // model.
        File(filesDir, "depth_models").deleteChildrenExcept(setOfNotNull(currentModel.parentFile?.name))
        // Blob files are matched by name as the hash plus ".blob", so any other entry in
        // model_blobs is removed.
        File(filesDir, "model_blobs").deleteChildrenExcept(currentBlobHashes.map { "$it.blob" }.toSet())
        File(filesDir, "qnn_context_cache").deleteChildrenExcept(currentAccelerators)
        File(filesDir, "qnn_direct_zipdepth")
            .deleteChildrenExcept(
                if (candidates.any { it.backend == Backend.QNN_DIRECT }) {
                    setOf(QNN_DIRECT_MODEL_VERSION)
                } else {
                    emptySet()
                }
            )
        // Keeps only the .dla names for this device's MTK candidates, so caches built for an older
        // version or runtime key are removed.
        File(filesDir, "mtk_jit_cache").deleteChildrenExcept(
            candidates.filter { it.backend == Backend.MTK }
                .map { compiledFile(context, it).name }
                .toSet()
        )
        // Top-level entries with the mtk_graph_ prefix are always removed, whatever the
        // candidates.
        filesDir.listFiles()
            ?.filter { it.name.startsWith("mtk_graph_") }
            ?.forEach(::deleteObsoleteArtifact)

        // firstOrNull is enough because probeCandidatesForCurrentDevice yields at most one MTK
        // candidate.
        val activeMtk = candidates.firstOrNull { it.backend == Backend.MTK }
        if (activeMtk == null) {
            deleteObsoleteArtifact(File(filesDir, "mtk_runtime"))
            deleteObsoleteArtifact(File(filesDir, "mtk_runtime_v8_mtk"))
        } else {
            // On an MTK device the QNN runtime directory is removed, along with whichever MTK
            // runtime directory is not the current platform's.
            deleteObsoleteArtifact(File(filesDir, "qnn_runtime"))

            val current = MtkRuntimeRepository.runtimeDirName(checkNotNull(activeMtk.mtkPlatform))
            listOf("mtk_runtime", "mtk_runtime_v8_mtk")
                .filterNot { it == current }
                .forEach { deleteObsoleteArtifact(File(filesDir, it)) }
        }
    }

    /**
     * listFiles returns null for a missing directory, so absent directories are skipped without
     * error.
     */
    private fun File.deleteChildrenExcept(retainedNames: Set<String>) {
        listFiles()?.filterNot { it.name in retainedNames }?.forEach(::deleteObsoleteArtifact)
    }

    /**
     * Deletion failures are logged, not thrown, so a file that cannot be removed does not abort
     * status.
     */
    private fun deleteObsoleteArtifact(file: File) {
        if (!file.exists()) return
        runCatching { check(file.deleteRecursively()) { "deleteRecursively returned false" } }
            .onSuccess { Log.i(TAG, "Removed obsolete depth artifact ${file.absolutePath}") }
            .onFailure { Log.w(TAG, "Unable to remove obsolete depth artifact ${file.absolutePath}", it) }
    }

    /**
     * Directories and zero-length files both count as absent, so an interrupted empty file is not
     * mistaken for a finished artifact.
     */
    private fun File.isReadableNonEmptyFile(): Boolean = isFile && length() > 0L

}
