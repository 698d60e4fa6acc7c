package com.limelight.privatecontrol

import com.nortevo.arctrl.sunshine.MoonlightPrivateControlClient
import com.nortevo.arctrl.sunshine.MoonlightSink
import com.nortevo.arctrl.sunshine.NvstreamHostIdentity
import dev.lizardbyte.sunshine.android.SunshineHost
import dev.lizardbyte.sunshine.android.SunshineHostConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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

    private fun client(hostId: String): MoonlightPrivateControlClient {
        val state = Files.createTempDirectory("sunshine").toFile()
        val host = SunshineHost(SunshineHostConfig.Builder(state).build()).apply { start() }
        return MoonlightPrivateControlClient(host, File(state, "cert.pem"), NvstreamHostIdentity(hostId, "Desk"))
    }

    private fun failure(block: () -> Unit): String {
        try {
            block()
        } catch (error: IOException) {
            return error.message.orEmpty()
        }
        fail("expected a refusal")
        return ""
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
        assertEquals("Moonlight pairing failed: failed", failure { client("android-phone-0123456789abcdef").pairAndStartWhenHostReady(sink) })
    }

    @Test
    fun hostOutsideTheAllowlistIsRefused() {
        assertEquals("Moonlight pairing failed: unknown_host", failure { client("laptop-1").pairAndStartWhenHostReady(sink) })
    }
}
