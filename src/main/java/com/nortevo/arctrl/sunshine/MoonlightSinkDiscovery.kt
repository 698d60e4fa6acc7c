/*
 * Finds Moonlight sinks on the local network through Android NSD (DNS-SD type
 * _moonlight-sink._tcp.), resolves each found service and reports the results through Callbacks.
 * Discovery-listener events are moved onto the main thread, where enqueueResolve feeds a FIFO
 * queue that resolveNext drains, with the resolving flag spacing resolve calls one after another.
 * Each resolved service's TXT attributes become a MoonlightSink stored in resolvedSinks under its
 * stableKey, and serviceToSinkKey links each service to its sink so that losses and key changes
 * can be reported. While no sink has resolved, a timer stops and restarts discovery. The caller
 * calls start, then close; close sets closed, so found and resolved events that arrive later are
 * ignored.
 */
package com.nortevo.arctrl.sunshine

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class MoonlightSinkDiscovery(
    context: Context,
    private val callbacks: Callbacks,
) : AutoCloseable {
    interface Callbacks {
        fun onSinkFound(sink: MoonlightSink)

        fun onSinkLost(sinkKey: String)

        fun onDiscoveryStatus(message: String)

        fun onDiscoveryError(message: String)
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val nsdManager = appContext.getSystemService(NsdManager::class.java)
    /**
     * Services waiting for resolveService, in the order they were found.
     */
    private val pendingResolves = ArrayDeque<NsdServiceInfo>()
    /**
     * Keys ("name@type") of services that are queued or being resolved; this set keeps a repeated
     * onServiceFound from queuing the same service twice.
     */
    private val queuedServices = LinkedHashSet<String>()
    /**
     * Current sinks by stableKey; while this map is empty, the refresh timer keeps restarting
     * discovery.
     */
    private val resolvedSinks = LinkedHashMap<String, MoonlightSink>()
    /**
     * Maps a service key to its sink key; several services may map to the same sink key, which is
     * why a replaced key is checked with containsValue before removal.
     */
    private val serviceToSinkKey = LinkedHashMap<String, String>()

    /**
     * The listener in use, or null; the failure callbacks compare it by identity so that an old
     * listener never clears a newer one.
     */
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * True from the start of a resolveService call until its result is handled on the main thread,
     * or until a refresh resets it.
     */
    private var resolving = false
    private var closed = false

    private val discoveryRefreshRunnable = Runnable {
        refreshDiscoveryIfNeeded()
    }

    /**
     * Discovery starts first and the timer is armed second, so if no sink resolves within
     * DISCOVERY_REFRESH_MS, discovery restarts.
     */
    fun start() {
        startDiscovery()
        scheduleDiscoveryRefreshIfNeeded()
    }

    private fun startDiscovery() {
        // Without an NsdManager this returns silently, and no error callback is made.
        val manager = nsdManager ?: return
        if (discoveryListener != null) return

        val listener = object : NsdManager.DiscoveryListener {
            // Drops this listener if it is still the current one and reschedules the refresh, so a
            // later restart can install a new listener.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                callbacks.onDiscoveryError("Moonlight 发现启动失败：$errorCode")
                if (discoveryListener === this) {
                    discoveryListener = null
                }
                stopDiscovery(this)
                scheduleDiscoveryRefreshIfNeeded()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "Moonlight sink discovery stop failed error=$errorCode")
                if (discoveryListener === this) {
                    discoveryListener = null
                }
                stopDiscovery(this)
                scheduleDiscoveryRefreshIfNeeded()
            }

            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "Moonlight sink discovery started type=$serviceType")
                callbacks.onDiscoveryStatus("正在发现局域网内的 Moonlight")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "Moonlight sink discovery stopped")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.i(TAG, "Moonlight sink NSD found service=${serviceInfo.serviceName} type=${serviceInfo.serviceType}")
                // Services of any other type are ignored; the type comparison ignores case.
                if (!serviceInfo.serviceType.equals(SERVICE_TYPE, ignoreCase = true)) return
                postToMain {
                    // closed is checked on the main thread, where close writes it.
                    if (closed) return@postToMain
                    enqueueResolve(serviceInfo)
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val serviceKey = serviceKey(serviceInfo)
                postToMain {
                    // Freeing the key lets a later onServiceFound queue this service again; a
                    // service that never resolved has no sink key, so the block stops here.
                    queuedServices.remove(serviceKey)
                    val sinkKey = serviceToSinkKey.remove(serviceKey) ?: return@postToMain
                    if (resolvedSinks.remove(sinkKey) != null) {
                        callbacks.onSinkLost(sinkKey)
                    }
                }
            }
        }

        // The listener is assigned before discoverServices so that the guard in startDiscovery and
        // the identity checks in the callbacks already see it.
        discoveryListener = listener
        try {
            manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            // Clearing the field lets a later startDiscovery try again.
            discoveryListener = null
            callbacks.onDiscoveryError(
                "Moonlight 发现启动失败：" + (e.message ?: e.javaClass.simpleName),
            )
        }
    }

    override fun close() {
        closed = true
        // Only the refresh timer is cancelled; a restart already posted from
        // refreshDiscoveryIfNeeded still runs, but it returns early because closed is set.
        mainHandler.removeCallbacks(discoveryRefreshRunnable)
        val listener = discoveryListener
        discoveryListener = null
        pendingResolves.clear()
        queuedServices.clear()
        resolvedSinks.clear()
        serviceToSinkKey.clear()
        if (listener != null) {
            stopDiscovery(listener)
        }
    }

    private fun enqueueResolve(serviceInfo: NsdServiceInfo) {
        val serviceKey = serviceKey(serviceInfo)
        // add returns false for a key that is already queued or resolving, so a duplicate is
        // dropped.
        if (!queuedServices.add(serviceKey)) return
        pendingResolves.addLast(serviceInfo)
        resolveNext()
    }

    private fun resolveNext() {
        val manager = nsdManager ?: return
        // This is the single drain point; each result callback and the catch below call it again
        // once resolving is false.
        if (closed || resolving || pendingResolves.isEmpty()) return
        resolving = true
        val serviceInfo = pendingResolves.removeFirst()
        try {
            manager.resolveService(
                serviceInfo,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        Log.w(TAG, "Moonlight sink resolve failed service=${serviceInfo.serviceName} error=$errorCode")
                        postToMain {
                            // On failure, the key is freed so that the service can be queued again
                            // if it is found again.
                            queuedServices.remove(serviceKey(serviceInfo))
                            resolving = false
                            resolveNext()
                        }
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        postToMain {
                            if (closed) return@postToMain
                            queuedServices.remove(serviceKey(serviceInfo))
                            resolving = false
                            // A null sink (no host address or no positive port) records no
                            // mapping, and the queue still moves on.
                            val sink = toMoonlightSink(serviceInfo)
                            if (sink != null) {
                                val sinkKey = sink.stableKey()
                                val previousKey = serviceToSinkKey.put(serviceKey(serviceInfo), sinkKey)
                                // Example: service S was mapped to k1 and now resolves to k2; if
                                // no other service still maps to k1, k1 is removed and
                                // onSinkLost(k1) fires before k2 is reported.
                                if (previousKey != null && previousKey != sinkKey &&
                                    !serviceToSinkKey.containsValue(previousKey) &&
                                    resolvedSinks.remove(previousKey) != null
                                ) {
                                    callbacks.onSinkLost(previousKey)
                                }
                                // put returns the old value, so a re-resolve that gives an equal
                                // sink is silent and only new or changed sinks reach onSinkFound.
                                if (resolvedSinks.put(sinkKey, sink) != sink) {
                                    Log.i(TAG, "Moonlight sink resolved ${sink.name} ${sink.address}:${sink.port} ${sink.width}x${sink.height}")
                                    // Once a sink exists, the pending refresh is cancelled, and
                                    // scheduleDiscoveryRefreshIfNeeded will not re-arm it.
                                    mainHandler.removeCallbacks(discoveryRefreshRunnable)
                                    callbacks.onSinkFound(sink)
                                }
                            }
                            resolveNext()
                        }
                    }
                },
            )
        } catch (e: RuntimeException) {
            Log.w(TAG, "Moonlight sink resolve threw", e)
            // Covers a synchronous throw from resolveService, so that the queue does not stall
            // with resolving left true.
            resolving = false
            resolveNext()
        }
    }

    /**
     * Returns null without a host address or a positive port. Width is taken first from the width
     * TXT value, then from the first value of the parsed resolution, then from DEFAULT_WIDTH;
     * height is taken the same way.
     */
    private fun toMoonlightSink(serviceInfo: NsdServiceInfo): MoonlightSink? {
        val address = serviceInfo.hostAddressOrNull() ?: return null
        val port = serviceInfo.port.takeIf { it > 0 } ?: return null
        val deviceId = serviceInfo.txt("device_id").orEmpty()
        val gsUniqueId = serviceInfo.txt("gs_unique_id").orEmpty()
        // A missing or blank control_path becomes "/v1".
        val controlPath = serviceInfo.txt("control_path").orEmpty().ifBlank { "/v1" }
        val resolution = parseResolution(serviceInfo.txt("resolution"))
        val width = serviceInfo.txt("width")?.toPositiveIntOrNull() ?: resolution?.first ?: MoonlightSink.DEFAULT_WIDTH
        val height = serviceInfo.txt("height")?.toPositiveIntOrNull() ?: resolution?.second ?: MoonlightSink.DEFAULT_HEIGHT
        val name = serviceInfo.txt("name").orEmpty().ifBlank { serviceInfo.serviceName }
        return MoonlightSink(
            deviceId = deviceId,
            name = name,
            gsUniqueId = gsUniqueId,
            address = address,
            port = port,
            controlPath = controlPath,
            width = width,
            height = height,
        )
    }

    private fun NsdServiceInfo.hostAddressOrNull(): String? {
        return host?.hostAddress?.takeIf { it.isNotBlank() }
    }

    private fun NsdServiceInfo.txt(key: String): String? {
        // A missing key, or a key with no value, yields null; any bytes present are decoded as
        // UTF-8.
        val value = attributes[key] ?: return null
        return String(value, Charsets.UTF_8)
    }

    private fun scheduleDiscoveryRefreshIfNeeded() {
        // The timer runs only while nothing has resolved; removing it first leaves at most one of
        // these timers pending.
        if (closed || resolvedSinks.isNotEmpty()) return
        mainHandler.removeCallbacks(discoveryRefreshRunnable)
        mainHandler.postDelayed(discoveryRefreshRunnable, DISCOVERY_REFRESH_MS)
    }

    /**
     * Stops the current discovery and clears the resolve queue and the resolving flag, then
     * restarts discovery after DISCOVERY_RESTART_DELAY_MS and re-arms the timer, giving a cycle of
     * about 3,000 + 350 = 3,350 ms while no sink appears.
     */
    private fun refreshDiscoveryIfNeeded() {
        if (closed || resolvedSinks.isNotEmpty()) return
        Log.i(TAG, "Moonlight sink discovery refresh")
        val listener = discoveryListener
        discoveryListener = null
        pendingResolves.clear()
        queuedServices.clear()
        resolving = false
        if (listener != null) {
            stopDiscovery(listener)
        }
        mainHandler.postDelayed(
            {
                // Checks again because close or a resolution may have happened during the 350 ms
                // pause.
                if (closed || resolvedSinks.isNotEmpty()) return@postDelayed
                startDiscovery()
                scheduleDiscoveryRefreshIfNeeded()
            },
            DISCOVERY_RESTART_DELAY_MS,
        )
    }

    /**
     * Exceptions from stopServiceDiscovery are logged and swallowed, so callers can stop a
     * listener that never started.
     */
    private fun stopDiscovery(listener: NsdManager.DiscoveryListener) {
        try {
            nsdManager?.stopServiceDiscovery(listener)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Moonlight sink discovery stop threw", e)
        }
    }

    /**
     * On the main looper the block runs inline; otherwise it is posted, so the shared maps, the
     * queue and the flags are changed on one thread.
     */
    private fun postToMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private fun serviceKey(serviceInfo: NsdServiceInfo): String {
        // For example, service "Den" of type "_moonlight-sink._tcp." gives
        // "Den@_moonlight-sink._tcp.".
        return "${serviceInfo.serviceName}@${serviceInfo.serviceType}"
    }

    private companion object {
        private const val TAG = "MoonlightSinkDiscovery"
        private const val SERVICE_TYPE = "_moonlight-sink._tcp."
        /**
         * How long discovery runs with no resolved sink before it is restarted.
         */
        private const val DISCOVERY_REFRESH_MS = 3_000L
        /**
         * The pause between stopping and restarting discovery.
         */
        private const val DISCOVERY_RESTART_DELAY_MS = 350L
    }
}
