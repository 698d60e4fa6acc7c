/*
 * Wraps outgoing calls as JSON-RPC 2.0 text, encodes it to bytes and passes it to the send
 * callback. Each incoming byte array is parsed into a JSONObject for the message callback.
 * Requests carry a rising id, and notifications carry none.
 */
package com.nortevo.usbdisplay.actionsmicro

import org.json.JSONObject

class ActionsControl(
    private val send: (ByteArray) -> Unit,
    private val message: (JSONObject) -> Unit,
) {
    private var rpcId = 0

    fun request(method: String, params: JSONObject? = null): Int {
        // Ids start at 1 and rise by one on each request, so the caller can match a reply to its
        // request.
        val id = ++rpcId
        sendJson(method, params, id)
        return id
    }

    fun notify(method: String, params: JSONObject? = null) {
        sendJson(method, params, null)
    }

    private fun sendJson(method: String, params: JSONObject?, id: Int?) {
        send(
            JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", method)
                .also { value ->
                    if (params != null) value.put("params", params)
                    if (id != null) value.put("id", id)
                }
                .toString()
                .encodeToByteArray(),
        )
    }

    fun receive(bytes: ByteArray) {
        // Each byte array must hold one complete JSON object, or the JSONObject constructor
        // throws.
        message(JSONObject(bytes.decodeToString()))
    }
}
