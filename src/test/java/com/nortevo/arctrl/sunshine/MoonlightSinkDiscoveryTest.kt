package com.nortevo.arctrl.sunshine

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Moonlight sinks found over DNS-SD, resolved and reported to the desktop output's scan. */
@RunWith(RobolectricTestRunner::class)
class MoonlightSinkDiscoveryTest {
    @Test
    fun resolvedServiceBecomesASinkUntilItIsLost() {
        val events = mutableListOf<Any>()
        val context = RuntimeEnvironment.getApplication()
        val discovery = MoonlightSinkDiscovery(context, object : MoonlightSinkDiscovery.Callbacks {
            override fun onSinkFound(sink: MoonlightSink) { events += sink }
            override fun onSinkLost(sinkKey: String) { events += "lost $sinkKey" }
            override fun onDiscoveryStatus(message: String) = Unit
            override fun onDiscoveryError(message: String) { events += "error $message" }
        })
        discovery.start()
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply {
            serviceName = "Moonlight Desk"
            serviceType = "_moonlight-sink._tcp."
        }
        nsd.getDiscoveryListeners("_moonlight-sink._tcp.")!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = "Moonlight Desk"
            serviceType = "_moonlight-sink._tcp."
            host = InetAddress.getLoopbackAddress()
            port = 48020
            setAttribute("device_id", "ml-0123")
            setAttribute("resolution", "2560x1440")
            setAttribute("height", "1600")
        }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        nsd.getDiscoveryListeners("_moonlight-sink._tcp.")!!.single().onServiceLost(found)
        discovery.close()
        assertEquals(
            listOf(MoonlightSink("ml-0123", "Moonlight Desk", "", "127.0.0.1", 48020, "/v1", 2560, 1600), "lost ml-0123"),
            events,
        )
    }
}
