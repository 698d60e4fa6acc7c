/*
 * Wraps AirPlay, Miracast and Moonlight receivers in one sealed type, so callers can list, key and
 * persist discovered targets uniformly. Each variant derives its display name, protocol text and a
 * key from the wrapped receiver. encode turns a target into a JSONObject tagged with a "type"
 * field, and decode in the companion rebuilds the matching variant from such a record. The field
 * names written by encode must stay in step with those read by decode, or saved targets stop
 * loading.
 */
package io.nortevo.arlinux

import com.nortevo.arctrl.airplay.AirPlayReceiverDiscovery
import com.nortevo.arctrl.miracast.MiracastReceiver
import com.nortevo.arctrl.sunshine.MoonlightSink
import com.nortevo.arctrl.sunshine.MoonlightSinkJson
import com.nortevo.arctrl.sunshine.stableKey

import org.json.JSONObject

sealed interface WirelessDesktopTarget {
    val name: String
    val protocol: String
    val key: String
    /**
     * For example, an AirPlay receiver named Den yields "AirPlay · Den".
     */
    val label: String get() = "$protocol \u00b7 $name"

    data class AirPlay(val receiver: AirPlayReceiverDiscovery.Receiver) : WirelessDesktopTarget {
        override val name: String get() = receiver.name
        override val protocol: String get() = "AirPlay"
        /**
         * The protocol prefix keeps keys from different receiver kinds apart even when the
         * underlying receiver keys are equal.
         */
        override val key: String get() = "airplay:${receiver.key()}"
    }

    data class Miracast(val receiver: MiracastReceiver) : WirelessDesktopTarget {
        override val name: String get() = receiver.name
        /**
         * Unlike the other variants, the protocol text comes from the receiver's route rather than
         * a fixed name.
         */
        override val protocol: String get() = receiver.route
        override val key: String get() = "miracast:${receiver.key}"
    }

    data class Moonlight(val receiver: MoonlightSink) : WirelessDesktopTarget {
        override val name: String get() = receiver.name
        override val protocol: String get() = "Moonlight"
        override val key: String get() = "moonlight:${receiver.stableKey()}"
    }

    /**
     * AirPlay and Miracast receivers are stored as flat fields, while a Moonlight receiver is
     * stored as a one-element list encoded by MoonlightSinkJson.
     */
    fun encode(): JSONObject = when (this) {
        is AirPlay -> JSONObject()
            .put("type", "airplay")
            .put("name", receiver.name).put("host", receiver.host).put("port", receiver.port)
            .put("model", receiver.model).put("receiverModel", receiver.receiverModel)
            .put("raopModel", receiver.raopModel).put("deviceId", receiver.deviceId)
            .put("sourceVersion", receiver.sourceVersion).put("receiverVersion", receiver.receiverVersion)
            .put("featuresText", receiver.featuresText).put("raopFeaturesText", receiver.raopFeaturesText)
            .put("features", receiver.features).put("raopPort", receiver.raopPort)
            .put("mirrorPort", receiver.mirrorPort).put("receiverProfile", receiver.receiverProfile)

        is Miracast -> JSONObject()
            .put("type", "miracast")
            .put("name", receiver.name).put("host", receiver.host)
            .put("port", receiver.port).put("p2pAddress", receiver.p2pAddress)

        is Moonlight -> JSONObject()
            .put("type", "moonlight")
            .put("receiver", MoonlightSinkJson.encodeList(listOf(receiver)))
    }

    companion object {
        /**
         * Returns null for an unknown type and for a Moonlight record whose list doesn't hold
         * exactly one receiver; a missing required field such as host, port, features or
         * mirrorPort throws JSONException instead. Fields read with optString come back as an
         * empty string when absent, and for Miracast an empty p2pAddress is turned back into null,
         * so a receiver saved without one round-trips unchanged.
         */
        fun decode(record: JSONObject): WirelessDesktopTarget? = when (record.getString("type")) {
            "airplay" -> AirPlay(
                AirPlayReceiverDiscovery.Receiver(
                    record.getString("name"),
                    record.getString("host"),
                    record.getInt("port"),
                    record.optString("model"),
                    record.optString("receiverModel"),
                    record.optString("raopModel"),
                    record.optString("deviceId"),
                    record.optString("sourceVersion"),
                    record.optString("receiverVersion"),
                    record.optString("featuresText"),
                    record.optString("raopFeaturesText"),
                    record.getLong("features"),
                    record.getInt("raopPort"),
                    record.getInt("mirrorPort"),
                    record.optString("receiverProfile"),
                ),
            )
            "miracast" -> Miracast(
                MiracastReceiver(
                    name = record.getString("name"),
                    host = record.getString("host"),
                    port = record.getInt("port"),
                    p2pAddress = record.optString("p2pAddress").takeIf(String::isNotEmpty),
                ),
            )
            "moonlight" -> MoonlightSinkJson.decodeList(record.getString("receiver"))
                .singleOrNull()
                ?.let(::Moonlight)
            else -> null
        }
    }
}
