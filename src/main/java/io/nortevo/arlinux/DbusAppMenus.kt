/*
 * Fetches application menu entries over a desktop session bus through native calls, running every
 * bus call on one worker thread and handing parsed items back on the main thread. The bus handle
 * is connected at construction with retries, reconnected on demand by requests, and released by
 * close.
 */
package io.nortevo.arlinux

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DbusAppMenus(private val runtime: String) : AutoCloseable {
    data class Address(val service: String, val path: String)
    data class Item(
        val id: Long,
        val title: String,
        val enabled: Boolean = true,
        val submenu: Boolean = false,
        val separator: Boolean = false,
        val checked: Boolean = false,
    )

    private val main = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "arlinux-appmenu-client") }
    private var bus = 0L
    private var closed = false

    init {
        connectAtStartup(50)
    }

    /**
     * Each failed attempt schedules another 100 ms later, up to 50 more, so startup keeps trying
     * for about five seconds.
     */
    private fun connectAtStartup(remaining: Int) {
        if (closed) return
        worker.execute {
            if (bus == 0L) bus = DesktopSessionBus.address(runtime)?.let { nativeConnect(it) } ?: 0L
            if (bus == 0L && remaining > 0) main.postDelayed({ connectAtStartup(remaining - 1) }, 100)
        }
    }

    fun request(address: Address, operation: String, id: Long = 0, callback: (List<Item>) -> Unit) {
        if (closed) return
        // Rejects an unknown operation on the caller's thread, before any work is queued.
        val op = when (operation) {
            "root" -> 0
            "open" -> 1
            "activate" -> 2
            else -> error("Unknown application menu operation")
        }
        worker.execute {
            if (bus == 0L) bus = DesktopSessionBus.address(runtime)?.let { nativeConnect(it) } ?: 0L
            val rows = (if (bus == 0L) null else nativeRequest(bus, address.service, address.path, op, id.toInt())).orEmpty()
            val result = rows.mapNotNull {
                val parts = it.split(*charArrayOf(), limit = 3)
                if (parts.size != 3) return@mapNotNull null
                val itemId = parts[0].toLongOrNull() ?: return@mapNotNull null
                val flags = parts[1].toIntOrNull() ?: return@mapNotNull null
                // Drops each underscore that comes before a character, so "_File" becomes "File".
                val title = parts[2].replace(Regex("_(.)"), "$1")
                // Flag bits are enabled 1, submenu 2, separator 4 and checked 8, so flags 5 gives
                // an enabled separator.
                Item(itemId, title, flags and 1 != 0, flags and 2 != 0, flags and 4 != 0, flags and 8 != 0)
            }
            // The callback runs on the main thread and is skipped if close happened in the
            // meantime.
            main.post { if (!closed) callback(result) }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Queued ahead of shutdown, so the handle is released only after the requests already
        // queued have run.
        worker.execute {
            nativeClose(bus)
            bus = 0L
        }
        worker.shutdown()
    }

    private companion object {
        @JvmStatic
        private external fun nativeConnect(address: String): Long

        @JvmStatic
        private external fun nativeRequest(bus: Long, service: String, path: String, operation: Int, id: Int): Array<String>?

        @JvmStatic
        private external fun nativeClose(bus: Long)
    }
}
