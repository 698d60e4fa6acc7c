package io.nortevo.arlinux

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PersistableBundle
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Bridges the Android clipboard and a Wayland desktop over a native loop. Commands to that loop go
 * as single bytes down a pipe, and clipboard data moves through file descriptors on a small
 * transfer pool.
 */
internal class DesktopClipboard(private val activity: Activity, socket: File) : AutoCloseable {
    private val clipboard =
        activity.getSystemService(ClipboardManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val control = ParcelFileDescriptor.createPipe()
    private val commands =
        ParcelFileDescriptor.AutoCloseOutputStream(control[1])
    /**
     * Two workers and eight queued tasks at most. Extra transfers are rejected, and transfer()
     * closes their descriptor.
     */
    private val transfers =
        ThreadPoolExecutor(
            2,
            2,
            0,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue<Runnable>(8),
        )

    private val owner = UUID.randomUUID().toString()
    private val imageDirectory = File(activity.filesDir, "clipboard-images")
    private val listener =
        ClipboardManager.OnPrimaryClipChangedListener { refreshAndroidOffer() }

    init {
        clipboard.addPrimaryClipChangedListener(listener)
        // Waits up to 30 s, checking every 100 ms, for the socket file to appear. Whenever the
        // native loop ends, its end of the pipe is closed and the main thread marks the bridge not
        // ready and fails any pending image copy.
        Thread(
            {
                try {
                    val deadline = SystemClock.uptimeMillis() + 30_000
                    while (!closed && !socket.exists() && SystemClock.uptimeMillis() < deadline) {
                        Thread.sleep(100)
                    }
                    if (!closed) nativeRun(socket.path, control[0].fd)
                } finally {
                    control[0].close()
                    main.post {
                        if (!closed) Log.w(TAG, "Wayland clipboard connection closed")
                        ready = false
                        finishImage(IOException("Clipboard output closed"))
                    }
                }
            },
            "arlinux-clipboard",
        ).start()
    }

    // Timestamp of the last Android clip description that was offered to the desktop.
    private var observedClip: Long? = null
    private var enabled = false
    private var ready = false
    /**
     * Bumped on every focus change so that text read during an earlier focus period is dropped.
     */
    private var epoch = 0L
    private var generation = 0
    private var imageTransfer: CompletableFuture<Void>? = null
    @Volatile private var closed = false

    fun setFocused(focused: Boolean) {
        if (closed || enabled == focused) return
        enabled = focused
        epoch++
        if (!focused) {
            finishImage(IOException("Desktop clipboard lost focus"))
        }
        if (ready) {
            command(if (focused) ENABLE else DISABLE)
        }
        if (focused) refreshAndroidOffer()
    }

    private fun refreshAndroidOffer() {
        if (!enabled || !ready || closed) return
        val description =
            runCatching { clipboard.primaryClipDescription }
                .getOrElse {
                    Log.w(TAG, "Android clipboard description unavailable")
                    return
                }
        // A missing description counts as timestamp 0, so an empty clipboard is only reported
        // once.
        val clip = description?.timestamp ?: 0L
        if (observedClip == clip) return
        observedClip = clip
        val image = clipboardImage(description)
        // Any newer clip that is not one of our staged images fails a pending copyImage.
        if (image == null) {
            finishImage(IOException("Clipboard changed during image transfer"))
        }
        if (description != null) {
            // Keeps only the staged image the current clip names, and deletes every older one.
            imageDirectory.listFiles()?.forEach { if (it != image) it.delete() }
        }
        // Clips this instance wrote from desktop text are not echoed back as an offer.
        if (description?.extras?.getString(ORIGIN) == owner) return
        command(
            when {
                image != null -> PUBLISH_PNG
                shareable(description) -> PUBLISH_TEXT
                else -> WITHDRAW
            },
        )
    }

    private fun command(value: Int) {
        try {
            // OutputStream.write(Int) sends only the low byte, which is enough for the command
            // codes 0 to 4.
            commands.write(value)
        } catch (_: IOException) {
            ready = false
            Log.w(TAG, "Wayland clipboard command failed")
        }
    }

    private fun onReady() {
        main.post {
            if (closed) return@post
            ready = true
            // The native side may have missed earlier focus changes, so the current state is
            // resent once it is ready.
            command(if (enabled) ENABLE else DISABLE)
            refreshAndroidOffer()
        }
    }

    private fun onOffer(sequence: Int, fd: Int, image: Boolean) {
        // The descriptor is owned from here on and must be closed on every path, including when
        // the post fails.
        val descriptor = if (fd >= 0) ParcelFileDescriptor.adoptFd(fd) else null
        if (
            !main.post {
                generation = sequence
                // The desktop now offers an image, which is taken as our PNG arriving, so the
                // pending copy succeeds.
                if (image && ready && enabled && !closed) {
                    finishImage()
                }
                if (descriptor == null) return@post
                if (closed || !ready || !enabled) {
                    descriptor.close()
                    return@post
                }
                val expectedEpoch = epoch
                val expectedClip = observedClip
                transfer(descriptor) {
                    val text = readText(descriptor) ?: return@transfer
                    main.post {
                        // The text is applied only if nothing changed while it was read: focus,
                        // readiness, the desktop offer or the Android clip.
                        if (
                            closed ||
                            !enabled ||
                            !ready ||
                            epoch != expectedEpoch ||
                            generation != sequence ||
                            observedClip != expectedClip
                        ) {
                            return@post
                        }
                        try {
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("LargeDroid", text).apply {
                                    // Tags the clip with our owner id so refreshAndroidOffer does
                                    // not publish it back.
                                    description.extras = PersistableBundle().apply {
                                        putString(ORIGIN, owner)
                                    }
                                }
                            )
                        } catch (_: SecurityException) {
                            Log.w(TAG, "Android clipboard write denied")
                        }
                    }
                }
            }
        ) {
            descriptor?.close()
        }
    }

