/*
 * Collects mDNS (DNS-SD) records for AirPlay-style receivers and writes a diagnostic JSON snapshot
 * plus a one-line summary for a chosen receiver. Resolved services are flattened to JSON objects
 * holding type, name, host, port and lowercased TXT attributes, and are kept in a shared cache of
 * at most 128 entries. resolveForDebug runs a fresh timed discovery through Recorder, picks a
 * receiver whose service name matches the target, and writes a snapshot of that scan. The public
 * writeSnapshot uses the cache instead. Both snapshots hold only the services tied to the receiver
 * by name or device id.
 */
package com.nortevo.arctrl.airplay

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AirPlayMdnsDiagnostics {
    private const val TAG = "ArctrlAirPlayMdns"
    private val SERVICE_TYPES = arrayOf(
        "_airplay._tcp.",
        "_raop._tcp.",
        "_leboremote._tcp.",
        "_db_cast_screen._tcp.",
    )
    /**
     * Guards cachedServices, which is filled from the main thread by resolve callbacks and read by
     * writeSnapshot from any thread.
     */
    private val cacheLock = Any()
    private val cachedServices = mutableListOf<JSONObject>()

    @JvmStatic
    fun remember(serviceInfo: NsdServiceInfo) {
        val value = serviceToJson(serviceInfo)
        synchronized(cacheLock) {
            // A service seen again replaces its old entry and moves to the end, so the list stays
            // ordered from least to most recently resolved.
            cachedServices.removeAll { serviceKey(it) == serviceKey(value) }
            cachedServices.add(value)
            // Keeps at most 128 entries by dropping the oldest from the front.
            while (cachedServices.size > 128) {
                cachedServices.removeAt(0)
            }
        }
    }

    /**
     * Blocks the calling thread for the whole scan, at least 500 ms, while discovery and resolves
     * run on the main looper; returns null when nothing matches targetName.
     */
    fun resolveForDebug(context: Context, targetName: String, timeoutMs: Long = 6_000L):
        AirPlayReceiverDiscovery.Receiver? {
        val appContext = context.applicationContext ?: context
        val services = Recorder(appContext, timeoutMs).record()
        val receiver = receiverFromServices(services, targetName) ?: return null
        writeSnapshot(appContext, receiver, services)
        return receiver
    }

    fun writeSnapshot(context: Context, receiver: AirPlayReceiverDiscovery.Receiver) {
        // Each entry is copied by reparsing its text, so the snapshot never shares objects that
        // remember may replace later.
        val cached = synchronized(cacheLock) { cachedServices.map { JSONObject(it.toString()) } }
        writeSnapshot(context.applicationContext ?: context, receiver, cached)
    }

    private fun writeSnapshot(
        context: Context,
        receiver: AirPlayReceiverDiscovery.Receiver,
        services: List<JSONObject>,
    ) {
        // Only services tied to the receiver by name or device id go into the file, so unrelated
        // devices on the network are left out.
        val root = buildJson(receiver, filterServicesForReceiver(services, receiver))
        AirPlayDiagnostics.writeSidecarText(context, "mdns/mdns.json", root.toString(2) + "\n")
        // Counts the filtered services that went into the file, not everything discovered.
        val countServices = root.optJSONArray("services")?.length() ?: 0
        AirPlayDiagnostics.appendMdnsSummary(
            context,
            "services=$countServices targetHost=${receiver.host} selectedPort=${receiver.port} " +
                "targetName=${receiver.name} raopPort=${receiver.raopPort} mirrorPort=${receiver.mirrorPort}",
        )
    }

    private fun receiverFromServices(services: List<JSONObject>, targetName: String):
        AirPlayReceiverDiscovery.Receiver? {
        // Names are compared after trimming and removing backslashes, so a blank target matches
        // nothing.
        val normalizedName = normalizeServiceName(targetName)
        if (normalizedName.isEmpty()) return null
        val nameMatches = services.filter { serviceMatchesName(it, normalizedName) }
        if (nameMatches.isEmpty()) return null

        val airplay = nameMatches.firstOrNull { it.optString("type").startsWith("_airplay._tcp") }
        val lebo = nameMatches.firstOrNull { it.optString("type").startsWith("_leboremote._tcp") }
        // The device id comes from the AirPlay TXT "deviceid", then the Lebo "devicemac", then the
        // RAOP name prefix, taking the first that is not blank.
        val targetDeviceId = airplay?.optJSONObject("txt")?.optString("deviceid").orEmpty().ifBlank {
            lebo?.optJSONObject("txt")?.optString("devicemac").orEmpty()
        }.ifBlank {
            deviceIdFromRaopName(
                nameMatches.firstOrNull { it.optString("type").startsWith("_raop._tcp") }?.optString("name").orEmpty(),
            )
        }
        // Widens the search from name matches to every service carrying the same device id; if the
        // id is empty and no name matches, the name matches are kept.
        val deviceServices = services.filter {
            serviceBelongsToDeviceOrName(it, normalizedName, normalizeDeviceId(targetDeviceId))
        }.ifEmpty { nameMatches }
        val raop = deviceServices.firstOrNull { it.optString("type").startsWith("_raop._tcp") }
        val deviceAirplay = deviceServices.firstOrNull { it.optString("type").startsWith("_airplay._tcp") }
        val deviceLebo = deviceServices.firstOrNull { it.optString("type").startsWith("_leboremote._tcp") }
        // The RAOP record is preferred for host and port, then AirPlay, then Lebo; with none of
        // these the lookup fails.
        val service = raop ?: deviceAirplay ?: deviceLebo ?: return null

        val host = service.optString("host")
        val devicePort = service.optInt("port")
        // TXT data for the receiver comes from the device's AirPlay record, then the name-matched
        // AirPlay record, then the chosen service, else an empty object.
        val serviceTxt = deviceAirplay?.optJSONObject("txt") ?: airplay?.optJSONObject("txt")
            ?: service.optJSONObject("txt") ?: JSONObject()
        val raopTxt = raop?.optJSONObject("txt") ?: JSONObject()
        val leboTxt = deviceLebo?.optJSONObject("txt") ?: JSONObject()
        // Without a RAOP record the port falls back to the Lebo TXT "raop" value; text outside
        // 1..65535, such as "0" or "70000", gives 0.
        val raopPort = raop?.optInt("port") ?: leboTxt.optString("raop").toIntOrNullInPortRange() ?: 0
        val mirrorPort = leboTxt.optString("mirror").toIntOrNullInPortRange() ?: 0
        // The display name falls back from AirPlay service name to chosen service name, then the
        // requested name, then the host address.
        val displayName = deviceAirplay?.optString("name").orEmpty().ifBlank {
            service.optString("name")
        }.ifBlank { targetName }.ifBlank { host }
        val deviceId = serviceTxt.optString("deviceid").ifBlank { targetDeviceId }
            .ifBlank { deviceIdFromRaopName(raop?.optString("name").orEmpty()) }
        val sourceVersion = serviceTxt.optString("srcvers").ifBlank { raopTxt.optString("vs") }
        val receiverVersion = serviceTxt.optString("rhd").ifBlank { raopTxt.optString("rhd") }
        val features = serviceTxt.optString("features").ifBlank { raopTxt.optString("ft") }
        return AirPlayReceiverDiscovery.Receiver(
            displayName,
            host,
            devicePort,
            serviceTxt.optString("model").ifBlank { raopTxt.optString("am") },
            serviceTxt.optString("rmodel"),
            raopTxt.optString("am").ifBlank { raopTxt.optString("rmodel") },
            deviceId,
            sourceVersion,
            receiverVersion,
            features,
            raopTxt.optString("ft"),
            parseFeatures(features),
            raopPort,
            mirrorPort,
            "",
        )
    }

    private fun filterServicesForReceiver(
        services: List<JSONObject>,
        receiver: AirPlayReceiverDiscovery.Receiver,
    ): List<JSONObject> {
        // Matches on the receiver's name and device id, so when a receiver has no name match or
        // id, services that share its id or name can still be excluded.
        val normalizedName = normalizeServiceName(receiver.name)
        val normalizedDeviceId = normalizeDeviceId(receiver.deviceId)
        return services.filter { serviceBelongsToDeviceOrName(it, normalizedName, normalizedDeviceId) }
    }

    private fun buildJson(
        receiver: AirPlayReceiverDiscovery.Receiver,
        services: List<JSONObject>,
    ): JSONObject {
        // Each service is copied before flags are added, so the caller's objects stay unchanged; a
        // port counts as matching if it equals the control, RAOP or mirror port.
        val normalizedServices = services.map { service ->
            val matchesHost = service.optString("host") == receiver.host
            val port = service.optInt("port")
            val matchesPort = port == receiver.port || port == receiver.raopPort || port == receiver.mirrorPort
            JSONObject(service.toString())
                .put("matches_target_host", matchesHost)
                .put("matches_selected_port", matchesPort)
        }.sortedWith(
            compareBy<JSONObject> { !it.optBoolean("matches_target_host") }
                .thenBy { it.optString("type") }
                .thenBy { it.optString("name") }
                .thenBy { it.optInt("port") },
        )
        val arr = JSONArray().apply { normalizedServices.forEach { put(it) } }
        return JSONObject()
            .put("target_host", receiver.host)
            .put("selected_control_port", receiver.port)
            .put(
                "receiver",
                JSONObject()
                    .put("name", receiver.name)
                    .put("model", receiver.model)
                    .put("device_id", receiver.deviceId)
                    .put("source_version", receiver.sourceVersion)
                    .put("receiver_version", receiver.receiverVersion)
                    .put("features", receiver.featuresText)
                    .put("raop_port", receiver.raopPort)
                    .put("mirror_port", receiver.mirrorPort),
            )
            .put("services", arr)
    }

    /**
     * Leading dots are trimmed from the type so the startsWith("_airplay._tcp") style checks
     * match; a missing host becomes an empty string.
     */
    private fun serviceToJson(serviceInfo: NsdServiceInfo): JSONObject {
        return JSONObject()
            .put("type", serviceInfo.serviceType.orEmpty().trimStart('.'))
            .put("name", serviceInfo.serviceName.orEmpty())
            .put("host", serviceInfo.host?.hostAddress.orEmpty())
            .put("port", serviceInfo.port)
            .put("txt", JSONObject(parseAttributes(serviceInfo)))
    }

    /**
     * Type, name, host and port joined with "|" identify a service for de-duplication in both the
     * cache and a recording.
     */
    private fun serviceKey(value: JSONObject): String {
        return listOf(
            value.optString("type"),
            value.optString("name"),
            value.optString("host"),
            value.optInt("port").toString(),
        ).joinToString("|")
    }

    /**
     * Keys are lowercased with Locale.US so lookups like "deviceid" and "srcvers" ignore case; a
     * null value becomes an empty string, and keys equal after lowercasing keep the last one seen.
     */
    private fun parseAttributes(serviceInfo: NsdServiceInfo): Map<String, String> {
        val result = mutableMapOf<String, String>()
        serviceInfo.attributes.forEach { (key, value) ->
            result[key.lowercase(Locale.US)] = value?.let { String(it, Charsets.UTF_8) }.orEmpty()
        }
        return result
    }

    /**
     * Turns the part before '@' into colon-separated pairs, e.g. "A1B2C3D4E5F6@Room" gives
     * "A1:B2:C3:D4:E5:F6"; no '@', or '@' first, gives "".
     */
    private fun deviceIdFromRaopName(name: String): String {
        val at = name.indexOf('@')
        if (at <= 0) return ""
        return name.substring(0, at).chunked(2).joinToString(":")
    }

    /**
     * Matches the whole name or the part after the first '@', so a RAOP name "A1B2@Room" matches
     * the target "Room".
     */
    private fun serviceMatchesName(service: JSONObject, normalizedName: String): Boolean {
        if (normalizedName.isEmpty()) return false
        val serviceName = normalizeServiceName(service.optString("name"))
        if (serviceName == normalizedName) return true
        val prefixEnd = serviceName.indexOf('@')
        if (prefixEnd >= 0 && serviceName.substring(prefixEnd + 1) == normalizedName) {
            return true
        }
        return false
    }

    private fun serviceBelongsToDeviceOrName(
        service: JSONObject,
        normalizedName: String,
        normalizedDeviceId: String,
    ): Boolean {
        if (serviceMatchesName(service, normalizedName)) return true
        // An empty device id must not match services whose own id is also empty, so the name check
        // is the only test left.
        if (normalizedDeviceId.isEmpty()) return false
        val txt = service.optJSONObject("txt") ?: JSONObject()
        // The TXT "deviceid" wins over "devicemac", and the RAOP name prefix is used only when
        // both are blank.
        val txtDeviceId = txt.optString("deviceid").ifBlank { txt.optString("devicemac") }
        val nameDeviceId = deviceIdFromRaopName(service.optString("name"))
        return normalizeDeviceId(txtDeviceId.ifBlank { nameDeviceId }) == normalizedDeviceId
    }

    private fun normalizeServiceName(value: String): String =
        value.trim().replace("\\", "")

    /**
     * Drops ':' and '-' and lowercases, so "AA:BB-CC" and "aabbcc" compare equal.
     */
    private fun normalizeDeviceId(value: String): String =
        value.replace(":", "").replace("-", "").lowercase(Locale.US)

    private fun String.toIntOrNullInPortRange(): Int? =
        toIntOrNull()?.takeIf { it in 1..65535 }

    /**
     * A value with exactly one comma is read as low and high 32-bit hex words, e.g. "0x10,0x2"
     * gives 0x2_0000_0010; any other form is parsed as one hex number.
     */
    private fun parseFeatures(value: String): Long {
        if (value.isBlank()) return 0L
        return try {
            val parts = value.split(",")
            when (parts.size) {
                2 -> {
                    // Masking keeps each half to 32 bits so a high word cannot spill into the low
                    // half.
                    val low = parseHex(parts[0]) and 0xFFFF_FFFFL
                    val high = parseHex(parts[1]) and 0xFFFF_FFFFL
                    low or (high shl 32)
                }
                else -> parseHex(value)
            }
        } catch (e: NumberFormatException) {
            0L
        }
    }

    private fun parseHex(value: String): Long {
        val clean = value.trim().lowercase(Locale.US).removePrefix("0x")
        return java.lang.Long.parseUnsignedLong(clean, 16)
    }

    /**
     * Runs one bounded discovery pass. start, stop, listener callbacks and resolves all run on the
     * main looper, while record waits on another thread; running, resolving, resolveQueue and
     * resolved are shared across both and guarded by lock.
     */
    private class Recorder(
        private val context: Context,
        private val timeoutMs: Long,
    ) {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val lock = Any()
        private val resolved = mutableListOf<JSONObject>()
        private val resolveQueue = ArrayDeque<NsdServiceInfo>()
        private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        private var nsdManager: NsdManager? = null
        private var multicastLock: WifiManager.MulticastLock? = null
        /**
         * Set by start and cleared by stop; while false, new finds and resolve results are
         * ignored.
         */
        private var running = false
        /**
         * True while a resolveNext chain is active, so each Recorder has at most one chain and
         * NsdManager sees one resolve at a time.
         */
        private var resolving = false
        /**
         * Counted down only when NsdManager is unavailable or when start's delayed timeout fires,
         * so record otherwise waits the full timeout.
         */
        private val latch = CountDownLatch(1)

        fun record(): List<JSONObject> {
            mainHandler.post { start() }
            // Uses the same at-least-500 ms bound as start's delayed countdown, so the await also
            // ends if start never runs.
            latch.await(timeoutMs.coerceAtLeast(500L), TimeUnit.MILLISECONDS)
            mainHandler.post { stop() }
            // Results are copied under the lock before stop runs; resolves that finish after this
            // point are not returned.
            return synchronized(lock) { resolved.map { JSONObject(it.toString()) } }
        }

        private fun start() {
            val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: run {
                latch.countDown()
                return
            }
            nsdManager = manager
            acquireMulticastLock()
            synchronized(lock) { running = true }
            // A listener is kept even if discoverServices throws, so stop will also try to stop it
            // and log any failure.
            SERVICE_TYPES.forEach { type ->
                val listener = createDiscoveryListener(type)
                listeners += listener
                try {
                    manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                } catch (e: RuntimeException) {
                    Log.w(TAG, "discoverServices failed type=$type", e)
                }
            }
            mainHandler.postDelayed({ latch.countDown() }, timeoutMs.coerceAtLeast(500L))
        }

        private fun stop() {
            val manager = nsdManager
            // Clearing running and the queue makes any pending resolveNext end its chain on its
            // next run.
            synchronized(lock) {
                running = false
                resolving = false
                resolveQueue.clear()
            }
            if (manager != null) {
                listeners.forEach { listener ->
                    try {
                        manager.stopServiceDiscovery(listener)
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "stopServiceDiscovery failed", e)
                    }
                }
            }
            listeners.clear()
            // Released after discovery stops so multicast reception lasts the whole scan.
            releaseMulticastLock()
        }

        private fun createDiscoveryListener(serviceType: String): NsdManager.DiscoveryListener {
            return object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) = Unit

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    enqueueResolve(serviceInfo)
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
                override fun onDiscoveryStopped(serviceType: String) = Unit

                override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
                    Log.w(TAG, "start discovery failed type=$serviceType error=$errorCode")
                }

                override fun onStopDiscoveryFailed(type: String, errorCode: Int) {
                    Log.w(TAG, "stop discovery failed type=$serviceType error=$errorCode")
                }
            }
        }

        private fun enqueueResolve(serviceInfo: NsdServiceInfo) {
            val shouldStart = synchronized(lock) {
                // synchronized is inline, so this return leaves enqueueResolve without queuing or
                // posting.
                if (!running) return
                resolveQueue.add(serviceInfo)
                val wasResolving = resolving
                resolving = true
                // Only the call that switches resolving from false to true starts a chain; later
                // finds just join the queue.
                !wasResolving
            }
            if (shouldStart) {
                mainHandler.post { resolveNext() }
            }
        }

        private fun resolveNext() {
            val next = synchronized(lock) {
                if (!running) {
                    resolving = false
                    return
                }
                val value = resolveQueue.poll()
                if (value == null) {
                    resolving = false
                    return
                }
                value
            }
            try {
                nsdManager?.resolveService(next, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        // Only one resolve may run at a time; requeue and retry shortly.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            synchronized(lock) {
                                if (running) resolveQueue.addFirst(serviceInfo)
                            }
                            mainHandler.postDelayed({ resolveNext() }, 150)
                        } else {
                            // For other errors the service is dropped and the chain moves on to
                            // the next one.
                            mainHandler.post { resolveNext() }
                        }
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val value = serviceToJson(serviceInfo)
                        // Every resolved service also refreshes the shared cache, even when it is
                        // already in this recording.
                        remember(serviceInfo)
                        synchronized(lock) {
                            if (running && resolved.none { serviceKey(it) == serviceKey(value) }) {
                                resolved += value
                            }
                        }
                        // The short delay spaces out resolves; the chain ends when resolveNext
                        // finds the queue empty.
                        mainHandler.postDelayed({ resolveNext() }, 50)
                    }
                })
            } catch (e: RuntimeException) {
                Log.w(TAG, "resolveService failed", e)
                // When resolveService throws, that service is dropped and the chain retries with
                // the next one.
                mainHandler.postDelayed({ resolveNext() }, 150)
            }
        }

        private fun acquireMulticastLock() {
            try {
                val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
                multicastLock = wifi.createMulticastLock("airplay-mdns-diagnostics").apply {
                    // Without reference counting a single release frees the lock, whatever number
                    // of acquire calls came before.
                    setReferenceCounted(false)
                    acquire()
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "multicast lock unavailable", e)
            }
        }

        private fun releaseMulticastLock() {
            // Clearing the field first makes a second release call do nothing.
            val lock = multicastLock ?: return
            multicastLock = null
            try {
                if (lock.isHeld) lock.release()
            } catch (e: RuntimeException) {
                Log.w(TAG, "multicast lock release failed", e)
            }
        }
    }
}
