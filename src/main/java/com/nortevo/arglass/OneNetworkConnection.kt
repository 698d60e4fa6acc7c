/*
 * Decides how the process reaches the One glasses: through an Android system network that a native
 * probe finds reachable, or through a USB network link that the process opens and configures
 * itself. open() holds an Ethernet network request and probes the system route for a grace period.
 * It falls back to USB only when the caller forces it, a VPN blocks the route, or no Android
 * network has the address. Before taking USB it checks which driver owns each network interface.
 * The returned connection owns the Ethernet request or the USB link and releases it once on
 * close(); every step checks cancellation and records diagnostics.
 */
package com.nortevo.arglass

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.BooleanSupplier

/**
 * Built only by open(): a SYSTEM connection carries the Ethernet request and no USB link, and a
 * USB_COMPATIBILITY connection carries the USB link with no Ethernet request.
 */
internal class OneNetworkConnection private constructor(
    val backend: Backend,
    val reason: String,
    private val usb: OneUsbNetwork? = null,
    private val ethernet: EthernetRequest? = null,
) : Closeable {
    /**
     * Makes close() run its teardown once, even if it is called repeatedly or from several
     * threads.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Null for the SYSTEM backend, which has no USB link.
     */
    val brokerAddress: String? get() = usb?.getAddress()

    val description: String get() = "One 网络：$backend ($reason)"

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        try {
            if (usb != null) {
                // Clears the process address set in open() before the link it points to is closed.
                OneUsbNetwork.configureProcess(null)
                usb.close()
            }
        } finally {
            // In finally, so the Ethernet request is released and the release is logged even when
            // USB teardown throws.
            ethernet?.close()
            record("released backend=$backend")
        }
    }

    enum class Backend { SYSTEM, USB_COMPATIBILITY }

    /**
     * AUTO probes the system network and may fall back to USB, SYSTEM fails instead of falling
     * back, and USB_COMPATIBILITY skips the probe and the Ethernet request.
     */
    enum class Policy { AUTO, SYSTEM, USB_COMPATIBILITY }

    /**
     * error is the errno from the native probe, where 0 means success; vpnBlocked is true only
     * when vpnBlocksRoute judged the failure to be caused by a VPN.
     */
    private data class SystemProbe(
        val error: Int,
        val vpnBlocked: Boolean = false,
    )

    /**
     * Holds an Ethernet request that does not require internet capability for as long as it is
     * open. If the manager is null or the request throws, callback stays null and close() does
     * nothing.
     */
    internal class EthernetRequest(private val manager: ConnectivityManager?) : Closeable {
        private var callback: ConnectivityManager.NetworkCallback? = null

        init {
            if (manager != null) {
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                // The callback has no overrides; it exists only so the request stays registered
                // until it is unregistered.
                val requested = object : ConnectivityManager.NetworkCallback() {}
                try {
                    manager.requestNetwork(request, requested)
                    callback = requested
                } catch (e: RuntimeException) {
                    record("Android Ethernet request unavailable: ${e.javaClass.simpleName}")
                }
            }
        }

        override fun close() {
            val current = callback ?: return
            // Cleared before unregistering, so a second close(), such as the one in open()'s catch
            // after the USB path closed it, returns at once.
            callback = null
            try {
                manager?.unregisterNetworkCallback(current)
            } catch (e: RuntimeException) {
                record("Android Ethernet request release failed: ${e.javaClass.simpleName}")
            }
        }
    }

    companion object {
        private const val TAG = "OneNetworkSelection"
        private const val LOCAL_ADDRESS = "169.254.2.10"
        private const val ANDROID_GRACE_MS = 3_000L

        @JvmStatic
        @Throws(IOException::class)
        fun open(
            context: Context,
            device: UsbDevice,
            policy: Policy,
            cancelled: BooleanSupplier,
        ): OneNetworkConnection {
            ArGlassesDiagnostics.initialize(context)
            OneNetworkDiagnostics.record(
                context,
                device,
                "selection-start",
                "policy=$policy",
            )
            checkCancelled(cancelled)
            // Names the step that was running, for the failure record in the catch block.
            var stage = "system-probe"
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val ethernet = if (policy == Policy.USB_COMPATIBILITY) null else EthernetRequest(connectivity)
            return try {
                val probe = if (policy == Policy.USB_COMPATIBILITY) {
                    null
                } else {
                    awaitSystemNetwork(connectivity, cancelled)
                }
                probe?.let { record("system probe completed errno=${it.error} vpnBlocked=${it.vpnBlocked}") }
                checkCancelled(cancelled)
                // Examples: with policy SYSTEM, errno 111 throws. Errno 0 picks SYSTEM. In AUTO,
                // an errno other than EADDRNOTAVAIL without a VPN block throws instead of taking
                // USB. Otherwise, meaning a forced USB policy, a VPN block, or EADDRNOTAVAIL after
                // the grace period, the code goes to USB.
                when {
                    policy == Policy.SYSTEM && probe?.error != 0 ->
                        throw IOException("One system network unavailable errno=${probe?.error}")
                    probe?.error == 0 -> {
                        record("selected=SYSTEM reason=control TCP reachable")
                        OneNetworkDiagnostics.record(
                            context,
                            device,
                            "selected-system",
                            "control TCP reachable",
                        )
                        OneNetworkConnection(Backend.SYSTEM, "control TCP reachable", ethernet = ethernet)
                    }
                    // Only EADDRNOTAVAIL counts as no usable Android network; any other unblocked
                    // failure leaves USB untouched.
                    probe != null && !probe.vpnBlocked && probe.error != OsConstants.EADDRNOTAVAIL ->
                        throw IOException(
                            "One system network exists but control TCP failed " +
                                "errno=${probe.error}; USB takeover not justified",
                        )
                    else -> {
                        val reason = if (policy == Policy.USB_COMPATIBILITY) {
                            "explicit USB override"
                        } else if (probe?.vpnBlocked == true) {
                            "VPN_BLOCKED errno=${probe.error}"
                        } else {
                            "NO_ANDROID_NETWORK after ${ANDROID_GRACE_MS}ms"
                        }
                        checkCancelled(cancelled)
                        stage = "usb-ownership-check"
                        OneNetworkDiagnostics.record(context, device, stage, reason)
                        val usbManager = context.getSystemService(UsbManager::class.java)
                        // Throws before any USB setup if the interfaces are held by another owner
                        // or have an unknown owner.
                        verifyUsbOwnership(usbManager, device)
                        // Releases the Ethernet request before the USB link is opened.
                        ethernet?.close()
                        checkCancelled(cancelled)
                        stage = "usb-start"
                        // From here on, any failure closes usb. A close failure is attached as
                        // suppressed to the original exception, so the original error is what gets
                        // thrown.
                        val usb = OneUsbNetwork.open(context, device)
                        try {
                            checkCancelled(cancelled)
                            try {
                                OneUsbNetwork.configureProcess(usb.getAddress())
                                record("selected=USB_COMPATIBILITY reason=$reason")
                                OneNetworkDiagnostics.record(context, device, "selected-usb", reason)
                                OneNetworkConnection(
                                    Backend.USB_COMPATIBILITY,
                                    reason,
                                    usb = usb,
                                )
                            } catch (failure: Throwable) {
                                // Set only when configuring the process or building the connection
                                // fails, not when the cancellation check just before it fails.
                                stage = "usb-configure-process"
                                throw failure
                            }
                        } catch (failure: Throwable) {
                            runCatching { usb.close() }.exceptionOrNull()?.let(failure::addSuppressed)
                            throw failure
                        }
                    }
                }
            } catch (failure: Throwable) {
                // Releases the Ethernet request on every failure path. The callback is already
                // null if the USB path closed it.
                ethernet?.close()
                record("selection failed stage=$stage: ${failure.javaClass.name}: ${failure.message}")
                OneNetworkDiagnostics.record(
                    context,
                    device,
                    "selection-failed",
                    "policy=$policy failedStage=$stage",
                    failure,
                )
                throw failure
            }
        }

        private fun awaitSystemNetwork(
            manager: ConnectivityManager,
            cancelled: BooleanSupplier,
        ): SystemProbe {
            val start = SystemClock.uptimeMillis()
            // Probes repeat about every 100 ms. After a failure the loop stops at the first probe
            // that ends at or after start plus 3000 ms, so the total wait can exceed the grace
            // period by one probe's duration.
            val deadline = SystemClock.uptimeMillis() + ANDROID_GRACE_MS
            while (true) {
                checkCancelled(cancelled)
                val error = NativeBridge.xrealOneProbeSystemNetwork(500)
                record("system probe elapsedMs=${SystemClock.uptimeMillis() - start} errno=$error")
                if (error == 0) return SystemProbe(0)
                // A VPN verdict ends the wait at once rather than retrying until the deadline.
                val vpnBlocked = vpnBlocksRoute(manager, error)
                if (vpnBlocked || SystemClock.uptimeMillis() >= deadline) {
                    return SystemProbe(error, vpnBlocked)
                }
                SystemClock.sleep(100)
            }
        }

        private fun verifyUsbOwnership(manager: UsbManager, device: UsbDevice) {
            // check throws IllegalStateException, which open() records and rethrows like the
            // IOExceptions.
            check(manager.hasPermission(device)) { "One USB network requires Android USB permission" }
            val interfaces = (0 until device.interfaceCount)
                .map(device::getInterface)
                .filter(::isNetworkInterface)
            // distinct() because alternate settings of one interface share an id and appear as
            // separate UsbInterface objects.
            val interfaceIds = interfaces.map(UsbInterface::getId).distinct().toIntArray()
            check(interfaceIds.isNotEmpty()) { "One USB network interfaces not found" }
            val connection = manager.openDevice(device)
                ?: throw IllegalArgumentException("Cannot inspect One USB ownership")
            // The device connection is only needed to read driver ownership and is closed even if
            // the native call throws.
            val drivers = try {
                NativeBridge.xrealOneUsbInterfaceDrivers(connection.fileDescriptor, interfaceIds)
            } finally {
                connection.close()
            }
            // The code below pairs each id with the driver at the same index, so the counts must
            // match.
            check(drivers.size == interfaceIds.size) { "Incomplete One USB ownership result" }
            record(
                "USB ownership " +
                    interfaceIds.zip(drivers.toList()).joinToString { "${it.first}:${it.second}" },
            )
            // Claimed by usbfs or with an unknown owner counts as occupied; any other driver name
            // lets the takeover go ahead.
            val occupied = drivers.any { it == "usbfs" || it.startsWith("unknown:") }
            if (occupied) {
                throw IOException(
                    "One USB network interfaces occupied or ownership unknown; no automatic takeover",
                )
            }
        }

        // CDC communication interfaces with the ECM (6) or NCM (13) subclass, or CDC data interfaces.
        internal fun isNetworkInterface(intf: UsbInterface): Boolean =
            intf.interfaceClass == UsbConstants.USB_CLASS_COMM && intf.interfaceSubclass in setOf(6, 13) ||
                intf.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA

        // True when an active VPN appears to prevent routing to the local glasses link.
        private fun vpnBlocksRoute(manager: ConnectivityManager?, connectError: Int): Boolean {
            if (manager == null) return false
            val networks = manager.allNetworks
            val hasVpn = networks.any { manager.isVpn(it) }
            // Without any VPN network, a failure is never blamed on a VPN.
            if (!hasVpn) return false
            // Permission errors on connect while a VPN is active count as blocked without further
            // checks.
            if (connectError == OsConstants.EPERM || connectError == OsConstants.EACCES) {
                return true
            }
            // Otherwise it looks for a non-VPN network that has the local link address and tries
            // to bind a socket to it. An EPERM anywhere in the exception's cause chain, or named
            // in a message, means the VPN denies that network.
            for (network in networks) {
                if (manager.isVpn(network)) continue
                val properties = manager.getLinkProperties(network) ?: continue
                val usesLocal = properties.linkAddresses?.any {
                    it.address.hostAddress == LOCAL_ADDRESS
                } == true
                if (!usesLocal) continue
                try {
                    // The socket is only used for the bind attempt, and use closes it whether
                    // binding succeeds or fails.
                    Socket().use(network::bindSocket)
                } catch (e: IOException) {
                    val eperm = e.causeChain().any {
                        (it as? ErrnoException)?.errno == OsConstants.EPERM ||
                            it.message?.contains("EPERM") == true
                    }
                    if (eperm) return true
                }
            }
            return false
        }

        private fun ConnectivityManager.isVpn(network: Network): Boolean =
            getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

        private fun Throwable.causeChain(): Sequence<Throwable> =
            generateSequence(this) { it.cause }

        private fun checkCancelled(cancelled: BooleanSupplier) {
            // Interruption is also treated as cancellation, and both surface as an IOException
            // that open() records as a selection failure.
            if (cancelled.asBoolean || Thread.currentThread().isInterrupted) {
                throw IOException("One network selection cancelled")
            }
        }

        /**
         * Writes each message to logcat and to the glasses diagnostics log, where it is prefixed
         * with "One network".
         */
        private fun record(message: String) {
            Log.i(TAG, message)
            ArGlassesDiagnostics.recordEvent("One network $message")
        }
    }
}
