/*
 * Limits processing to about 30 frames per second by keeping the deadline of the next accepted
 * frame and rejecting frames that arrive before it.
 */
package com.nortevo.arctrl

import android.os.SystemClock

internal class StereoInputFrameLimiter {
    private val intervalNanos = 33_333_333L
    private var nextFrameNanos = 0L

    fun shouldProcessFrame(): Boolean {
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        // Zero means no frame has been seen yet, so the first frame is always accepted.
        if (nextFrameNanos == 0L) {
            nextFrameNanos = nowNanos + intervalNanos
            return true
        }

        if (nowNanos + EARLY_TOLERANCE_NANOS < nextFrameNanos) {
            return false
        }

        // After a long gap, whole intervals are skipped so the next slot lies in the future. For
        // example, with next at 100 ms and now at 200 ms, next becomes 133.3 ms, 2+1 intervals are
        // added, and next ends at 233.3 ms.
        nextFrameNanos += intervalNanos
        if (nextFrameNanos <= nowNanos) {
            val skippedIntervals = ((nowNanos - nextFrameNanos) / intervalNanos) + 1
            nextFrameNanos += skippedIntervals * intervalNanos
        }
        return true
    }

    private companion object {
        // Frames arriving up to 1 ms before their slot are still accepted.
        const val EARLY_TOLERANCE_NANOS = 1_000_000L
    }
}
