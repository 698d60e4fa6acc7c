/*
 * Sets a volatile cancelled flag and disconnects every attached connection so blocked reads end.
 * attachConnection disconnects at once if cancel already ran, covering a connection that is
 * registered just after the flag is set.
 */
package com.nortevo.arctrl

import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

class DepthModelPreparationCancellation {
    @Volatile
    var isCancelled = false
        private set

    private val activeConnections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    fun cancel() {
        isCancelled = true
        activeConnections.forEach { it.disconnect() }
    }

    fun throwIfCancelled() {
        if (isCancelled) throw DepthModelPreparationCancelledException()
    }

    internal fun attachConnection(connection: HttpURLConnection) {
        activeConnections += connection
        if (isCancelled) connection.disconnect()
    }

    internal fun detachConnection(connection: HttpURLConnection) {
        activeConnections -= connection
    }
}
