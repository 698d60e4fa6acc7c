/*
 * Serves a Messenger through which one subscribed client receives state broadcasts and sends back
 * output surfaces and input. SUBSCRIBE links to the client's binder death, stores that client and
 * publishes the current state. OUTPUT, DETACH and input messages are honored only from that same
 * binder, and surfaces and input only while active. update republishes whenever the owner changes
 * the video, active flag or viewport. detach sends RELEASE through input, unlinks the death
 * recipient and passes a null surface to the video; it runs on a client change, on binder death,
 * on a failed send and on close.
 */
package io.nortevo.arlinux

import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.Surface

class WirelessCastOutput(private val input: (Message) -> Unit = {}) : AutoCloseable {
    private var video: WirelessCastVideo? = null
    private var active = false
    private var viewport: FloatArray? = null
    private var desktop: Messenger? = null
    private var death: IBinder.DeathRecipient? = null
    private val main = Handler(Looper.getMainLooper())
    val messenger = Messenger(Handler(Looper.getMainLooper()) { m ->
        val client = m.replyTo ?: return@Handler true
        when (m.what) {
            // A new SUBSCRIBE replaces the current client. Detaching first releases its held input.
            WirelessCastReceiver.SUBSCRIBE -> { detach()
                // The death callback is posted to the main looper so that state is only touched
                // there. It detaches only if the dead binder is still the current client.
                val died = IBinder.DeathRecipient { main.post { if (desktop?.binder == client.binder) detach() } }
                try { client.binder.linkToDeath(died, 0); desktop = client; death = died; publish() }
                catch (_: RemoteException) { detach() }
            }
            WirelessCastReceiver.OUTPUT -> { val surface = m.data.getParcelable<Surface>("surface")
                // A surface from a non-current client, one that arrives while inactive, or one
                // with no video to take it is released. cropX and cropY default to 1.
                if (desktop?.binder != client.binder || !active) surface?.release()
                else video?.outputTo(surface, m.arg1, m.arg2,
                    m.data.getInt("rotation"),
                    m.data.getFloat("cropX", 1f),
                    m.data.getFloat("cropY", 1f)) ?: surface?.release()
            }
            WirelessCastReceiver.DETACH -> if (desktop?.binder == client.binder) detach()
            WirelessCastNetworkInput.TOUCH, WirelessCastNetworkInput.KEY, WirelessCastNetworkInput.MOUSE,
            WirelessCastNetworkInput.GAMEPAD, WirelessCastNetworkInput.RELEASE -> if (
                desktop?.binder == client.binder && active) input(m)
        }
        true
    })

    internal fun update(video: WirelessCastVideo?, active: Boolean, viewport: FloatArray?) {
        // With no subscribed client, publish sends nothing, and the new state goes out on the next
        // SUBSCRIBE.
        this.video = video; this.active = active; this.viewport = viewport; publish()
    }

    private fun publish() {
        try {
            // arg1 is 1 when active. The viewport and frame size are added only when they are
            // non-null.
            desktop?.send(Message.obtain(null, WirelessCastReceiver.STATE, if (active) 1 else 0, 0).apply {
                viewport?.let { data.putFloatArray("mirrorViewport", it) }
                video?.let { data.putInt("frameWidth", it.width); data.putInt("frameHeight", it.height) }
            })
        } catch (_: RemoteException) { detach() }
    }

    private fun detach() {
        input(Message.obtain(null, WirelessCastNetworkInput.RELEASE))
        death?.let { desktop?.binder?.unlinkToDeath(it, 0) }; death = null; desktop = null; video?.outputTo(null, 0, 0)
    }

    override fun close() { detach(); video = null }
}
