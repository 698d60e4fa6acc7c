package com.nortevo.arctrl.sunshine

import dev.lizardbyte.sunshine.android.SunshineHost
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of a Moonlight sink's private control API (MoonlightPrivateControlService): once the local
 * Sunshine host runs, it reads the sink's info, has the sink pair with this host under a fresh PIN
 * and asks it to start streaming from this host. Every request but /info is signed with the shared
 * control key.
 */
class MoonlightPrivateControlClient(
    private val host: SunshineHost,
    private val certificate: File,
    private val identity: NvstreamHostIdentity,
) {
    private val random = SecureRandom()

    /** Blocks until the session request is answered; throws IOException when the sink refuses. */
    fun pairAndStartWhenHostReady(sink: MoonlightSink): MoonlightSessionStartResult {
        val deadline = System.currentTimeMillis() + HOST_READY_TIMEOUT_MS
        while (!host.isRunning()) {
            if (System.currentTimeMillis() > deadline) throw IOException("Sunshine host did not start")
            Thread.sleep(100)
        }
        val (infoCode, info) = request(sink, "GET", "/info", null)
        if (infoCode != 200 || info.optInt("protocolVersion") != PROTOCOL_VERSION) {
            throw IOException("Moonlight sink ${sink.name} does not speak control protocol $PROTOCOL_VERSION")
        }
        val addresses = JSONArray(SunshineNetworkAddresses.localIpv4Endpoints().map { it.address })
        val pin = String.format(Locale.US, "%04d", random.nextInt(10_000))
        host.submitPin(pin)
        val (pairCode, pair) = request(
            sink,
            "POST",
            "/pair",
            body(addresses)
                .put("hostName", identity.displayName)
                .put("pairPin", pin)
                .put("hostCertFingerprint", certificateFingerprint()),
        )
        if (pairCode != 200) throw IOException("Moonlight pairing failed: ${failure(pair)}")
        val (startCode, start) = request(sink, "POST", "/sessions", body(addresses))
        if (startCode != 200) throw IOException("Moonlight session start failed: ${failure(start)}")
        return MoonlightSessionStartResult(start.optString("sessionId").ifEmpty { null }, start.optString("status"))
    }

    private fun body(addresses: JSONArray): JSONObject =
        JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("hostId", identity.hostId)
            .put("addresses", addresses)
            .put("httpPort", HTTP_PORT)
            .put("httpsPort", HTTPS_PORT)

    private fun failure(response: JSONObject): String =
        response.optJSONObject("error")?.optString("code") ?: response.optString("status", "unknown")

    /** SHA-256 of the host certificate's DER bytes, or empty before the host has written one. */
    private fun certificateFingerprint(): String {
        if (!certificate.isFile) return ""
        val pem = certificate.readText()
        val encoded = pem.substringAfter("-----BEGIN CERTIFICATE-----", "").substringBefore("-----END CERTIFICATE-----")
        return sha256Hex(Base64.getMimeDecoder().decode(encoded))
    }

    private fun request(sink: MoonlightSink, method: String, endpoint: String, json: JSONObject?): Pair<Int, JSONObject> {
        val path = sink.controlPath + endpoint
        val body = json?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val connection = URL("http", sink.address, sink.port, path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            // Pairing runs the whole GameStream pairing on the sink before it answers.
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("x-smp-version", PROTOCOL_VERSION.toString())
            if (endpoint != "/info") sign(connection, method, path, body)
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                .orEmpty()
            return code to (if (text.isBlank()) JSONObject() else JSONObject(text))
        } finally {
            connection.disconnect()
        }
    }

    private fun sign(connection: HttpURLConnection, method: String, path: String, body: ByteArray) {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonce = base64UrlNoPadding(ByteArray(16).also(random::nextBytes))
        val canonical = listOf("SMP1", method, path, identity.hostId, KEY_ID, timestamp, nonce, sha256Hex(body))
            .joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(decodeBase64Url(CONTROL_KEY_BASE64URL), "HmacSHA256"))
        connection.setRequestProperty("x-smp-host-id", identity.hostId)
        connection.setRequestProperty("x-smp-key-id", KEY_ID)
        connection.setRequestProperty("x-smp-timestamp", timestamp)
        connection.setRequestProperty("x-smp-nonce", nonce)
        connection.setRequestProperty(
            "x-smp-auth",
            "hmac-sha256=" + base64UrlNoPadding(mac.doFinal(canonical.toByteArray(Charsets.UTF_8))),
        )
    }

    private companion object {
        const val PROTOCOL_VERSION = 1
        // The control key provisioned on the sinks (MoonlightPrivateControlService) and its id.
        const val CONTROL_KEY_BASE64URL = "REPLACE_WITH_CONTROL_KEY"
        const val KEY_ID = "arctrl-dev-2026-07"
        const val HTTP_PORT = 47989
        const val HTTPS_PORT = 47984
        const val HOST_READY_TIMEOUT_MS = 10_000L
        const val CONNECT_TIMEOUT_MS = 5_000
        const val READ_TIMEOUT_MS = 60_000
    }
}
