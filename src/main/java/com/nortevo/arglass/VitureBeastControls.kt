package com.nortevo.arglass

interface VitureBeastControls {
    /** Null when no value is available for the setting. */
    fun query(setting: VitureBeastSetting): Int?

    @Throws(InterruptedException::class)
    fun set(setting: VitureBeastSetting, value: Int): Boolean

    /**
     * Declared to throw InterruptedException, so Java callers must catch or declare it.
     */
    @Throws(InterruptedException::class)
    fun observeVsync(): VitureBeastVsyncObservation
}
