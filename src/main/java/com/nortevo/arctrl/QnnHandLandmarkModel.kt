/*
 * Wraps a native hand-tracking model behind a handle from nativeCreate. prepare fetches and checks
 * the model zip, unpacks it, makes sure the QNN runtime is present, then builds the instance.
 * runPalm and runLandmarks fill byte arrays that are reused on every call, and fitSkeleton hands
 * points to native fitting. Each call goes through requireHandle, so any use after close throws
 * IllegalStateException.
 */
package com.nortevo.arctrl

import android.content.Context
import android.graphics.Bitmap
import java.io.File

internal class QnnHandLandmarkModel private constructor(
    modelDir: File,
    runtimeDir: File,
) : AutoCloseable {
    private var handle =
        nativeCreate(modelDir.absolutePath, runtimeDir.absolutePath)
    /**
     * Palm output buffer of 2944 × 19 = 55,936 bytes, allocated once per instance.
     */
    private val palmBytes = ByteArray(ANCHORS * 19)
    private val landmarkBytes = ByteArray(128)

    fun runPalm(input: Bitmap): ByteArray {
        nativeRun(requireHandle(), true, input, palmBytes)
        // The same array is returned every time, and the next runPalm overwrites it, so callers
        // must copy anything they keep.
        return palmBytes
    }

    fun runLandmarks(input: Bitmap): ByteArray {
        nativeRun(requireHandle(), false, input, landmarkBytes)
        return landmarkBytes
    }

    fun fitSkeleton(
        slot: Int,
        restart: Boolean,
        rightScore: Float,
        points: FloatArray,
        timestamp: Long,
    ): FloatArray = nativeFit(requireHandle(), slot, restart, rightScore, points, timestamp)

    /**
     * Zeroing the handle makes close safe to repeat and makes later calls fail in requireHandle.
     */
    override fun close() {
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    private fun requireHandle(): Long = handle.takeIf { it != 0L } ?: error("Hand model is closed")

    private external fun nativeCreate(modelDir: String, runtimeDir: String): Long

    private external fun nativeRun(
        handle: Long,
        runPalm: Boolean,
        input: Bitmap,
        output: ByteArray,
    )

    private external fun nativeFit(
        handle: Long,
        slot: Int,
        restart: Boolean,
        rightScore: Float,
        points: FloatArray,
        timestamp: Long,
    ): FloatArray

    private external fun nativeDestroy(handle: Long)

    companion object {
        const val PALM_SIZE = 256
        const val LANDMARK_SIZE = 224
        const val ANCHORS = 2944
        private const val ASSET = "mediapipe_hand_gesture-onnx-w8a8"
        private const val MODEL_HASH =
            "443db12862ad467719be3882925f36a129c9615f23f93470b8bfa4386aa0d8c1"
        private const val MODEL_BYTES = 18_613_725L

        // Loads the native library when the companion is first initialized, before any external
        // method can run.
        init {
            System.loadLibrary("arctrl_depth")
        }

        // Synchronized on the companion, so concurrent prepare calls do not download or unpack
        // into the same files at once.
        @Synchronized
        fun prepare(
            context: Context,
            cancellation: DepthModelPreparationCancellation,
            progress: (DepthModelRepository.Progress) -> Unit,
        ): QnnHandLandmarkModel {
            val applicationContext = context.applicationContext
            // The model blob has no URL and reports progress from 0 to 35.
            val blob =
                ensureDepthBlobCached(
                    context = applicationContext,
                    hash = MODEL_HASH,
                    sizeBytes = MODEL_BYTES,
                    url = null,
                    output =
                        depthBlobFile(applicationContext, MODEL_HASH),
                    label = "MediaPipe Hand W8A8",
                    progress = progress,
                    progressStart = 0,
                    progressEnd = 35,
                    cancellation = cancellation,
                )
            val modelDir = File(applicationContext.filesDir, "hand_landmark_models")
            // Unpacks into hand_landmark_models with the model hash as marker; the native side
            // gets the ASSET subfolder.
            extractDepthZipFile(
                zipFile = blob,
                outputDir = modelDir,
                marker = MODEL_HASH,
                cancellation = cancellation,
            )
            // The runtime download reports progress from 35 to 90.
            val runtime =
                QnnRuntimeRepository.ensureDownloaded(
                    applicationContext,
                    progress,
                    progressStart = 35,
                    progressEnd = 90,
                    cancellation = cancellation,
                )
            // Last cancellation check; 95 is reported before the native constructor runs.
            cancellation.throwIfCancelled()
            progress(DepthModelRepository.Progress("初始化 QNN HTP", 95))
            return QnnHandLandmarkModel(File(modelDir, ASSET), runtime)
        }
    }
}
