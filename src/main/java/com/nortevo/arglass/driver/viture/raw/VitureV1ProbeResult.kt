package com.nortevo.arglass.driver.viture.raw

/**
 * Outcome of probing a Viture V1 device.
 *
 * @property notes messages joined by [summary].
 */
class VitureV1ProbeResult(
    val channel: VitureV1Channel?,
    val alreadyClaimed: Boolean,
    val notes: List<String>,
) {
    /**
     * Empty string when there are no notes.
     */
    val summary: String get() = notes.joinToString("; ")
}
