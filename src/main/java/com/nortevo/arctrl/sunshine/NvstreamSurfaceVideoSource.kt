/*
 * Bridges the Sunshine video source to two callbacks. start records the encoder surface and passes
 * its size and rate to onStarted. stop clears the surface and calls onStopped. After close, later
 * start calls are ignored.
 */
package com.nortevo.arctrl.sunshine

import android.util.Log
import android.view.Surface

import dev.lizardbyte.sunshine.android.SunshineVideoSource

import java.util.concurrent.atomic.AtomicBoolean

internal class NvstreamSurfaceVideoSource(
    private val onStarted: (Surface, Int, Int, Int) -> Unit,
    private val onStopped: () -> Unit,
) : SunshineVideoSource, AutoCloseable {
    @Volatile
    private var activeSurface: Surface? = null
    private val closed = AtomicBoolean(false)

    @Synchronized
    override fun start(surface: Surface, width: Int, height: Int, frameRate: Int) {
        if (closed.get()) {
            return
        }
        activeSurface = surface
        Log.i(TAG, "NVStream encoder surface input started ${width}x$height@$frameRate")
        onStarted(surface, width, height, frameRate)
    }

    @Synchronized
    override fun stop() {
        // A stop with no active surface, including a repeated stop, does not call onStopped.
        if (activeSurface == null) {
            return
        }
        activeSurface = null
        Log.i(TAG, "NVStream encoder surface input stopped")
        onStopped()
    }

    override fun close() {
        // compareAndSet lets only the first close run stop, even when calls race.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        stop()
    }

    private companion object {
        const val TAG = "ArctrlSunshine"
    }
}
