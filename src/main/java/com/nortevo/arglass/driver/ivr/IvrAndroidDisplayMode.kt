/*
 * Sends display-mode commands through the caller's send callback, one command without arpara or a
 * staged pair with pauses otherwise, returning false on any failed send.
 */
package com.nortevo.arglass.driver.ivr

internal fun sendIvrDisplayMode(
    arpara: Boolean,
    stereo: Boolean,
    send: (Int, Int) -> Boolean,
): Boolean {
    if (!arpara) return send(141, if (stereo) 131 else 147)
    if (!send(141, 3)) return false
    Thread.sleep(200)
    return (if (stereo) send(164, 1) else send(141, 147)).also {
        if (it) Thread.sleep(1_000)
    }
}
