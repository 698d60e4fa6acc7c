/*
 * Manages a selectable camera background and a five-second-countdown screen recording for a
 * DesktopRenderer, and saves the chosen source in shared preferences. Public calls change state
 * directly, while opening cameras, setting up recordings and tearing them down run as tasks on one
 * worker thread. Results from the worker are posted back through the main-looper Handler.
 * Generation counters let those posts, and callbacks from a replaced camera or recording, be
 * dropped. Permission replies arrive through the USB broadcast receiver or through
 * permissionResult. closeAsync ends the object for good: it unregisters the receiver and shuts the
 * worker down after cleanup.
 */
package io.nortevo.arlinux

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.nortevo.arglass.BeastCameraCatalog
import com.nortevo.arglass.XrealEyeCameraCatalog
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ClassicCapture(
    private val activity: Activity,
    private val renderer: DesktopRenderer,
    private val changed: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs tasks strictly in the order they are submitted, so an earlier camera is
     * always closed before the next one opens, and a stop task always runs after any start task
     * queued before it.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ClassicCapture")
    }
    private val preferences = activity.getSharedPreferences("classic-capture", Context.MODE_PRIVATE)
    /**
     * Volatile because the worker writes it while settings reads it from the caller's thread.
     */
    @Volatile private var camera: DesktopCamera? = null
    /**
     * Restores the saved source by enum name; a missing or unknown name falls back to OFF.
     */
    private var selected = DesktopCameraSource.entries.firstOrNull {
        it.name == preferences.getString("camera", DesktopCameraSource.OFF.name)
    } ?: DesktopCameraSource.OFF
    /**
     * The source waiting on a permission reply; it is run through select again once the permission
     * is granted.
     */
    private var pending: DesktopCameraSource? = null
    // Bumped on every open/close so callbacks from an older camera are ignored.
    private var generation = 0
    // Bumped on every recording start/stop so callbacks from an older recording are ignored.
    @Volatile private var recordingGeneration = 0
    private var closed = false
    /**
     * One of idle, countdown, starting, recording or stopping.
     */
    private var state = "idle"
    private var remaining = 0
    private var countdown: CountDownTimer? = null
    private var video: DesktopVideo? = null
    private val usbAction = "${activity.packageName}.CLASSIC_CAMERA_USB"
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (closed) return
            if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                // Only the removal of a device that matches the catalog of the current source
                // counts as a camera failure; other USB devices are ignored.
                if (device != null && (selected == DesktopCameraSource.BEAST && BeastCameraCatalog.identify(device) || selected == DesktopCameraSource.EYE && XrealEyeCameraCatalog.identifyOneFamilyMain(device))) {
                    cameraFailed(activity.getString(R.string.camera_unavailable))
                }
            } else if (intent.action == usbAction) {
                // The reply to the USB permission request that select sends with this custom
                // action.
                completeCameraPermission(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
    }

    init {
        val filter = IntentFilter(usbAction).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From API 33 the NOT_EXPORTED flag is passed, so other apps cannot deliver the permission
        // broadcast.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("DEPRECATION") activity.registerReceiver(receiver, filter)
        if (selected != DesktopCameraSource.OFF) {
            // If the camera permission was revoked since the last run, the source falls back to
            // OFF instead of prompting during construction.
            if (selected.needsCameraPermission && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                selected = DesktopCameraSource.OFF
                preferences.edit().putString("camera", selected.name).apply()
            } else {
                open(selected)
            }
        }
    }

    fun settings() = JSONObject()
        .put("cameraBackground", selected.name)
        .put("recordingState", state)
        .put("recordingCountdown", remaining)
        .put("cameraStream", camera?.diagnostics())

    fun select(source: DesktopCameraSource) {
        // Throws IllegalStateException with a localized message if the object is closed or a
        // countdown or recording is active.
        check(!closed && state == "idle") { activity.getString(R.string.camera_stop_before_change) }
        pending = null
        val manager = if (source == DesktopCameraSource.BEAST) activity.getSystemService(UsbManager::class.java) else null
        // For BEAST, picks the first attached USB device the catalog recognises; without one the
        // selection is refused.
        val target = manager?.deviceList?.values?.firstOrNull(BeastCameraCatalog::identify)
        if (source == DesktopCameraSource.BEAST && target == null) {
            notifyError(activity.getString(R.string.camera_unavailable))
            return
        }
        // Permissions are checked in sequence. For example, a BEAST source with neither permission
        // first asks for CAMERA, then the repeated select asks for USB access, and only the third
        // pass opens the camera.
        if (source.needsCameraPermission && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pending = source
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
            return
        }
        if (source == DesktopCameraSource.BEAST && !manager!!.hasPermission(target)) {
            pending = source
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // FLAG_MUTABLE on API 31+ lets the system add EXTRA_PERMISSION_GRANTED to the
                // broadcast intent.
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            manager.requestPermission(
                target,
                PendingIntent.getBroadcast(activity, 0, Intent(usbAction).setPackage(activity.packageName), flags),
            )
            return
        }
        // The source is saved and opened only after every permission check has passed.
        selected = source
        preferences.edit().putString("camera", source.name).apply()
        open(source)
        changed()
        Log.i(TAG, "Camera source ${source.name}")
    }

    fun permissionResult(code: Int, granted: Boolean) {
        if (closed) return
        if (code == CAMERA_PERMISSION) {
            completeCameraPermission(granted)
        } else if (code == STORAGE_PERMISSION && granted && state == "idle") {
            toggleRecording()
        }
    }

    private fun completeCameraPermission(granted: Boolean) {
        val source = pending
        // Cleared before branching, so a denial also drops the waiting source. A reply with no
        // waiting source does nothing after a grant.
        pending = null
        if (!granted) {
            notifyError(activity.getString(R.string.camera_permission_required))
            return
        }
        if (source == null) return
        // A recording may have started while the permission dialog was open.
        if (state != "idle") {
            notifyError(activity.getString(R.string.camera_stop_before_change))
            return
        }
        select(source)
    }

    private fun open(source: DesktopCameraSource) {
        // Captured so failure posts from this camera are ignored once a later open or close has
        // bumped the generation.
        val gen = ++generation
        worker.execute {
            try {
                camera?.close()
                camera = null
                // Each renderer call waits up to 3 seconds; a timeout or failure lands in the
                // catch and turns into cameraFailed.
                renderer.clearCamera().get(3, TimeUnit.SECONDS)
                if (source != DesktopCameraSource.OFF) {
                    val texture = renderer.createCamera().get(3, TimeUnit.SECONDS)
                    val opened = DesktopCamera(activity, texture, source) { reason ->
                        main.post { if (!closed && generation == gen) cameraFailed(reason) }
                    }
                    opened.start()
                    // Published only after start returns, so settings never reports a camera that
                    // failed to start.
                    camera = opened
                }
            } catch (error: Exception) {
                main.post {
                    if (!closed && generation == gen) {
                        cameraFailed(error.message ?: error::class.java.simpleName)
                    }
                }
            }
        }
    }

    private fun cameraFailed(reason: String) {
        notifyError(reason)
        // Recording stops first so the video does not go on capturing from a camera that failed.
        if (state != "idle") stopRecording()
        selected = DesktopCameraSource.OFF
        preferences.edit().putString("camera", selected.name).apply()
        // Opening OFF bumps the generation, which silences any further callbacks from the failed
        // camera.
        open(selected)
        changed()
    }

    fun toggleRecording() {
        if (closed) return
        if (state != "idle") {
            stopRecording()
            return
        }
        // Below API 29, writing to Download needs WRITE_EXTERNAL_STORAGE; the grant comes back
        // through permissionResult and restarts this method.
        if (Build.VERSION.SDK_INT < 29 && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION)
            return
        }
        state = "countdown"
        remaining = 5
        Log.i(TAG, "Recording countdown: 5 seconds")
        countdown = object : CountDownTimer(5000, 1000) {
            override fun onTick(millis: Long) {
                // Rounds up to whole seconds: 4998 ms gives (4998+999)/1000 = 5, and 3001 ms gives
                // 4.
                remaining = ((millis + 999) / 1000).toInt()
                changed()
            }
            override fun onFinish() {
                countdown = null
                // stopRecording cancels the timer and sets idle, so a late onFinish does nothing.
                if (closed || state != "countdown") return
                startRecording()
                changed()
            }
        }.start()
        changed()
    }

    private fun startRecording() {
        // Bumping invalidates callbacks from any earlier recording attempt.
        val gen = ++recordingGeneration
        remaining = 0
        state = "starting"
        worker.execute {
            try {
                val opened = DesktopVideo(activity, 1920, 1080) { reason ->
                    main.post {
                        if (!closed && gen == recordingGeneration) {
                            notifyError(reason)
                            stopRecording()
                        }
                    }
                }
                // The recording was stopped or the object closed while the encoder was being
                // built, so it is finished without saving.
                if (gen != recordingGeneration) {
                    opened.finish(false)
                    return@execute
                }
                video = opened
                // The state becomes recording only when the renderer confirms; the trailing lambda
                // handles later renderer failures.
                renderer.startRecording(opened.surface, 1920, 1080, {
                    main.post {
                        if (!closed && gen == recordingGeneration) {
                            state = "recording"
                            Log.i(TAG, "Recording started 1920x1080")
                            changed()
                        }
                    }
                }) { reason ->
                    main.post {
                        if (!closed && gen == recordingGeneration) {
                            notifyError(reason)
                            stopRecording()
                        }
                    }
                }
            } catch (error: Exception) {
                try {
                    // Any partial video is finished without saving; a failure here is attached to
                    // the original error as suppressed.
                    video?.finish(false)
                } catch (suppressed: Exception) {
                    error.addSuppressed(suppressed)
                }
                video = null
                main.post {
                    if (!closed && gen == recordingGeneration) {
                        state = "idle"
                        notifyError(error.message ?: error::class.java.simpleName)
                        changed()
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker. The field is cleared first, so a second call returns null. If the
     * renderer fails to stop within 5 seconds, the capture is finished without saving and the
     * error is rethrown. Otherwise the value from finish(true) is returned for the saved-file
     * toast.
     */
    private fun stopVideo(): String? {
        val capture = video ?: return null
        video = null
        try {
            renderer.stopRecording().get(5, TimeUnit.SECONDS)
        } catch (error: Throwable) {
            capture.finish(false)
            throw error
        }
        return capture.finish(true)?.also { Log.i(TAG, "Recording saved in Download: $it") }
    }

    private fun stopRecording() {
        countdown?.cancel()
        countdown = null
        remaining = 0
        // Bumping silences the start and failure callbacks of the current recording.
        ++recordingGeneration
        // A countdown has no video yet, so no worker task is needed.
        if (state == "countdown") {
            state = "idle"
            changed()
            return
        }
        if (state == "stopping" || state == "idle") return
        state = "stopping"
        changed()
        // If a start task is still queued, it runs first and sees the bumped generation and
        // discards its video. Otherwise video is already set and this task finishes it.
        worker.execute {
            try {
                val saved = stopVideo()
                main.post {
                    if (!closed) {
                        state = "idle"
                        saved?.let {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.recording_saved, it),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                        changed()
                    }
                }
            } catch (error: Exception) {
                main.post {
                    if (!closed) {
                        state = "idle"
                        notifyError(error.message ?: error::class.java.simpleName)
                        changed()
                    }
                }
            }
        }
    }

    fun closeAsync(): CompletableFuture<Void> {
        // Setting closed and bumping both generations turns every posted callback into a no-op.
        closed = true
        ++generation
        ++recordingGeneration
        countdown?.cancel()
        countdown = null
        activity.unregisterReceiver(receiver)
        val done = CompletableFuture<Void>()
        worker.execute {
            try {
                try {
                    // The nested finally releases the camera and texture even if stopping the
                    // video throws.
                    stopVideo()
                } finally {
                    camera?.close()
                    camera = null
                    renderer.clearCamera().get(3, TimeUnit.SECONDS)
                }
                done.complete(null)
            } catch (error: Exception) {
                Log.e(TAG, "Capture cleanup failed", error)
                // The future always completes normally; cleanup errors are only logged.
                done.complete(null)
            } finally {
                // The worker is shut down after this final task, so no open or recording call may
                // follow closeAsync.
                worker.shutdown()
            }
        }
        return done
    }

    private fun notifyError(reason: String) {
        Log.e(TAG, reason)
        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Request codes the activity must pass back through permissionResult.
         */
        const val CAMERA_PERMISSION = 6120
        const val STORAGE_PERMISSION = 6121
        private const val TAG = "ClassicCapture"
    }
}
