/*
 * Forwards input-method edit requests to a Linux-side input service. Text the compositor keyboard
 * can type is typed through it; other text goes as newline-delimited JSON over a filesystem Unix
 * socket in the runtime directory. A file observer and prepare start a background reader thread
 * that connects, checks the peer uid and tracks the focus id the service reports. Edits read that
 * focus and connection, then queue their work on a single writer thread so edits keep their order.
 * Composing text is held locally and only sent when it is committed or an editor action ends it.
 */
package io.nortevo.arlinux

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.FileObserver
import android.util.Log
import android.view.KeyEvent
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.json.JSONObject

class HostedImeTransport(
    runtime: File,
    private val keyboard: CompositorImeInput,
    private val androidTarget: AndroidTarget,
) : HostedImeController.InputSink {
    /**
     * Pairs a socket with the focus id last reported on it; focus is volatile because the reader
     * thread writes it while edit and the writer thread read it.
     */
    private class Connection(val socket: LocalSocket) {
        @Volatile
        var focus: String? = null
    }

    interface AndroidTarget {
        fun usesNativeSystemKeyboard(): Boolean = false
        fun prepare() = Unit
        /**
         * A non-null result settles the edit as that value; null lets this transport handle it.
         */
        fun edit(operation: String, text: String?, code: Int, flags: Int): Boolean?
    }

    private val endpoint = File(runtime, SOCKET)
    /**
     * One worker with a bounded queue of 256 keeps edits in submission order; when the queue is
     * full execute throws, which edit catches and reports as false.
     */
    private val writer = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(256))

    @Volatile
    private var connection: Connection? = null

    @Volatile
    private var closed = false
    /**
     * Guarded by the object lock in connect and in the reader's finally block; it stays true while
     * a reader thread exists, so only one connection attempt runs at a time.
     */
    private var connecting = false

    /**
     * Pending composing text; cleared when the service reports a new focus, after a queued non-key
     * edit, and on reset.
     */
    @Volatile
    private var composition = ""

    // Reconnect when the socket file appears in the runtime directory.
    private val observer = object : FileObserver(runtime, CREATE or MOVED_TO) {
        override fun onEvent(event: Int, path: String?) {
            if (path == SOCKET) connect()
        }
    }

    init {
        observer.startWatching()
        connect()
    }

    override fun prepare() {
        connect()
        androidTarget.prepare()
    }

    override fun usesNativeSystemKeyboard(): Boolean = androidTarget.usesNativeSystemKeyboard()

    @Synchronized
    private fun connect() {
        // Skips when closed, when a reader thread is already running, when connected, or when the
        // socket file is absent; the file observer calls again once the file appears.
        if (closed || connecting || connection != null || !endpoint.exists()) return
        connecting = true
        Thread({
            val current = Connection(LocalSocket())
            try {
                current.socket.connect(LocalSocketAddress(endpoint.path, LocalSocketAddress.Namespace.FILESYSTEM))
                // Refuses a peer running under another uid, so edits only reach a process of this
                // app's own user.
                if (current.socket.peerCredentials.uid != android.os.Process.myUid()) throw IOException("Unexpected input service owner")
                synchronized(this) { if (!closed) connection = current }
                val output = ByteArrayOutputStream()
                val input = BufferedInputStream(current.socket.inputStream)
                while (!closed) {
                    val byte = input.read()
                    if (byte == -1) break
                    // Replies are newline-delimited JSON objects; for example {"focus":"a"}
                    // followed by a newline sets the focus to a and clears the composition.
                    if (byte == '\n'.code) {
                        val reply = JSONObject(output.toString("UTF-8"))
                        output.reset()
                        if (reply.has("focus")) {
                            composition = ""
                            current.focus = if (reply.isNull("focus")) null else reply.getString("focus")
                        } else if (!reply.optBoolean("accepted", true)) {
                            Log.d(TAG, "Edit rejected: ${reply.optString("reason")}")
                        }
                    } else {
                        // Caps one reply line at MAX_BYTES (65536) bytes; a longer line ends the
                        // connection.
                        if (output.size() >= MAX_BYTES) throw IOException("Oversized input reply")
                        output.write(byte)
                    }
                }
            } catch (error: Exception) {
                if (!closed) Log.w(TAG, "Input connection ended", error)
            } finally {
                // Clearing focus makes queued writer tasks aimed at this connection drop out, and
                // freeing the slot lets a later connect start a new reader.
                current.focus = null
                try {
                    current.socket.close()
                } catch (_: IOException) {
                }
                synchronized(this) {
                    if (connection === current) connection = null
                    connecting = false
                }
            }
        }, "arlinux-ime-replies").start()
    }

    override fun edit(operation: String, text: String?, code: Int, flags: Int): Boolean {
        if (closed) return false
        androidTarget.edit(operation, text, code, flags)?.let { return it }
        // Deletions are never handled here, so they report failure.
        if (operation == "deleteSurroundingText" || operation == "deleteSurroundingTextInCodePoints") return false
        if (operation == "setComposingText") {
            if ((text ?: "").toByteArray(Charsets.UTF_8).size > MAX_BYTES) return false
            composition = text ?: ""
            return true
        }
        // Maps the operation to the text to commit: an editor action or finishing composition
        // commits the held composition, key events carry no text, and unknown operations are
        // refused.
        val committed = when (operation) {
            "commitText" -> text ?: ""
            "performEditorAction" -> composition
            "finishComposingText" -> composition
            "sendKeyEvent" -> ""
            else -> return false
        }
        if (operation == "sendKeyEvent") {
            // Only key codes with an evdev mapping and flags 0 or 1 pass; the Enter press and
            // release below use 0 and 1 the same way.
            if (EvdevKeys.fromKeyCode(code) == 0 || (flags != 0 && flags != 1)) return false
        }
        val commit = operation == "performEditorAction"
        val linuxText = keyboard.supportsText(committed)
        val current = connection
        val focus = current?.focus
        // With no typable text and no known focus the edit fails now, and a connection attempt
        // starts for later edits.
        if (!linuxText && focus == null) {
            connect()
            return false
        }
        try {
            val message = JSONObject()
                .put("focus", focus)
                .put("operation", "commit")
                .put("text", committed)
                .toString() + "\n"
            if (message.toByteArray(Charsets.UTF_8).size > MAX_BYTES) throw IllegalArgumentException("IME edit is too large")
            writer.execute {
                if (closed) return@execute
                // Drop edits aimed at a focus that has since changed or a connection that was replaced.
                if (operation != "sendKeyEvent" && focus != null && (connection !== current || focus != current?.focus)) return@execute
                if (operation == "sendKeyEvent") {
                    keyboard.edit(operation, text, code, flags)
                    return@execute
                }
                if (linuxText) {
                    keyboard.edit("commitText", committed, 0, 0)
                    // An editor action is followed by an Enter press and release.
                    if (commit) {
                        keyboard.edit("sendKeyEvent", null, KeyEvent.KEYCODE_ENTER, 0)
                        keyboard.edit("sendKeyEvent", null, KeyEvent.KEYCODE_ENTER, 1)
                    }
                    return@execute
                }
                try {
                    // Reaching here means focus was non-null, and it came from current, so current
                    // is set.
                    requireNotNull(current).socket.outputStream.write(message.toByteArray(Charsets.UTF_8))
                    if (commit) {
                        val action = JSONObject().put("focus", focus).put("operation", "enter").toString() + "\n"
                        current.socket.outputStream.write(action.toByteArray(Charsets.UTF_8))
                    }
                } catch (error: IOException) {
                    Log.w(TAG, "Input edit was not replayed after connection failure", error)
                    try {
                        // Closing the socket ends the reader loop, whose finally block clears the
                        // connection so connect can start again.
                        current?.socket?.close()
                    } catch (_: IOException) {
                    }
                }
            }
            // Composition is cleared when the edit is queued, so an immediately following editor
            // action does not commit the same text again.
            if (operation != "sendKeyEvent") composition = ""
            return true
        } catch (error: Exception) {
            Log.w(TAG, "Cannot queue input edit", error)
            return false
        }
    }

    override fun reset() {
        composition = ""
    }

    override fun close() {
        // Setting closed first stops the reader loop, queued tasks and connect; shutdownNow
        // discards queued edits.
        closed = true
        observer.stopWatching()
        writer.shutdownNow()
        connection?.let { current ->
            current.focus = null
            try {
                current.socket.close()
            } catch (_: IOException) {
            }
        }
        reset()
        keyboard.close()
    }

    companion object {
        private const val SOCKET = "hosted-ime.sock"
        private const val TAG = "ArlinuxImeTransport"
        private const val MAX_BYTES = 65536
    }
}
