package com.limelight.privatecontrol

import com.nortevo.arctrl.sunshine.MoonlightPrivateControlClient
import com.nortevo.arctrl.sunshine.MoonlightSink
import com.nortevo.arctrl.sunshine.NvstreamHostIdentity
import dev.lizardbyte.sunshine.android.SunshineHost
import dev.lizardbyte.sunshine.android.SunshineHostConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The cast receiver's private control server on loopback, driven by the host side's client. */
@RunWith(RobolectricTestRunner::class)
class MoonlightPrivateControlServiceTest {
    private lateinit var service: ServiceController<MoonlightPrivateControlService>
    private val sink = MoonlightSink("", "sink", "", "127.0.0.1", 48020, "/v1")

    @Before
    fun start() {
        service = Robolectric.buildService(MoonlightPrivateControlService::class.java).create()
    }

    @After
    fun stop() {
        service.destroy()
    }

    /**
     * A pairing request signed by the host side's own client. Its host-side flow stops before this
     * (no streaming host runs here), so the client's request is reached directly.
     */
    private fun pair(hostId: String): String {
        val state = Files.createTempDirectory("sunshine").toFile()
        val client = MoonlightPrivateControlClient(
            SunshineHost(SunshineHostConfig.Builder(state).build()), File(state, "cert.pem"), NvstreamHostIdentity(hostId, "Desk"),
        )
        val request = MoonlightPrivateControlClient::class.java.getDeclaredMethod(
            "request", MoonlightSink::class.java, String::class.java, String::class.java, JSONObject::class.java,
        ).apply { isAccessible = true }
        val body = JSONObject().put("requestId", "r1").put("hostId", hostId).put("hostName", "Desk").put("pairPin", "1234")
            .put("addresses", JSONArray().put("127.0.0.1")).put("httpPort", 47989).put("httpsPort", 47984)
        val (code, answer) = request.invoke(client, sink, "POST", "/pair", body) as Pair<*, *>
        assertTrue(code != 200)
        return (answer as JSONObject).optJSONObject("error")?.optString("code") ?: answer.optString("status")
    }

    @Test
    fun infoAnswersOnLoopback() {
        val connection = URL("http://127.0.0.1:48020/v1/info").openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        val info = JSONObject(connection.inputStream.readBytes().decodeToString())
        assertEquals(1, info.getInt("protocolVersion"))
        assertTrue(info.getString("deviceId").startsWith("ml-"))
        assertEquals("headless_pair", info.getJSONArray("capabilities").getString(0))
        assertEquals(JSONObject.NULL, info.get("activeSession"))
    }

    @Test
    fun startAdvertisesTheSinkOverMdns() {
        service.startCommand(0, 1)
        val nsd = shadowOf(service.get().getSystemService(NsdManager::class.java))
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(
            NsdServiceInfo().apply {
                serviceName = "Moonlight " + MoonlightPrivateControlService.getLocalReceiverName()
                serviceType = "_moonlight-sink._tcp."
            },
        ))!!
        assertEquals(48020, advertised.port)
        assertEquals("/v1", String(advertised.attributes.getValue("control_path")))
        assertEquals("1280x720", String(advertised.attributes.getValue("resolution")))
    }

    @Test
    fun signedPairingReachesTheSunshinePeer() {
        // The signature is accepted; pairing then fails because no Sunshine host answers here.
        assertEquals("failed", pair("android-phone-0123456789abcdef"))
    }

    @Test
    fun hostOutsideTheAllowlistIsRefused() {
        assertEquals("unknown_host", pair("laptop-1"))
    }
}