    private fun onPaste(fd: Int, image: Boolean) {
        val output = ParcelFileDescriptor.adoptFd(fd)
        if (
            !main.post {
                val clip =
                    if (enabled && ready && !closed) {
                        runCatching { clipboard.primaryClip }.getOrNull()
                    } else null
                // Only single-item clips are served.
                val copied = clip?.takeIf { it.itemCount == 1 }
                if (image) {
                    val source = clipboardImage(copied?.description)
                    val uri =
                        source?.let {
                            FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.fileprovider",
                                it,
                            )
                        }
                    // The clip's own URI must match the file its extra names, so a clip that only
                    // copies the extra gets nothing.
                    if (source == null || copied?.getItemAt(0)?.uri != uri) {
                        output.close()
                        return@post
                    }
                    transfer(output) {
                        FileInputStream(source).use { stream ->
                            val deadline = prepareTransfer(output)
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                val read = stream.read(buffer)
                                if (read < 0 || !writeBytes(output, buffer, read, deadline)) break
                            }
                        }
                    }
                    return@post
                }
                val bytes =
                    copied
                        ?.takeIf { shareable(it.description) }
                        ?.getItemAt(0)
                        ?.text
                        ?.toString()
                        ?.toByteArray()
                        ?.takeIf { it.size <= LIMIT }
                if (bytes == null) {
                    output.close()
                    return@post
                }
                transfer(output) { writeBytes(output, bytes, bytes.size, prepareTransfer(output)) }
            }
        ) {
            output.close()
        }
    }

    private fun transfer(file: ParcelFileDescriptor, block: () -> Unit) {
        try {
            transfers.execute {
                // The descriptor is closed once the block ends, which marks end of data for the
                // peer. Errors are only logged.
                file.use {
                    try {
                        block()
                    } catch (error: Exception) {
                        Log.d(TAG, "Clipboard transfer interrupted")
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            file.close()
        }
    }

    private fun readText(file: ParcelFileDescriptor): String? {
        val deadline = prepareTransfer(file)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        // End of input ends the read (POLLHUP counts as ready). A timeout or going over LIMIT
        // returns null.
        while (waitFor(file, OsConstants.POLLIN, deadline)) {
            val read =
                Os.read(file.fileDescriptor, buffer, 0, buffer.size)
            if (read <= 0) {
                // The default decoder reports malformed UTF-8 by throwing, so invalid text is
                // discarded in transfer().
                return Charsets.UTF_8
                    .newDecoder()
                    .decode(ByteBuffer.wrap(output.toByteArray()))
                    .toString()
            }
            if (output.size() + read > LIMIT) return null
            output.write(buffer, 0, read)
        }
        return null
    }

    // Returns false when the peer stops accepting data or the deadline passes.
    private fun writeBytes(file: ParcelFileDescriptor, bytes: ByteArray, size: Int, deadline: Long): Boolean {
        var offset = 0
        while (offset < size) {
            if (!waitFor(file, OsConstants.POLLOUT, deadline)) return false
            val written =
                Os.write(file.fileDescriptor, bytes, offset, size - offset)
            if (written <= 0) return false
            offset += written
        }
        return true
    }

    /**
     * Non-blocking mode keeps each read or write from running past the deadline. The 3 s deadline
     * covers the whole transfer.
     */
    private fun prepareTransfer(file: ParcelFileDescriptor): Long {
        val flags = Os.fcntlInt(file.fileDescriptor, OsConstants.F_GETFL, 0)
        Os.fcntlInt(
            file.fileDescriptor,
            OsConstants.F_SETFL,
            flags or OsConstants.O_NONBLOCK,
        )
        return SystemClock.uptimeMillis() + 3000
    }

    private fun waitFor(file: ParcelFileDescriptor, events: Int, deadline: Long): Boolean {
        val timeout = deadline - SystemClock.uptimeMillis()
        if (closed || timeout <= 0) return false
        val poll = StructPollfd()
        poll.fd = file.fileDescriptor
        poll.events = events.toShort()
        // The timeout is at most 3000 ms, so toInt() cannot overflow.
        return Os.poll(arrayOf(poll), timeout.toInt()) > 0 &&
            (poll.revents.toInt() and (events or OsConstants.POLLHUP)) != 0
    }

    private fun clipboardImage(description: ClipDescription?): File? {
        if (description?.hasMimeType("image/png") != true) return null
        val name =
            description.extras?.getString(IMAGE)?.takeIf { IMAGE_NAME.matches(it) }
                ?: return null
        return File(imageDirectory, name)
            .takeIf {
                it.isFile &&
                    it.length().let { size -> size in 8L..IMAGE_LIMIT }
            }
    }

    /**
     * Moves the file, so the caller's path no longer exists afterwards. The future completes when
     * the desktop offers the image. It fails after 5 s, on focus loss, on a clipboard change or on
     * close.
     */
    fun copyImage(file: File): CompletableFuture<Void> {
        check(enabled && ready && !closed) { "Desktop clipboard is unavailable" }
        check(imageTransfer == null) { "An image is already being copied" }
        check(file.length() in 8L..IMAGE_LIMIT) { "Invalid screenshot size" }
        check(imageDirectory.isDirectory || imageDirectory.mkdirs()) {
            "Cannot create clipboard image directory"
        }
        val staged = File(imageDirectory, "${UUID.randomUUID()}.png")
        // renameTo returns false rather than throwing, for example across filesystems.
        check(file.renameTo(staged)) { "Cannot stage screenshot" }
        try {
            val uri =
                FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    staged,
                )
            val clip =
                ClipData.newUri(activity.contentResolver, "LargeDroid", uri).apply {
                    description.extras = PersistableBundle().apply {
                        putString(IMAGE, staged.name)
                    }
                }
            clipboard.setPrimaryClip(clip)
        } catch (error: Exception) {
            staged.delete()
            throw error
        }
        val pending = CompletableFuture<Void>()
        imageTransfer = pending
        refreshAndroidOffer()
        main.postDelayed({
            // The identity check keeps a stale timer from failing a later copy.
            if (imageTransfer === pending) {
                finishImage(IOException("Image clipboard timed out"))
            }
        }, 5_000)
        return pending
    }

    private fun finishImage(error: Throwable? = null) {
        val pending = imageTransfer ?: return
        imageTransfer = null
        if (error == null) {
            pending.complete(null)
        } else {
            pending.completeExceptionally(error)
        }
    }

    override fun close() {
        // Set first so that the wait loop, waitFor and posted callbacks stop early.
        closed = true
        finishImage(IOException("Desktop clipboard closed"))
        clipboard.removePrimaryClipChangedListener(listener)
        // Closing the write end of the pipe gives the native loop end of input on its control
        // descriptor.
        commands.close()
        // Queued transfers still run. No new ones are accepted.
        transfers.shutdown()
    }

    private external fun nativeRun(socketPath: String, controlFd: Int)

    private companion object {
        const val TAG = "ArlinuxClipboard"
        const val ORIGIN = "io.nortevo.arlinux.clipboard.origin"
        const val IMAGE = "io.nortevo.arlinux.clipboard.png"
        const val LIMIT = 256 * 1024
        const val IMAGE_LIMIT = 32L * 1024 * 1024
        val IMAGE_NAME = Regex("[0-9a-f-]{36}\\.png")
        const val ENABLE = 1
        const val DISABLE = 0
        const val PUBLISH_TEXT = 2
        const val WITHDRAW = 3
        const val PUBLISH_PNG = 4

        fun shareable(description: ClipDescription?): Boolean {
            // Sensitive clips, such as passwords, are never shared with the desktop.
            if (description?.hasMimeType("text/plain") != true) return false
            return description.extras?.getBoolean(
                ClipDescription.EXTRA_IS_SENSITIVE,
            ) != true
        }
    }
}
