package com.nortevo.arglass

/** Receives camera-surface status snapshots. */
public fun interface ArGlassCameraSurfaceStatusListener {
    /**
     * Single abstract method, so Kotlin and Java callers can pass a lambda.
     */
    public fun onStatus(status: ArGlassCameraSurfaceStatus)
}
