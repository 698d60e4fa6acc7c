/*
 * Converts MoonlightSink lists to and from a JSON array of objects that hold the same eight
 * fields, so the list can be stored as one string. encodeList writes each sink as it is.
 * decodeList reads leniently: it skips unusable entries, fills in defaults and returns an empty
 * list instead of throwing.
 */
package com.nortevo.arctrl.sunshine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MoonlightSinkJson {
    @Throws(JSONException::class)
    fun encodeList(sinks: Collection<MoonlightSink>): String {
        val array = JSONArray()
        sinks.forEach { sink ->
            array.put(
                JSONObject()
                    .put("deviceId", sink.deviceId)
                    .put("name", sink.name)
                    .put("gsUniqueId", sink.gsUniqueId)
                    .put("address", sink.address)
                    .put("port", sink.port)
                    .put("controlPath", sink.controlPath)
                    .put("width", sink.width)
                    .put("height", sink.height),
            )
        }
        return array.toString()
    }

    fun decodeList(text: String?): List<MoonlightSink> {
        // Null, empty or whitespace-only text gives an empty list without parsing.
        if (text.isNullOrBlank()) return emptyList()
        // If the text as a whole cannot be parsed, runCatching turns the error into an empty list;
        // no partial result is kept.
        return runCatching {
            val array = JSONArray(text)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val address = item.optString("address")
                    // An item with a missing or non-numeric port gets -1, so it is skipped along
                    // with blank addresses; a numeric string such as "8080" is converted by
                    // optInt.
                    val port = item.optInt("port", -1)
                    if (address.isBlank() || port <= 0) continue
                    add(
                        MoonlightSink(
                            deviceId = item.optString("deviceId"),
                            name = item.optString("name").trim(),
                            gsUniqueId = item.optString("gsUniqueId"),
                            address = address,
                            port = port,
                            controlPath = item.optString("controlPath").ifBlank { "/v1" },
                            width = item.optPositiveInt("width") ?: MoonlightSink.DEFAULT_WIDTH,
                            height = item.optPositiveInt("height") ?: MoonlightSink.DEFAULT_HEIGHT,
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
