package top.drararen.blackbox.utils

import android.os.SystemClock

/** Logs how long each named stage of a start took, and the total since the timing began. */
class StartupTiming(private val label: String) {
    private val start = SystemClock.elapsedRealtime()
    private var last = start

    fun mark(stage: String) {
        val now = SystemClock.elapsedRealtime()
        Slog.i("StartupTiming", "$label $stage +${now - last}ms total=${now - start}ms")
        last = now
    }
}
