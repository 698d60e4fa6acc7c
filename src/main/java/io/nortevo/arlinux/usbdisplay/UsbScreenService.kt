/*
 * Mirrors USB display outputs as Android virtual displays inside a bound foreground service.
 * refresh runs at creation and whenever the manager reports a change. It creates a virtual display
 * at a preferred mode for each new output, releases outputs that have gone, then notifies
 * registered listeners. Clients use the binder to read a snapshot, request device permission and
 * pick one display. Picking a display gives it a session's surface and takes the surface away from
 * every other display. Binder calls that touch service state go through main, which runs them on
 * the main thread.
 */
package io.nortevo.arlinux.usbdisplay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display

import com.nortevo.usbdisplay.DisplayMode
import com.nortevo.usbdisplay.DisplayOutput
import com.nortevo.usbdisplay.DisplaySession
import com.nortevo.usbdisplay.UsbDisplayManager
import com.nortevo.usbdisplay.UsbDisplays

import io.nortevo.arlinux.R

import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class UsbScreenService : Service() {
    /**
     * The mode is fixed when the virtual display is created. session is set only while this output
     * is the selected, streaming one.
     */
    private data class Output(
        val display: VirtualDisplay,
        val mode: DisplayMode,
        var session: DisplaySession? = null,
    )

    private val listeners = RemoteCallbackList<IUsbScreenListener>()
    private val main = Handler(Looper.getMainLooper())
    private val outputs = linkedMapOf<String, Output>()
    private var manager: UsbDisplayManager? = null
    private var closed = false
    /**
     * The display id most recently passed to select, even if no output has that id.
     */
    private var selected = Display.INVALID_DISPLAY
    /**
     * The last failure message, cleared when a session opens successfully.
     */
    private var error = ""

    private val binder: IUsbScreenService.Stub = object : IUsbScreenService.Stub() {
        override fun snapshot() = main {
            Bundle().apply {
                // outputs is a linked map, so ids come out in discovery order.
                putIntArray("displays", outputs.values.map { it.display.display.displayId }.toIntArray())
                // Only devices that are not yet permitted are listed, as name and label bundles,
                // so clients can offer a permission request.
                putParcelableArrayList("devices", ArrayList((manager?.devices().orEmpty())
                    .filterNot { it.permitted }.map { Bundle().apply { putString("name", it.name); putString("label", it.label) } }))
                putString("error", error)
            }
        }

        // The elvis operator keeps the block's type Unit when there is no manager.
        override fun requestPermission(device: String) = main { manager?.requestPermission(device) ?: Unit }
        override fun selectDisplay(displayId: Int) = main { select(displayId) }
        override fun listen(listener: IUsbScreenListener) { listeners.register(listener) }
        override fun unlisten(listener: IUsbScreenListener) { listeners.unregister(listener) }
        override fun completeHandoff() = main { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    }

    // Runs the block on the main thread and waits for its result.
    private fun <T> main(block: () -> T): T {
        // A call made from the main thread runs inline, because posting and waiting would block
        // the main thread on a task queued behind itself.
        if (Looper.myLooper() == main.looper) return block()
        val task = FutureTask(block)
        // post returns false when the looper is quitting, and check turns that into an exception
        // instead of a wait that never ends.
        check(main.post(task))
        return try {
            task.get()
        } catch (e: ExecutionException) {
            // Unwrapping rethrows the block's own exception to the binder caller.
            throw e.cause ?: e
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // The manager calls back with refresh on changes and with failed on errors. The direct
            // refresh picks up outputs that already exist at open.
            manager = UsbDisplays.open(this, { refresh() }, { failed(it) })
            refresh()
        } catch (e: Exception) {
            failed(e.message ?: e.javaClass.simpleName)
        }
    }

    override fun onBind(intent: Intent): IUsbScreenService.Stub = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before startForeground posts a notification on it.
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
            "usb_display",
            getString(R.string.usb_display_channel),
            NotificationManager.IMPORTANCE_LOW,
        ))
        startForeground(32, Notification.Builder(this, "usb_display")
            .setSmallIcon(android.R.drawable.ic_menu_slideshow)
            .setContentTitle(getString(R.string.usb_display_channel))
            .setContentText(getString(R.string.usb_display_connected))
            .setOngoing(true)
            .build())
        // START_NOT_STICKY means the system will not restart the service by itself after killing
        // it.
        return START_NOT_STICKY
    }

    private fun notifyChanged() {
        val count = listeners.beginBroadcast()
        try {
            // A dead listener's RemoteException is ignored so the remaining listeners are still
            // notified.
            repeat(count) { try { listeners.getBroadcastItem(it).onChanged() } catch (_: RemoteException) {} }
        } finally {
            // finishBroadcast must pair with beginBroadcast even if a callback throws.
            listeners.finishBroadcast()
        }
    }

    private fun failed(message: String) {
        error = message
        Log.e(TAG, message)
        notifyChanged()
    }

    /**
     * Example: with modes 2560x1440@60, 1920x1080@30 and 1280x720@60 there is no exact 1080p60.
     * The filter keeps the last two, and the larger area picks 1920x1080@30. If nothing fits, the
     * first mode is used, and with no modes the result is null.
     */
    private fun preferred(output: DisplayOutput) = output.modes.firstOrNull {
        it.width == 1920 && it.height == 1080 && it.refreshHz == 60
    } ?: output.modes.filter { it.width <= 1920 && it.height <= 1080 && it.refreshHz <= 60 }
        .maxWithOrNull(compareBy<DisplayMode> { it.width * it.height }.thenBy { it.refreshHz })
        ?: output.modes.firstOrNull()

    private fun refresh() {
        if (closed) return
        val discovered = manager?.outputs().orEmpty().associateBy { it.id }
        // Vanished ids are collected into a separate list before removal, so outputs is not
        // changed while its keys are being scanned.
        outputs.keys.filterNot(discovered::containsKey).toList().forEach { release(outputs.remove(it)!!) }
        discovered.forEach { (id, output) ->
            if (!outputs.containsKey(id)) {
                // An output with no modes is skipped, and it stays absent from outputs so a later
                // refresh tries again.
                val mode = preferred(output) ?: return@forEach
                try {
                    // The display starts with no surface and shows nothing until select attaches a
                    // session's surface. OWN_CONTENT_ONLY stops it from mirroring other displays.
                    val display = getSystemService(DisplayManager::class.java).createVirtualDisplay(
                        "USB · ${output.name} ($id)", mode.width, mode.height, DisplayMetrics.DENSITY_DEFAULT, null,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    )
                    checkNotNull(display)
                    outputs[id] = Output(display, mode)
                    Log.i(TAG, "Discovered $id display=${display.display.displayId} mode=$mode")
                } catch (e: Exception) {
                    // A failure is recorded while the remaining outputs are still processed.
                    failed("${output.name}: ${e.message}")
                }
            }
        }
        notifyChanged()
    }

    private fun select(id: Int) {
        // Returns early only if this display is already selected and streaming. Otherwise a
        // repeated call retries opening.
        if (selected == id && outputs.values.any { it.display.display.displayId == id && it.session != null }) return
        selected = id
        outputs.values.forEach {
            if (it.display.display.displayId != id && it.session != null) {
                val old = it.session
                it.session = null
                // The surface is detached before the old session closes, and finally closes the
                // session even if detaching throws.
                try { it.display.surface = null } finally { old?.close() }
            }
        }
        // An id that matches no output still clears all sessions, so nothing streams.
        outputs.entries.firstOrNull { it.value.display.display.displayId == id }?.let { (deviceId, output) ->
            if (output.session == null) {
                // Exceptions here propagate through main to the binder caller.
                val session = checkNotNull(manager).open(deviceId, output.mode)
                try {
                    output.display.surface = session.surface
                    output.session = session
                    error = ""
                } catch (e: Throwable) {
                    // A session whose surface could not be attached is closed before rethrowing,
                    // so no session is left open and unowned.
                    session.close()
                    throw e
                }
                Log.i(TAG, "Selected $deviceId display=$id")
            }
        }
    }

    private fun release(output: Output) {
        val old = output.session
        output.session = null
        // finally closes the session even if releasing the display throws.
        try { output.display.release() } finally { old?.close() }
    }

    /**
     * Runs on the main thread so it reads the same state that select and refresh change.
     */
    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) = main {
        writer.println("selected=$selected error=$error")
        outputs.forEach { (id, output) ->
            writer.println("$id display=${output.display.display.displayId} mode=${output.mode} stats=${output.session?.stats()}")
        }
    }

    override fun onDestroy() {
        // Set first so that refresh calls arriving during teardown return before creating
        // displays.
        closed = true
        outputs.values.forEach {
            // A failure on one output is logged, and cleanup continues with the rest.
            try { release(it) } catch (e: Exception) { Log.w(TAG, "Output cleanup", e) }
        }
        outputs.clear()
        // finally still kills listeners and calls super if closing the manager throws.
        try { manager?.close() } finally {
            manager = null
            listeners.kill()
            super.onDestroy()
        }
    }

    private companion object {
        const val TAG = "UsbScreen"
    }
}
