/*
 * A service connection that does nothing on connect and, when the service disconnects, has the
 * guest unbind its foreground binding.
 */
package top.drararen.blackbox.app.hosted

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

internal class GuestForegroundConnection(
    private val guest: HostedSurfaceView.Guest,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) = Unit

    override fun onServiceDisconnected(name: ComponentName) {
        guest.unbindForeground()
    }
}
