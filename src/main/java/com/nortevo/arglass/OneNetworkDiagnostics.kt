/*
 * Builds a JSON snapshot of the attached USB devices and of the phone's network state at a named
 * stage, and passes it as a string to ArGlassesDiagnostics.recordOneNetworkObservation. record is
 * the entry point. It calls describeDevice for each attached device, and again for a selected
 * device that has left the device list. It then calls networks for connectivity and kernel
 * interface data. Each section sits in its own runCatching, so a failure becomes an error field
 * rather than losing the snapshot, and the object keeps no state between calls.
 */
package com.nortevo.arglass

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject

object OneNetworkDiagnostics {
    /**
     * Never throws. The outer runCatching turns any failure, including one from initialize or from
     * the final recording call, into a warning log. The exception field is added only when error
     * is non-null.
     */
    fun record(
        context: Context,
        selected: UsbDevice?,
        stage: String,
        detail: String = "",
        error: Throwable? = null,
    ) {
        runCatching {
            ArGlassesDiagnostics.initialize(context)
            // Two clocks are stored: wall time, and the elapsed realtime clock, which keeps
            // counting when the wall clock is changed.
            val payload = JSONObject()
                .put("wallMs", System.currentTimeMillis())
                .put("elapsedMs", SystemClock.elapsedRealtime())
                .put("pid", Process.myPid())
                .put("stage", stage)
                .put("detail", detail)
            error?.let { payload.put("exception", it.stackTraceToString()) }

            val usb = context.getSystemService(UsbManager::class.java)
            // Only the selection's name is stored here. Its full description appears inside
            // usbDevices while attached, or under detachedSelection once it has left the list.
            payload.put("selectedDevice", selected?.deviceName ?: JSONObject.NULL)
            runCatching {
                // Sorting by device name keeps the device order the same across snapshots, so two
                // payloads can be compared entry by entry.
                val attached = usb.deviceList.values.sortedBy { it.deviceName }
                val devices = attached.map { device ->
                    runCatching {
                        // If describing one device fails, that entry holds only its name and the
                        // stack trace, and the other devices are still listed.
                        describeDevice(usb, device, selected?.deviceName == device.deviceName)
                    }.getOrElse { JSONObject()
                        .put("deviceName", device.deviceName)
                        .put("error", it.stackTraceToString()) }
                }
                payload.put("usbDevices", JSONArray(devices))
                // The selection still counts as attached only if name, vendor and product all match.
                payload.put(
                    "selectedStillAttached",
                    selected?.let { current ->
                        attached.any {
                            it.deviceName == current.deviceName &&
                                it.vendorId == current.vendorId &&
                                it.productId == current.productId
                        }
                    } ?: JSONObject.NULL,
                )
                // A selection no longer in the device list is still described on its own.
                selected?.takeIf { current ->
                    attached.none { it.deviceName == current.deviceName }
                }?.let { detached ->
                    payload.put("detachedSelection", describeDevice(usb, detached, selected = true))
                }
            }.onFailure { payload.put("usbError", it.stackTraceToString()) }

            // Network failures are caught apart from USB failures, so either section can be
            // missing without losing the other.
            payload.put("network", runCatching { networks(context) }.getOrElse {
                JSONObject().put("error", it.stackTraceToString())
            })
            ArGlassesDiagnostics.recordOneNetworkObservation(payload.toString())
        }.onFailure {
            Log.w("OneNetworkSelection", "Cannot record network evidence stage=$stage", it)
        }
    }

