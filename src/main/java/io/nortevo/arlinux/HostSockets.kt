package io.nortevo.arlinux

import android.net.LocalServerSocket
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.IOException

object HostSockets {
    /** Bind an app-private guest server without leaking it to a spawned program. */
    @JvmStatic
    @Throws(IOException::class)
    fun listen(name: String): LocalServerSocket {
        val server = LocalServerSocket(name)
        try {
            val descriptor = server.fileDescriptor
            // The current descriptor flags are read first so that setting FD_CLOEXEC keeps them.
            val flags = Os.fcntlInt(descriptor, OsConstants.F_GETFD, 0)
            Os.fcntlInt(descriptor, OsConstants.F_SETFD, flags or OsConstants.FD_CLOEXEC)
            return server
        } catch (exception: ErrnoException) {
            // The socket is closed on failure so the bound name is not held.
            close(server)
            throw IOException("Cannot isolate host listener", exception)
        }
    }

    @JvmStatic
    fun close(server: LocalServerSocket) {
        // Shut the socket down first to wake blocked accepters, then close it.
        try {
            // Errors are ignored so that close still runs.
            Os.shutdown(server.fileDescriptor, OsConstants.SHUT_RDWR)
        } catch (_: ErrnoException) {
        }
        try {
            server.close()
        } catch (_: IOException) {
        }
    }
}
