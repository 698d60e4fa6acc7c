/*
 * Picks a depth-estimation backend for the device by trying each candidate in turn, building a
 * processor for it and running a white-frame test, then keeping the first one that passes. The
 * chosen candidate, its measured time and the tested processor live in this singleton's state, and
 * every public method synchronizes on it. prepare must succeed before acquireProcessor, which
 * hands the retained processor over once and otherwise builds a new one from local files.
 */
package com.nortevo.arctrl

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal object DepthBackendProbe {
    private const val TAG = "ArctrlDepthProbe"
    /**
     * A Vulkan candidate that passes the test is still rejected above this time, so 45.3 ms fails
     * while 39.9 ms passes; other backends have no limit.
     */
    private const val MAX_VULKAN_INFERENCE_MS = 40.0

    private var selectedCandidate: DepthModelRepository.ProbeCandidate? = null
    /**
     * Stays NaN until a candidate passes, which formatMs prints as "unknown".
     */
    private var selectedInferenceMs = Double.NaN
    /**
     * Owned here until acquireProcessor takes it, and cleared on handover so the same instance is
     * never returned twice.
     */
    private var retainedProcessor: ZipDepthProcessor? = null

    @Synchronized
    @Throws(IOException::class)
    fun status(context: Context): DepthModelRepository.ModelStatus {
        // Before any probe this reports the device's preferred candidate, with the flag below
        // false.
        val candidate = selectedCandidate ?: DepthModelRepository.preferredCandidateForCurrentDevice()
        return DepthModelRepository.status(
            context.applicationContext,
            candidate,
            selectedCandidate != null,
        )
    }

    @Synchronized
    @Throws(IOException::class)
    fun prepare(
        context: Context,
        progress: (DepthModelRepository.Progress) -> Unit,
        cancellation: DepthModelPreparationCancellation?,
    ): DepthModelRepository.ModelStatus {
        val appContext = context.applicationContext
        cancellation?.throwIfCancelled()
        // Once a candidate is selected, later calls return at once with 100% progress and never
        // probe again for the life of this object.
        selectedCandidate?.let { candidate ->
            progress(DepthModelRepository.Progress(
                "已选择 ${candidate.label}（${formatMs(selectedInferenceMs)} ms）",
                100,
            ))
            return DepthModelRepository.status(appContext, candidate, true)
        }

        val failures = mutableListOf<String>()
        // Candidates run in list order, and the first to pass ends the loop, so later ones are
        // never tried.
        val candidates = DepthModelRepository.probeCandidatesForCurrentDevice()
        for ((index, candidate) in candidates.withIndex()) {
            cancellation?.throwIfCancelled()
            progress(DepthModelRepository.Progress(
                "探测 ${candidate.label}",
                0,
            ))
            // Declared outside the try so the catch blocks can close the processor and clean up
            // the prepared files.
            var processor: ZipDepthProcessor? = null
            var prepared: DepthModelRepository.PreparedFiles? = null
            try {
                prepared = DepthModelRepository.prepareCandidateFiles(
                    appContext,
                    candidate,
                    progress,
                    cancellation,
                )
                cancellation?.throwIfCancelled()
                progress(DepthModelRepository.Progress(
                    "使用纯白画面测试 ${candidate.label}",
                    null,
                ))
                processor = ZipDepthProcessor.createPrepared(
                    appContext,
                    prepared,
                    progress,
                    cancellation,
                    true,
                )
                cancellation?.throwIfCancelled()
                val result = JSONObject(processor.probeWhiteFrame())
                cancellation?.throwIfCancelled()
                // check throws IllegalStateException, which the catch below records as this
                // candidate's failure, using the result's error text or a fallback.
                check(result.optString("status") == "ok") {
                    result.optString("error", "${candidate.label} 白帧测试失败")
                }
                val inferenceMs = result.getDouble("inferenceMs")
                // Rejects NaN, infinities and negative times.
                check(inferenceMs.isFinite() && inferenceMs >= 0.0) {
                    "${candidate.label} 返回无效推理时间：$inferenceMs"
                }
                if (
                    candidate.backend == DepthModelRepository.Backend.NCNN_VULKAN &&
                    inferenceMs > MAX_VULKAN_INFERENCE_MS
                ) {
                    error(
                        "GPU 单帧 ${formatMs(inferenceMs)} ms，超过 ${MAX_VULKAN_INFERENCE_MS.toInt()} ms 上限"
                    )
                }

                // Keep the probed processor alive so acquireProcessor can hand it over.
                retainedProcessor?.close()
                retainedProcessor = processor
                // Clearing the local stops the catch blocks from closing a processor that is now
                // retained.
                processor = null
                selectedCandidate = candidate
                selectedInferenceMs = inferenceMs
                Log.i(
                    TAG,
                    "Selected depth backend=${candidate.label} whiteFrameMs=${formatMs(inferenceMs)} " +
                        "outputRange=${result.getDouble("minimum")}..${result.getDouble("maximum")}",
                )
                progress(DepthModelRepository.Progress(
                    "${candidate.label} 测试通过（${formatMs(inferenceMs)} ms）",
                    100,
                ))
                return DepthModelRepository.status(appContext, candidate, true)
            } catch (cancelled: CancellationException) {
                processor?.close()
                throw cancelled
            } catch (error: Throwable) {
                processor?.close()
                // Only a failed Mtk attempt has its cache file deleted.
                if (prepared is DepthModelRepository.PreparedFiles.Mtk) {
                    prepared.cacheFile.delete()
                }
                val reason = error.message ?: error.javaClass.simpleName
                failures += "${candidate.label}: $reason"
                Log.w(TAG, "Depth backend probe failed candidate=${candidate.label}", error)
                // The hand-off message appears only when another candidate follows.
                candidates.getOrNull(index + 1)?.let { next ->
                    progress(DepthModelRepository.Progress(
                        "${candidate.label} 不可用，尝试 ${next.label}",
                        null,
                    ))
                }
            }
        }

        // Reached when every candidate failed or the list was empty; the message joins each
        // candidate's reason.
        throw IllegalStateException(
            "硬件不支持 2D 转 3D：${failures.joinToString("；")}"
        )
    }

    @Synchronized
    @Throws(IOException::class)
    fun acquireProcessor(context: Context): ZipDepthProcessor {
        // Throws IllegalStateException until prepare has selected a candidate.
        val candidate = selectedCandidate
            ?: error("2D 转 3D 后端尚未完成硬件探测")
        retainedProcessor?.let {
            retainedProcessor = null
            Log.i(TAG, "Handing retained ${candidate.label} context to projection")
            return it
        }
        val prepared = DepthModelRepository.localPreparedFiles(context.applicationContext, candidate)
        // Builds from files already on disk, with no progress or cancellation passed.
        return ZipDepthProcessor.createPrepared(context.applicationContext, prepared)
    }

    /**
     * 12.345 becomes "12.35"; String.format uses the default locale, so the separator may be a
     * comma.
     */
    private fun formatMs(value: Double): String =
        if (value.isFinite()) String.format("%.2f", value) else "unknown"
}
