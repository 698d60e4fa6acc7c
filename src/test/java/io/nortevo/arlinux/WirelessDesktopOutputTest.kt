package io.nortevo.arlinux

import android.app.Activity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Desktop output to a Moonlight sink found over DNS-SD. */
@RunWith(RobolectricTestRunner::class)
class WirelessDesktopOutputTest {
    @Test
    fun moonlightSinkIsFoundAndOutputEndsWhereNoStreamingHostRuns() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val output = WirelessDesktopOutput(activity, {}, {
            DesktopWirelessInput({ _, _, _ -> null }, { false }, { _, _, _, _ -> }, { _, _ -> }, { _, _ -> }, { _, _ -> },
                { _, _, _, _ -> }, {}, {}, {}, { _, _ -> }, { _, _, _ -> }, { true })
        }, {})
        output.scan()
        val nsd = shadowOf(activity.applicationContext.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Moonlight sink"; serviceType = "_moonlight-sink._tcp." }
        nsd.getDiscoveryListeners("_moonlight-sink._tcp.")!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Moonlight sink"; serviceType = "_moonlight-sink._tcp."
            host = InetAddress.getLoopbackAddress(); port = 48020; setAttribute("device_id", "ml-1")
        })
        val target = output.targets.values.single()
        var result: Result<Unit>? = null
        output.connect(target) { result = it }
        val deadline = System.currentTimeMillis() + 20000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The streaming host is a stand-in that cannot start here, so the sink is never asked to pair.
        assertEquals("No streaming host runs on this host (Sunshine host stand-in)", result!!.exceptionOrNull()!!.message)
        output.close()
    }
}
