package io.nortevo.arlinux

import com.nortevo.arctrl.airplay.AirPlayReceiverDiscovery
import com.nortevo.arctrl.miracast.MiracastReceiver
import com.nortevo.arctrl.sunshine.MoonlightSink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The wireless target saved with a desktop launch request comes back as the same receiver. */
class WirelessDesktopTargetTest {
    private fun roundTrip(target: WirelessDesktopTarget) =
        WirelessDesktopTarget.decode(JSONObject(target.encode().toString()))

    @Test
    fun savedTargetsDecodeToTheSameReceiver() {
        val moonlight = WirelessDesktopTarget.Moonlight(MoonlightSink("ml-1", "Desk", "G", "192.0.2.7", 48020, "/v1", 2560, 1440))
        assertEquals(moonlight, roundTrip(moonlight))
        val miracast = WirelessDesktopTarget.Miracast(MiracastReceiver("TV", "", p2pAddress = "02:00:00:00:00:01"))
        assertEquals(miracast, roundTrip(miracast))
        val airplay = WirelessDesktopTarget.AirPlay(
            AirPlayReceiverDiscovery.Receiver(
                "Mac", "192.0.2.8", 7000, "Mac14,2", "rm", "raop", "AA:BB", "680.1", "2.0", "0x5A7", "0x1", 0x5A7L, 7001, 7100, "auto",
            ),
        )
        val restored = roundTrip(airplay) as WirelessDesktopTarget.AirPlay
        assertEquals(airplay.encode().toString(), restored.encode().toString())
        assertEquals("airplay:AA:BB", restored.key)
    }

    @Test
    fun unknownTypesAndBrokenSinksGiveNoTarget() {
        assertNull(WirelessDesktopTarget.decode(JSONObject().put("type", "chromecast")))
        assertNull(WirelessDesktopTarget.decode(JSONObject().put("type", "moonlight").put("receiver", "[{\"address\":\"\"}]")))
    }
}