    /**
     * Reports identifiers, permission, catalog match, and every configuration with its interfaces
     * and endpoints. It also reports the interface ids that pass the network check and, for the
     * selected device only, the raw descriptor bytes.
     */
    @SuppressLint("NewApi")
    private fun describeDevice(
        usb: UsbManager,
        device: UsbDevice,
        selected: Boolean,
    ): JSONObject {
        val result = JSONObject()
            .put("deviceName", device.deviceName)
            .put("vid", device.vendorId)
            .put("pid", device.productId)
            .put("selected", selected)
            .put("permission", usb.hasPermission(device))
            .put("class", device.deviceClass)
            .put("subclass", device.deviceSubclass)
            .put("protocol", device.deviceProtocol)
            .put("catalogModel", ArGlassesCatalog.identify(device)?.id ?: JSONObject.NULL)
        val configs = JSONArray()
        for (configIndex in 0 until device.configurationCount) {
            val config = device.getConfiguration(configIndex)
            val configObject = JSONObject()
                .put("id", config.id)
                .put("maxPower", config.maxPower)
                .put("selfPowered", config.isSelfPowered)
                .put("remoteWakeup", config.isRemoteWakeup)
            val interfaces = JSONArray()
            for (interfaceIndex in 0 until config.interfaceCount) {
                val current = config.getInterface(interfaceIndex)
                // The same isNetworkInterface check decides networkCandidate here and
                // ownershipCandidates below, so the two fields agree for a given interface.
                val candidate = OneNetworkConnection.isNetworkInterface(current)
                interfaces.put(
                    JSONObject()
                        .put("index", interfaceIndex)
                        .put("id", current.id)
                        .put("alternateSetting", current.alternateSetting)
                        .put("class", current.interfaceClass)
                        .put("subclass", current.interfaceSubclass)
                        .put("protocol", current.interfaceProtocol)
                        .put("networkCandidate", candidate)
                        .put(
                            "candidateReason",
                            when {
                                // The CDC data test comes first, so a CDC data interface gets that
                                // label whether or not it is a candidate. The ECM/NCM label goes
                                // to any other accepted interface, and the exclusion text goes to
                                // everything else.
                                current.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA -> "CDC data"
                                candidate -> "CDC ECM/NCM control"
                                else -> "class/subclass excluded by ownership check"
                            },
                        )
                        .put(
                            "endpoints",
                            JSONArray().also { endpoints ->
                                for (endpointIndex in 0 until current.endpointCount) {
                                    val endpoint = current.getEndpoint(endpointIndex)
                                    endpoints.put(
                                        JSONObject()
                                            .put("address", endpoint.address)
                                            .put("attributes", endpoint.attributes)
                                            .put("direction", endpoint.direction)
                                            .put("type", endpoint.type)
                                            .put("maxPacketSize", endpoint.maxPacketSize)
                                            .put("interval", endpoint.interval),
                                    )
                                }
                            },
                        ),
                )
            }
            configObject.put("interfaces", interfaces)
            configs.put(configObject)
        }
        result.put("configurations", configs)
        // This walks the device-level interface list rather than each configuration. distinct then
        // folds alternate settings that share an id: interfaces at indices 0 and 1, both with id 1
        // and both accepted, give [1].
        val networkCandidates = (0 until device.interfaceCount)
            .filter { OneNetworkConnection.isNetworkInterface(device.getInterface(it)) }
        val ownershipCandidates = networkCandidates
            .map { device.getInterface(it).id }
            .distinct()
        result.put("ownershipCandidates", JSONArray(ownershipCandidates))

        // Raw descriptors are read only for the selected device, because reading them means
        // opening a connection, which needs permission.
        if (selected) {
            if (!usb.hasPermission(device)) {
                result.put("rawDescriptorsStatus", "permission-denied")
            } else {
                val rawResult = runCatching {
                    // A null from openDevice becomes an IllegalStateException via error, and a
                    // null rawDescriptors throws at !!. Both end in the failed status. The finally
                    // block releases the connection even in the second case.
                    val connection = usb.openDevice(device)
                        ?: error("openDevice returned null")
                    try {
                        connection.rawDescriptors!!
                    } finally {
                        connection.close()
                    }
                }
                rawResult.onSuccess { descriptors ->
                    result.put("rawDescriptorsStatus", if (descriptors.isEmpty()) "empty" else "captured")
                    result.put("rawDescriptorsBytes", descriptors.size)
                    // Each byte is masked to 0..255 before formatting, so signed bytes print as
                    // two hex digits: -1 becomes ff.
                    result.put(
                        "rawDescriptorsHex",
                        descriptors.joinToString("") { "%02x".format(it.toInt() and 0xff) },
                    )
                }.onFailure {
                    result.put("rawDescriptorsStatus", "failed")
                    result.put("rawDescriptorsError", it.stackTraceToString())
                }
            }
        }
        return result
    }

    /**
     * Reports the process-bound network and the active network. It also lists every kernel
     * interface with its addresses as address/prefix, and every network ConnectivityManager knows
     * with its transports, capabilities and link properties.
     */
    private fun networks(context: Context): JSONObject {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val result = JSONObject()
            .put("boundNetwork", connectivity.boundNetworkForProcess?.toString() ?: JSONObject.NULL)
            .put("activeNetwork", connectivity.activeNetwork?.toString() ?: JSONObject.NULL)
        // A failure while listing kernel interfaces is stored as kernelInterfacesError, and the
        // connectivity part below still runs.
        runCatching {
            val interfaces = JSONArray()
            // getNetworkInterfaces can return null; orEmpty treats that as an empty list instead
            // of an error.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().forEach { network ->
                interfaces.put(
                    JSONObject()
                        .put("name", network.name)
                        .put("index", network.index)
                        .put("up", network.isUp)
                        .put("loopback", network.isLoopback)
                        .put("mtu", network.mtu)
                        .put("addresses", JSONArray(network.interfaceAddresses.map {
                            "${it.address.hostAddress}/${it.networkPrefixLength}"
                        })),
                )
            }
            result.put("kernelInterfaces", interfaces)
        }.onFailure { result.put("kernelInterfacesError", it.stackTraceToString()) }
        val networks = JSONArray()
        connectivity.allNetworks.forEach { network ->
            val item = JSONObject().put("id", network.toString())
            runCatching {
                // Capabilities and link properties can be null for a network that disappeared
                // after allNetworks was read. The safe calls then pass null, and JSONObject.put
                // removes the key for a null value, so such an entry may keep only its id.
                val capabilities = connectivity.getNetworkCapabilities(network)
                val properties = connectivity.getLinkProperties(network)
                item
                    .put("ethernet", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    .put("vpn", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    .put("wifi", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    .put("internet", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    .put("validated", capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    .put("interface", properties?.interfaceName)
                    .put("mtu", properties?.mtu)
                    .put("addresses", JSONArray(properties?.linkAddresses?.map { it.toString() }.orEmpty()))
                    .put("routes", JSONArray(properties?.routes?.map { it.toString() }.orEmpty()))
            }.onFailure { item.put("error", it.stackTraceToString()) }
            // Every network is appended, including one whose lookup failed, which then carries an
            // error field next to its id.
            networks.put(item)
        }
        return result.put("networks", networks)
    }
}
