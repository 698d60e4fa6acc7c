/*
 * Watches for device screenshots while the activity is started, using the screen capture callback
 * on Android 14 and later and a MediaStore content observer on older releases. When a capture is
 * detected, it takes its own screenshot from the desktop renderer and asks whether to hand it to
 * the Weixin install inside the rootfs. A confirmed bitmap waits in pendingBitmap until the host
 * window has focus. It is then PNG-encoded on the single worker thread, copied into the desktop
 * clipboard, and pasted by a bundled Python script run through the guest command. The busy flag
 * spans this whole chain, from capture to the success or failure dialog, so only one recognition
 * runs at a time.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.database.ContentObserver
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * renderer and clipboard are suppliers that are read again at each use, so a renderer replaced
 * during a capture is caught by the identity check in the screenshot callback.
 */
internal class ScreenshotRecognition(
    private val activity: ComponentActivity,
    private val renderer: () -> DesktopRenderer?,
    private val clipboard: () -> DesktopClipboard?,
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs the folder scans, PNG encoding and script runs in order; close() interrupts
     * it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val chinese = activity.resources.configuration.locales[0].language == "zh"
    /**
     * Starting below zero lets the first capture pass the 2.5 s throttle. At elapsedRealtime 1000,
     * 1000 - (-3000) = 4000, which is at least 2500.
     */
    private var lastCapture = -3_000L
    private val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    } else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private var registered = false
    /**
     * Volatile because worker lambdas read it as well as the main thread.
     */
    @Volatile private var closed = false
    /**
     * Stays true from the start of a capture until a success message, a failure, a cancelled
     * prompt or a discarded screenshot.
     */
    private var busy = false
    /**
     * Holds the path plus modification time of the last reported file, so repeated onChange calls
     * for one file yield a single capture.
     */
    private var lastSaved: String? = null
    private var pendingBitmap: Bitmap? = null
    private var prompt: android.app.AlertDialog? = null
    /**
     * Volatile so close() on the main thread can destroy a child process started on the worker.
     */
    @Volatile private var process: Process? = null

    private val observer = object : ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            // Returns before any folder scan when a recognition is running, the observer is
            // stopped, or storage access is not granted.
            if (busy || closed || !registered || !SharedStorageAccess.isGranted(activity)) return
            worker.execute {
                try {
                    val roots = listOf(
                        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots"),
                        File(Environment.getExternalStorageDirectory(), "Screenshots"),
                    )
                    // Only files written in the last five seconds count as a fresh screenshot.
                    val since = System.currentTimeMillis() - 5_000
                    // Takes the newest recent file across all three roots. A directory that
                    // listFiles cannot read counts as empty.
                    val newest = roots.asSequence()
                        .flatMap { (it.listFiles() ?: emptyArray()).asSequence() }
                        .filter { it.isFile && it.lastModified() >= since }
                        .maxByOrNull(File::lastModified)
                    if (newest == null) return@execute
                    // Includes the modification time, so a later rewrite of the same path counts
                    // as a new screenshot.
                    val key = "${newest.path}:${newest.lastModified()}"
                    if (key != lastSaved) {
                        lastSaved = key
                        // Posted to the main thread because captured() opens dialogs.
                        main.post(::captured)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Screenshot notification unavailable: ${e.javaClass.simpleName}")
                }
            }
        }
    }
    /**
     * Built only on API 34 and later; start() and stop() use requireNotNull only on that same
     * branch.
     */
    private val callback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        Activity.ScreenCaptureCallback { captured() }
    } else null

    private val lifecycle = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> start()
            Lifecycle.Event.ON_STOP -> stop()
            else -> Unit
        }
    }

    init {
        activity.lifecycle.addObserver(lifecycle)
        // start() returns early once registered, so this call and an ON_START delivery do not
        // register twice.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) start()
    }

    private fun text(zh: String, en: String) = if (chinese) zh else en

    private fun start() {
        if (registered || closed) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requireNotNull(callback).let { activity.registerScreenCaptureCallback(activity.mainExecutor, it) }
        } else activity.contentResolver.registerContentObserver(media, true, observer)
        registered = true
    }

    private fun stop() {
        if (!registered) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.unregisterScreenCaptureCallback(requireNotNull(callback))
        } else activity.contentResolver.unregisterContentObserver(observer)
        registered = false
    }

    private fun captured() {
        val currentRenderer = renderer() ?: return
        // Skips the capture while a dialog is open, within 2.5 s of the previous capture, or when
        // the Weixin binary is absent from the rootfs.
        if (!registered || closed || busy || prompt != null
            || SystemClock.elapsedRealtime() - lastCapture < 2_500
            || !File(activity.filesDir, "rootfs/opt/wechat/wechat").isFile) return
        lastCapture = SystemClock.elapsedRealtime()
        // Set before the asynchronous screenshot, so notifications that arrive meanwhile stop at
        // the busy checks.
        busy = true
        currentRenderer.screenshot().whenComplete { bitmap, error ->
            main.post {
                // Discards the result if the helper was closed or stopped, the renderer was
                // swapped, or the screenshot failed, then recycles the bitmap and releases busy.
                if (closed || !registered || this.renderer() !== currentRenderer || error != null) {
                    bitmap?.recycle()
                    busy = false
                    return@post
                }
                var confirmed = false
                prompt = android.app.AlertDialog.Builder(activity)
                    .setTitle(text("用 Linux 微信识别二维码", "Recognize a QR code with Linux Weixin"))
                    .setMessage(text("点击识别会复制当前桌面截图，打开 Linux 微信并粘贴到文件传输助手。图片不会自动发送。", "Recognize copies this desktop screenshot and pastes it into File Transfer in Linux Weixin. The image is not sent automatically."))
                    .setNegativeButton(text("取消", "Cancel"), null)
                    .setPositiveButton(text("识别", "Recognize")) { _, _ ->
                        confirmed = true
                        // Ownership of the bitmap moves to pendingBitmap. Because confirmed is set
                        // first, the dismiss listener will not recycle it.
                        pendingBitmap = bitmap
                    }.create().also { dialog ->
                        dialog.setOnDismissListener {
                            prompt = null
                            // A cancelled prompt frees the bitmap. A confirmed one proceeds at
                            // once if the window has focus; otherwise it waits for a later
                            // onHostFocusChanged(true).
                            if (!confirmed) {
                                bitmap.recycle()
                                busy = false
                            } else onHostFocusChanged(activity.hasWindowFocus())
                        }
                        dialog.show()
                    }
            }
        }
    }

    /**
     * Clears pendingBitmap before recognizing, so repeated focus events start at most one run per
     * bitmap.
     */
    fun onHostFocusChanged(focused: Boolean) {
        if (!focused || closed) return
        pendingBitmap?.let { bitmap ->
            pendingBitmap = null
            recognize(bitmap)
        }
    }

    /**
     * The bitmap is recycled in the finally block once encoding ends, since the PNG file carries
     * the image from there on. The file is deleted on every later path.
     */
    private fun recognize(bitmap: Bitmap) {
        worker.execute {
            try {
                val file = File(activity.filesDir, "runtime/wechat-qr.png")
                try {
                    FileOutputStream(file).use { output ->
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw IllegalStateException("Cannot encode screenshot")
                    }
                } catch (e: Exception) {
                    // Removes a partially written file before reporting the error on the main
                    // thread.
                    file.delete()
                    main.post { fail(e) }
                    return@execute
                }
                main.post {
                    // Once closed, the file is dropped instead of being handed to the clipboard.
                    if (closed) {
                        file.delete()
                        return@post
                    }
                    try {
                        (clipboard() ?: throw IllegalStateException("Desktop clipboard is unavailable"))
                            .copyImage(file).whenComplete { _, error ->
                                file.delete()
                                // The script runs only if the copy succeeded and the helper is
                                // still open.
                                if (!closed) if (error == null) paste() else fail(error)
                            }
                    } catch (e: Exception) {
                        file.delete()
                        fail(e)
                    }
                }
            } finally {
                bitmap.recycle()
            }
        }
    }

    private fun paste() {
        worker.execute {
            try {
                val script = File(activity.filesDir, "runtime/wechat-qr.py")
                // The script is copied from assets on every run, overwriting the previous copy.
                activity.assets.open("host/wechat-qr.py").use { input -> script.outputStream().use(input::copyTo) }
                val profile = AppProfile.load(activity)
                val command = profile.guestCommand(
                    activity,
                    arrayOf(File(activity.filesDir, "rootfs/usr/bin/python3").path, script.path),
                )
                // Merging stderr into stdout lets the script's error text reach the dialog below.
                val builder = ProcessBuilder(command).redirectErrorStream(true)
                val child = builder.start()
                process = child
                try {
                    // A close() that raced the start returns here, and the finally block still
                    // destroys the child.
                    if (closed) return@execute
                    // Waits up to 25 s. On timeout it throws and shows the readiness message;
                    // output is read only after the process has exited.
                    if (child.waitFor(25, TimeUnit.SECONDS)) {
                        val output = child.inputStream.readBytes().toString(Charsets.UTF_8).trim()
                        // The exact output existing-draft with a nonzero exit turns into a
                        // localized explanation that fail() shows.
                        if (child.exitValue() != 0 && output == "existing-draft") {
                            throw IOException(text("文件传输助手已有草稿，已保留原内容。请先处理草稿，再手动粘贴截图。", "File Transfer already has a draft. It was preserved; finish it before pasting the screenshot."))
                        }
                        if (child.exitValue() != 0) throw IllegalStateException(output.ifEmpty { "Cannot paste screenshot into Weixin" })
                    } else throw IOException("Weixin did not become ready")
                } finally {
                    // Runs on success, timeout and early return alike, and clears the reference
                    // that close() uses.
                    child.destroy()
                    process = null
                }
                main.post {
                    // The only place a successful run releases busy.
                    busy = false
                    showMessage(
                        text("截图已粘贴", "Screenshot pasted"),
                        text("在文件传输助手中点击发送，然后打开图片，右键选择“识别二维码”。如需登录，请自行确认授权。", "Send the image in File Transfer, open it, then right-click and choose Extract QR code. Confirm any sign-in authorization yourself."),
                    )
                }
            } catch (e: Exception) {
                main.post { fail(e) }
            }
        }
    }

    /**
     * Releases busy and shows the error text, or the exception class name when there is no
     * message, followed by guidance.
     */
    private fun fail(error: Throwable) {
        busy = false
        showMessage(
            text("请在 Linux 微信中继续", "Continue in Linux Weixin"),
            (error.message ?: error.javaClass.simpleName) + text(
                "\n\n请在已登录的微信中打开文件传输助手。截图复制成功后，可手动粘贴并识别。",
                "\n\nOpen File Transfer in a signed-in Weixin. If the screenshot was copied, paste and recognize it there.",
            ),
        )
    }

    private fun showMessage(title: String, message: String) {
        if (closed) return
        val dialog = android.app.AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(text("知道了", "OK"), null)
            .create()
        // Clears prompt only if this dialog is still the current one.
        dialog.setOnDismissListener { if (prompt === dialog) prompt = null }
        dialog.show()
        // Recording the message as prompt makes captured() ignore new screenshots until it is
        // dismissed.
        prompt = dialog
    }

    override fun close() {
        // Set first, so worker callbacks and posted blocks see closed before anything is torn
        // down.
        closed = true
        stop()
        activity.lifecycle.removeObserver(lifecycle)
        // Dismissing an unconfirmed recognition prompt runs its listener, which recycles that
        // bitmap.
        prompt?.dismiss()
        pendingBitmap?.recycle()
        pendingBitmap = null
        // Kills a running paste script, which makes its waitFor return early.
        process?.destroy()
        worker.shutdownNow()
    }

    companion object {
        private const val TAG = "LargeDroidScreenshot"
    }
}
