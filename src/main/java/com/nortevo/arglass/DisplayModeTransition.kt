/*
 * Requests a glasses display mode and confirms it by polling. request skips the write when a
 * readback already equals the target, writes once, then for readback-requiring profiles waits in
 * awaitReadback until width, height and layout match, ignoring refresh rate. awaitReadback polls
 * until a match, timeout or session close, keeping the last value or error for the timeout
 * message.
 */
package com.nortevo.arglass

import android.os.SystemClock
import java.util.concurrent.CancellationException

internal object DisplayModeTransition {
    fun matchesGeometry(
        actual: GlassesDisplayProfile,
        requested: GlassesDisplayProfile,
    ): Boolean = actual.width == requested.width &&
        actual.height == requested.height &&
        actual.layout == requested.layout

    fun <T> awaitReadback(
        description: String,
        isOpen: () -> Boolean,
        query: () -> T?,
        matches: (T) -> Boolean,
        timeoutMillis: Long = 20_000L,
    ): T {
        val deadline = SystemClock.elapsedRealtime() + timeoutMillis
        // Shown in the timeout message: a profile id, another value's toString, "unavailable" for
        // null, or the last exception.
        var last = "unavailable"
        while (isOpen() && !Thread.currentThread().isInterrupted) {
            try {
                val current = query()
                last = when {
                    current == null -> "unavailable"
                    current is GlassesDisplayProfile -> current.id
                    else -> current.toString()
                }
                if (current != null && matches(current)) return current
            } catch (e: CancellationException) {
                // CancellationException is an IllegalStateException, so it is caught first and
                // rethrown; otherwise the RuntimeException branch would absorb it.
                throw e
            } catch (e: RuntimeException) {
                // A query that fails after the session closed means cancellation, not a transient
                // error.
                if (!isOpen()) {
                    throw CancellationException(
                        "Display transition cancelled: $description",
                    )
                }
                last = "${e.javaClass.simpleName}: ${e.message}"
            }
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) {
                error(
                    "Display transition timed out after ${timeoutMillis}ms: " +
                        "$description; last=$last",
                )
            }
            // Sleeps at most 100 ms, less near the deadline; 30 ms remaining sleeps 30 ms.
            Thread.sleep(minOf(remaining, 100L))
        }
        // Reached when the session closes or the thread is interrupted before a match.
        throw CancellationException("Display transition cancelled: $description")
    }

    @Suppress("TooGenericExceptionCaught")
    fun request(
        requested: GlassesDisplayProfile,
        isOpen: () -> Boolean,
        query: () -> GlassesDisplayProfile?,
        write: () -> Boolean,
        status: (String) -> Unit,
    ): GlassesDisplayProfile? {
        if (!isOpen()) throw CancellationException("Display session closed")
        if (requested.requiresDeviceModeReadback) {
            val current = try {
                query()
            } catch (e: RuntimeException) {
                null
            }
            // The skip uses full equality, stricter than the geometry-only match applied after
            // writing.
            if (current == requested) {
                status("显示模式 ${requested.id} 已匹配，跳过重复写入")
                return current
            }
        }
        status("请求显示模式 ${requested.id}；设备与 Android 输出将分别确认")
        var failure: RuntimeException? = null
        val accepted = try {
            write()
        } catch (e: RuntimeException) {
            failure = e
            false
        }
        // Without readback only acceptance matters: a rejection rethrows the caught exception or
        // reports the rejection, and success returns null.
        if (!requested.requiresDeviceModeReadback) {
            if (!accepted) {
                throw failure ?: IllegalStateException("Layout request rejected: ${requested.id}")
            }
            return null
        }
        // A failed or unacknowledged write is not retried; the readback alone decides the outcome.
        if (!accepted) {
            status("显示写入确认未完成（${failure?.message ?: "no ACK"}）；不重复写入，等待实际模式读回")
        }
        return awaitReadback(
            description = requested.id,
            isOpen = isOpen,
            query = query,
            matches = { matchesGeometry(it, requested) },
        ).also {
            status("设备尺寸/布局已确认 ${it.id}（不校验刷新率）；Android 外屏仍需独立等待")
        }
    }
}
