/*
 * Lists the cast protocols, each tying an id, a label string resource and its receiving Service
 * class.
 */
package io.nortevo.arlinux

import android.app.Service

public enum class CastProtocol(val id: String, val label: Int, val service: Class<out Service>) {
    SUNSHINE("sunshine", R.string.cast_protocol_sunshine, WirelessCastReceiver::class.java),
    AIRPLAY("airplay", R.string.cast_protocol_airplay, AirPlayCastReceiver::class.java);

    /**
     * Only AIRPLAY maps to POINTER; every other entry defaults to MULTITOUCH.
     */
    val inputMode: CastInputMode
        get() = if (this == AIRPLAY) CastInputMode.POINTER else CastInputMode.MULTITOUCH
}
