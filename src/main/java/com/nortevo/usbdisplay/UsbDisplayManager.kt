/*
 * Tracks attached USB devices and USB accessories. Each permitted item that some backend supports
 * is handed to the first such backend, and the opened connection is closed when the item
 * disappears or the manager closes. A broadcast receiver registered at construction handles detach
 * and permission events by releasing leases and then calling refresh. Refresh reconciles the lease
 * map against what UsbManager currently lists. Backend callbacks are reposted to the main thread
 * and dropped after close, and every public method and the constructor must run on the main
 * looper.
 */
package com.nortevo.usbdisplay

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class UsbDisplayManager internal constructor(
    context: Context,
    private val backends: List<UsbDisplayBackend>,
    private val changed: () -> Unit,
    private val failed: (String) -> Unit,
) : AutoCloseable {
    private val context = context.applicationContext
    private val usb = this.context.getSystemService(UsbManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val permissionAction = context.packageName + ".USB_DISPLAY_PERMISSION"
    /**
     * Keyed by USB device name or by the accessory id from accessoryName; a key exists only while
     * a backend has attached and its connection is open.
     */
    private val leases = LinkedHashMap<String, Lease>()
    private var closed = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Events that still arrive after close are ignored.
            if (closed) return
            if (intent.action == UsbManager.ACTION_USB_ACCESSORY_DETACHED) {
                // A detached accessory is released by its composite id; the following refresh
                // drops any other lease whose item is no longer listed.
                intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
                    ?.let { release(accessoryName(it)) }
            }
            refresh()
        }
    }

    init {
        checkMain()
        // Backend ids must be unique, because devices and error messages identify a backend only
        // by its id.
        require(backends.map { it.id }.distinct().size == backends.size)
        val filter = UsbDisplayEvents.filter(permissionAction)
        // From Android 13 the export state must be declared; an unexported receiver gets system
        // broadcasts and this package's own permission PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            this.context.registerReceiver(receiver, filter)
        }
        // If any backend start or the first refresh throws, the receiver and started backends are
        // torn down and the error is rethrown, with backend close failures attached to it as
        // suppressed.
        try {
            backends.forEach { backend ->
                backend.start(
                    changed = { main.post { if (!closed) changed() } },
                    failed = { error -> main.post { if (!closed) failed(error) } },
                )
            }
            // The first refresh claims devices whose permission was already granted.
            refresh()
        } catch (error: Throwable) {
            closed = true
            this.context.unregisterReceiver(receiver)
            backends.forEach { runCatching { it.close() }.onFailure(error::addSuppressed) }
            leases.values.forEach { it.release() }
            leases.clear()
            throw error
        }
    }

    private fun checkMain() = check(Looper.myLooper() == main.looper)

    fun devices(): List<UsbDisplayDevice> {
        checkMain()
        // Each device goes to the first backend whose supports accepts it, so list order sets
        // priority. For example, a null productName with vendor 0x17e9 and product 0x4301 is
        // labelled "USB display (17e9:4301)".
        val usbDevices = usb.deviceList.values.mapNotNull { device ->
            backends.firstOrNull { it.supports(device) }?.let { backend ->
                UsbDisplayDevice(
                    device.deviceName,
                    String.format("%s (%04x:%04x)", device.productName ?: "USB display", device.vendorId, device.productId),
                    backend.id,
                    usb.hasPermission(device),
                    leases.containsKey(device.deviceName),
                )
            }
        }
        // Accessories are matched only against backends that implement UsbAccessoryDisplayBackend.
        val accessories = accessories().mapNotNull { accessory ->
            backends.filterIsInstance<UsbAccessoryDisplayBackend>().firstOrNull { it.supports(accessory) }?.let { backend ->
                val id = accessoryName(accessory)
                UsbDisplayDevice(id, accessory.manufacturer + " / " + accessory.model, backend.id, usb.hasPermission(accessory), leases.containsKey(id))
            }
        }
        return usbDevices + accessories
    }

    @Suppress("DEPRECATION")
    private fun accessories(): List<UsbAccessory> = usb.accessoryList?.toList().orEmpty()
    /**
     * Accessories have no device path, so this string is their id in leases, devices and
     * requestPermission; accessories with equal manufacturer, model and version share one id.
     */
    private fun accessoryName(accessory: UsbAccessory): String =
        "accessory:${accessory.manufacturer}:${accessory.model}:${accessory.version}"

    fun requestPermission(name: String) {
        checkMain()
        check(!closed)
        // The name is tried first as an accessory id, then as a device path; an unknown name
        // throws IllegalArgumentException, and an unsupported item fails require.
        accessories().firstOrNull { accessoryName(it) == name }?.let { accessory ->
            require(backends.filterIsInstance<UsbAccessoryDisplayBackend>().any { it.supports(accessory) })
            usb.requestPermission(
                accessory,
                PendingIntent.getBroadcast(
                    context,
                    name.hashCode(),
                    Intent(permissionAction).setPackage(context.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            return
        }
        val device = usb.deviceList[name] ?: throw IllegalArgumentException("USB device disconnected")
        require(backends.any { it.supports(device) })
        usb.requestPermission(
            device,
            PendingIntent.getBroadcast(
                context,
                device.deviceId,
                Intent(permissionAction).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }

    fun refresh() {
        checkMain()
        if (closed) return
        val present = usb.deviceList
        val presentAccessories = accessories().associateBy(::accessoryName)
        // Keys are copied first because release removes entries from the map while iterating.
        leases.keys.toList().forEach { if (!present.containsKey(it) && !presentAccessories.containsKey(it)) release(it) }
        present.values.forEach { device ->
            if (leases.containsKey(device.deviceName) || !usb.hasPermission(device)) return@forEach
            val backend = backends.firstOrNull { it.supports(device) } ?: return@forEach
            val connection = usb.openDevice(device)
            if (connection == null) {
                failed("Cannot open USB device ${device.deviceName}")
                return@forEach
            }
            // On attach failure the connection is closed and no lease is stored, so the next
            // refresh tries again.
            try {
                backend.attach(device, connection)
                leases[device.deviceName] = Lease(backend) { connection.close() }
            } catch (error: Exception) {
                connection.close()
                failed("${backend.id}: ${error.message}")
            }
        }
        presentAccessories.forEach { (id, accessory) ->
            if (leases.containsKey(id) || !usb.hasPermission(accessory)) return@forEach
            val backend = backends.filterIsInstance<UsbAccessoryDisplayBackend>().firstOrNull { it.supports(accessory) } ?: return@forEach
            val fd = usb.openAccessory(accessory)
            if (fd == null) {
                failed("Cannot open USB accessory $id")
                return@forEach
            }
            try {
                backend.attach(accessory, fd)
                leases[id] = Lease(backend, fd::close)
            } catch (error: Exception) {
                fd.close(); failed("${backend.id}: ${error.message}")
            }
        }
        // Called once per refresh, even when nothing changed.
        changed()
    }

    /**
     * The lease is removed before detach, so an unknown id does nothing; detach errors are
     * reported, and the connection is still closed in finally.
     */
    private fun release(id: String) {
        val lease = leases.remove(id) ?: return
        try {
            lease.backend.detach(id)
        } catch (error: Exception) {
            failed("USB detach: ${error.message}")
        } finally {
            lease.release()
        }
    }

    fun outputs(): List<DisplayOutput> {
        checkMain()
        // Concatenates every backend's outputs in backend order.
        return backends.flatMap { it.outputs() }
    }

    fun open(outputId: String, mode: DisplayMode): DisplaySession {
        checkMain(); check(!closed)
        // single throws unless exactly one backend lists outputId, so unknown or duplicated ids
        // fail here.
        val backend = backends.single { candidate -> candidate.outputs().any { it.id == outputId } }
        return backend.open(outputId, mode)
    }

    override fun close() {
        checkMain()
        if (closed) return
        closed = true
        // Unregistering first stops refresh from running during shutdown; leases are then closed
        // without calling detach.
        context.unregisterReceiver(receiver)
        // The first backend failure is rethrown; later ones are attached to it as suppressed.
        var failure: Throwable? = null
        backends.forEach { backend -> runCatching { backend.close() }.onFailure { failure?.addSuppressed(it) ?: run { failure = it } } }
        leases.values.forEach { it.release() }
        leases.clear()
        failure?.let { throw it }
    }

    /**
     * Pairs the backend to notify on detach with the closer for the connection it received.
     */
    private data class Lease(val backend: UsbDisplayBackend, val release: () -> Unit)
}
