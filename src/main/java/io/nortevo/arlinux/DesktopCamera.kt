/*
 * Feeds one camera stream into the surface of a DesktopCameraTexture, either from a phone camera
 * through Camera2 or from the glasses stream through ArGlassCameraSurfaceWriters. The phone path
 * runs on a private handler thread and follows the callback chain openCamera, onOpened,
 * createCaptureSession, onConfigured, setRepeatingRequest. The session, device and opening fields
 * are read and written only on that thread. Failures reach the failed callback through report or
 * the glasses status listener, and only while not closed. close runs once: it stops the glasses
 * writer, posts session and device teardown to the camera thread, and waits up to two seconds for
 * that thread to quit.
 */
package io.nortevo.arlinux

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import com.nortevo.arglass.ArGlassCameraSource
import com.nortevo.arglass.ArGlassCameraSurfaceStatus
import com.nortevo.arglass.ArGlassCameraSurfaceWriters
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.hypot
import org.json.JSONObject

class DesktopCamera(
    private val context: Context,
    val target: DesktopCameraTexture,
    val source: DesktopCameraSource,
    private val failed: (String) -> Unit
) : Closeable {
    /**
     * Owns every phone camera callback and the posted teardown, which keeps the device and session
     * fields on a single thread.
     */
    private val thread = HandlerThread("DesktopCamera").apply { start() }
    private val handler = Handler(thread.looper)
    private val closed = AtomicBoolean()
    private var glasses: Closeable? = null
    private var session: CameraCaptureSession? = null
    private var device: CameraDevice? = null
    /**
     * Stays true while openCamera has an outcome still pending, so close knows a later callback
     * will arrive to close the device and quit the thread.
     */
    private var opening = false
    @Volatile private var streamStatus: ArGlassCameraSurfaceStatus? = null
    @Volatile private var statusAt = 0L

    /**
     * Stays null until the glasses writer has reported a status, so it is always null for phone
     * sources; statusAgeMs is the time since the last report.
     */
    fun diagnostics(): JSONObject? = streamStatus?.let {
        JSONObject().put("phase", it.phase).put("read", it.framesRead).put("rendered", it.framesRendered)
            .put("bytes", it.bytesRead).put("statusAgeMs", SystemClock.elapsedRealtime() - statusAt)
            .put("detail", it.detail)
    }

    fun start() {
        // Any exception thrown while selecting or opening the camera, including the error() for no
        // matching lens, is passed to report instead of escaping the handler thread.
        if (source.phone) handler.post { try { openPhone() } catch (error: Exception) { report(error) } }
        else {
            glasses = ArGlassCameraSurfaceWriters.start(
                context, target.surface,
                if (source == DesktopCameraSource.EYE) ArGlassCameraSource.XREAL_ONE_EYE else ArGlassCameraSource.BEAST
            ) { status ->
                streamStatus = status
                statusAt = SystemClock.elapsedRealtime()
                // The target is resized only when the writer reports positive dimensions that
                // differ from the current size.
                if (status.surfaceWidth > 0 && status.surfaceHeight > 0 &&
                    (target.size.width != status.surfaceWidth || target.size.height != status.surfaceHeight)
                ) target.size = Size(status.surfaceWidth, status.surfaceHeight)
                // Only the three listed failure phases count as fatal, and they are ignored once
                // closed.
                if (status.phase in setOf("打开摄像头失败", "没有可用摄像头", "摄像头输出失败") && !closed.get())
                    failed(status.detail ?: status.phase)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openPhone() {
        val manager = context.getSystemService(CameraManager::class.java)
        val lens = if (source == DesktopCameraSource.FRONT) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val candidates = manager.cameraIdList.map { it to manager.getCameraCharacteristics(it) }
            .filter { it.second.get(CameraCharacteristics.LENS_FACING) == lens }
        Log.i("ClassicCapture", "Available phone cameras facing=$lens ids=${candidates.map { it.first }}")
        // BACK takes the candidate with the widest field of view, and FRONT takes the first camera
        // in id order.
        val selected = (if (source == DesktopCameraSource.BACK) candidates.maxByOrNull { it.second.physicalScore() } else candidates.firstOrNull())
            ?: error(context.getString(R.string.camera_unavailable))
        val (cameraId, characteristics) = selected
        // This is the lower bound of the zoom range capped at 1, so a range of 0.6 to 10 gives 0.6
        // and shows the ultra-wide view.
        val zoom = if (source == DesktopCameraSource.BACK) characteristics.widestZoom() else 1f
        Log.i("ClassicCapture", "Phone camera source=$source id=$cameraId zoom=$zoom")
        val continuousFocus = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            ?.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) == true
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        target.mirrored = source == DesktopCameraSource.FRONT
        // The operator precedence makes this sensor plus 90 for the front camera and sensor plus
        // 270 for the back camera, modulo 360; a back sensor at 90 gives 0.
        target.rotation = (sensorOrientation + if (target.mirrored) 90 else -90 + 360) % 360
        val map = checkNotNull(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
        // The buffer size is set before the session exists, so the camera produces frames at the
        // chosen size.
        target.configure(chooseSize(map.getOutputSizes(SurfaceTexture::class.java)))
        opening = true
        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    opening = false
                    // If the camera opens after close, it is closed at once, and onClosed then
                    // quits the thread.
                    if (closed.get()) { camera.close(); return }
                    device = camera
                    try {
                        val surfaces = listOf(target.surface)
                        camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(newSession: CameraCaptureSession) {
                                if (closed.get()) { newSession.close(); return }
                                session = newSession
                                try {
                                    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                                        .apply {
                                            addTarget(target.surface)
                                            if (continuousFocus) set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                                            // The zoom ratio is applied only from API 30 on, for
                                            // BACK, and when the device reports a zoom range.
                                            if (Build.VERSION.SDK_INT >= 30 && source == DesktopCameraSource.BACK &&
                                                characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null)
                                                set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom)
                                        }.build()
                                    newSession.setRepeatingRequest(request, null, handler)
                                } catch (error: Exception) { report(error) }
                            }
                            override fun onConfigureFailed(newSession: CameraCaptureSession) {
                                newSession.close(); report(IllegalStateException("Camera configuration failed"))
                            }
                        }, handler)
                    } catch (error: Exception) { report(error) }
                }
                // Closing the device here leads to onClosed, which clears the field and quits the
                // thread if closing.
                override fun onDisconnected(camera: CameraDevice) { opening = false; camera.close(); report(IllegalStateException("Camera disconnected")) }
                override fun onError(camera: CameraDevice, error: Int) { opening = false; camera.close(); report(IllegalStateException("Camera error $error")) }
                override fun onClosed(camera: CameraDevice) {
                    // The identity check leaves a different device in place.
                    if (device === camera) device = null
                    if (closed.get()) thread.quitSafely()
                }
            }, handler)
        } catch (error: Exception) { opening = false; throw error }
    }

    // Sensor diagonal over focal length: a larger value means a wider field of view.
    private fun CameraCharacteristics.physicalScore(): Float {
        val size = get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return 0f
        val focal = get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.filter { it > 0f }?.minOrNull() ?: return 0f
        return hypot(size.width.toDouble(), size.height.toDouble()).toFloat() / (focal * widestZoom())
    }

    /**
     * Below API 30, or with no usable range, the result is 1; a lower bound above 1 is capped at
     * 1.
     */
    private fun CameraCharacteristics.widestZoom(): Float =
        if (Build.VERSION.SDK_INT >= 30)
            get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.lower?.takeIf { it > 0f }?.coerceAtMost(1f) ?: 1f
        else 1f

    // Largest size within 1920x1080, otherwise the smallest size offered.
    private fun chooseSize(sizes: Array<Size>): Size =
        sizes.filter { it.width <= 1920 && it.height <= 1080 }.maxByOrNull { it.width.toLong() * it.height }
            ?: sizes.minBy { it.width.toLong() * it.height }

    private fun report(error: Exception) {
        if (!closed.get()) failed(error.message ?: error::class.java.simpleName)
    }

    override fun close() {
        // compareAndSet makes repeat or concurrent calls return at once.
        if (!closed.compareAndSet(false, true)) return
        try { glasses?.close() } finally {
            glasses = null
            // If a device exists, closing it quits the thread later in onClosed; if an open is
            // pending, its callback does this; otherwise the thread quits here.
            handler.post {
                session?.close(); session = null
                val current = device
                if (current != null) current.close() else if (!opening) thread.quitSafely()
            }
            // Joining from the camera thread itself would wait on itself, so that case is skipped.
            if (Thread.currentThread() !== thread) thread.join(2_000)
        }
    }
}
