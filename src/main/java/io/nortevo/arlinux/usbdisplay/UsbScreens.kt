/*
 * Binds to UsbScreenService as soon as it is constructed and keeps a main-thread copy of the
 * service's snapshot in displayIds and permissions. After each copy it calls changed; error text
 * goes to failed. The service's change callbacks are posted to the main looper, where they trigger
 * a new snapshot. select remembers its id, so the choice is applied again whenever the service
 * (re)connects. close unregisters and unbinds, and any callback or connection that arrives
 * afterwards is ignored.
 */
package io.nortevo.arlinux.usbdisplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log

class UsbScreens(
    private val context: Context,
    private val desktop: Boolean,
    private val changed: () -> Unit,
    private val failed: (String) -> Unit,
) : AutoCloseable {
    data class Permission(val device: String, val label: String)

    private val main = Handler(Looper.getMainLooper())
    private var service: IUsbScreenService? = null
    private var closed = false
    private var requestedDisplay = -1
    private var reportedError = ""
    private val listener = object : IUsbScreenListener.Stub() {
        override fun onChanged() {
            // Binder callbacks run off the main thread, so refresh is posted to the main looper;
            // the closed check drops updates that were queued before close ran.
            main.post { if (!closed) refresh() }
        }
    }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Ignores a connection delivered after close, so the listener is never registered on a
            // closed instance.
            if (closed) return
            service = IUsbScreenService.Stub.asInterface(binder)
            try {
                service!!.listen(listener)
                if (desktop) service!!.completeHandoff()
                refresh()
                // Applies a display chosen while the service was absent: select stores the id even
                // when service is null and the call is skipped.
                if (requestedDisplay >= 0) select(requestedDisplay)
            } catch (e: Exception) {
                failed(e.message ?: "USB display connection failed")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            // Clears the mirrored state so callers do not act on displays from a service that is
            // gone.
            displayIds = emptySet()
            permissions = emptyList()
            changed()
        }
    }
    private val bound = context.bindService(
        Intent(context, UsbScreenService::class.java), connection, Context.BIND_AUTO_CREATE
    )

    var displayIds = emptySet<Int>()
        private set
    var permissions = emptyList<Permission>()
        private set

    private fun refresh() {
        try {
            service?.snapshot()?.let { snapshot ->
                displayIds = snapshot.getIntArray("displays")?.toSet().orEmpty()
                permissions = snapshot.getParcelableArrayList<Bundle>("devices").orEmpty().map {
                    Permission(it.getString("name")!!, it.getString("label")!!)
                }
                val error = snapshot.getString("error").orEmpty()
                // Reports an error only when it changes. For the sequence "A", "A", "", "A",
                // failed fires on the first and the fourth.
                if (error.isNotEmpty() && error != reportedError) failed(error)
                reportedError = error
                changed()
            }
        } catch (e: Exception) {
            failed(e.message ?: "USB display inventory failed")
        }
    }

    fun requestPermission(device: String) {
        try { service?.requestPermission(device) } catch (e: Exception) {
            failed(e.message ?: "USB display permission failed")
        }
    }

    fun select(id: Int) {
        // Recorded before the call, so a later reconnect can re-apply it.
        requestedDisplay = id
        try { service?.selectDisplay(id) } catch (e: Exception) {
            failed(e.message ?: "USB display output failed")
        }
    }

    fun retainForDesktop(id: Int) {
        // Starts the foreground service only for an id in the latest snapshot; unknown ids do
        // nothing.
        if (id in displayIds) {
            context.startForegroundService(Intent(context, UsbScreenService::class.java))
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        try { service?.unlisten(listener) } catch (e: RemoteException) {
            Log.w("UsbScreen", "Unregister listener", e)
        }
        // Unbinds only if bindService succeeded at construction.
        if (bound) context.unbindService(connection)
        service = null
    }
}
