/*
 * Runs a background thread that accepts connections on a local socket named by this app's UID.
 * Each connection sends one newline-terminated request, which becomes a package transaction from
 * RootfsSetup whose output is streamed back. serve loops over accept, and handle checks the peer
 * UID and parses the request. close sets the shared volatile closed flag before closing the
 * server, so the resulting accept failure ends the loop without logging.
 */
package io.nortevo.arlinux

import android.content.Context
import android.net.LocalSocket
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Serves update and install requests from this app's own UID over a local socket and
 * streams the package transaction output back to the caller.
 */
class PackageManagerBridge(context: Context) : AutoCloseable {
    companion object {
        const val TAG = "ArlinuxPackages"
        private fun readRequest(input: InputStream): String {
            val data = ByteArray(512)
            var count = 0
            while (true) {
                val value = input.read()
                if (value == '\n'.code) break
                // EOF before a newline, or a 513th byte with no newline, fails; the newline is not
                // returned, so "update\n" yields "update".
                if (value < 0 || count == data.size) throw IOException("invalid package request")
                data[count++] = value.toByte()
            }
            return String(data, 0, count, Charsets.US_ASCII)
        }
    }

    private val context = context.applicationContext
    private val server = HostSockets.listen("arlinux-pacman-${android.os.Process.myUid()}")
    @Volatile private var closed = false

    init {
        Thread(::serve, "arlinux-package-bridge").start()
    }

    private fun serve() {
        while (!closed) {
            try {
                server.accept().use(::handle)
            } catch (error: IOException) {
                // IOExceptions from one request, including a rejected UID or package name, are
                // logged and the loop goes on to the next connection.
                if (!closed) Log.e(TAG, "package request failed", error)
            }
        }
    }

    private fun handle(socket: LocalSocket) {
        val peer = socket.peerCredentials
        if (peer == null || peer.getUid() != android.os.Process.myUid())
            throw IOException("package request has a different app UID")
        var output: OutputStream? = socket.getOutputStream()
        val words = readRequest(socket.getInputStream()).split(' ')
        val arguments = when {
            words.size == 1 && words[0] == "update" -> listOf("", "--noconfirm")
            // Each name after install is checked before anything starts, so one bad name rejects
            // the whole request; doubled spaces produce empty words that face the same check.
            words.size > 1 && words[0] == "install" -> listOf("", "--needed", "--noconfirm") +
                words.drop(1).also { list ->
                    list.forEach { if (!it.matches(Regex(""))) throw IOException("invalid package name") }
                }
            else -> throw IOException("expected update or install PACKAGE...")
        }
        val process = RootfsSetup.startPackageTransaction(context, arguments)
        val buffer = ByteArray(8192)
        process.inputStream.use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Once the client stops reading, keep draining the transaction without writing.
                if (read > 0) {
                    try {
                        output?.write(buffer, 0, read)
                    } catch (error: IOException) {
                        output = null
                    }
                }
            }
        }
        try {
            val code = process.waitFor()
            output?.write("\nPackage transaction exited $code\n".toByteArray())
        } catch (error: InterruptedException) {
            // Restores the interrupt flag and kills the transaction, then reports through
            // IOException so serve logs it.
            Thread.currentThread().interrupt()
            process.destroy()
            throw IOException("package transaction interrupted", error)
        }
    }

    override fun close() {
        closed = true
        HostSockets.close(server)
    }
}
