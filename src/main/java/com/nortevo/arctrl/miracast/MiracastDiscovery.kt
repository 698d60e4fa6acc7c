/*
 * Finds Miracast sinks on the local network over mDNS and reports the resolved ones to a callback.
 * start holds a Wi-Fi multicast lock and begins discovery. Found services are queued and resolved
 * one at a time. Each resolved host and port becomes a receiver, and the whole list is published
 * on every change. Every NSD callback is posted to the main looper, so all maps, the queue and the
 * flags are changed on one thread. close stops discovery, clears all state and releases the lock;
 * once scanning is false, later callbacks do nothing or publish nothing.
 */
package com.nortevo.arctrl.miracast

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.ArrayDeque

/**
 * mDNS discovery for Miracast sinks that advertise the `_display._tcp` service.
 */
internal class MiracastDiscovery(
    context: Context,
    private val changed: (List<MiracastReceiver>) -> Unit,
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
    /**
     * Holds the latest NsdServiceInfo per service name; the identity check against this map marks
     * a resolve result as stale when a newer entry has replaced it.
     */
    private val services = mutableMapOf<String, NsdServiceInfo>()
    /**
     * Insertion order is kept, so receivers are published in the order they first resolved.
     */
    private val receivers = LinkedHashMap<String, MiracastReceiver>()
    private val pending = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolve is in flight; resolves are run strictly one after another.
     */
    private var resolving = false
    private var scanning = false
    private var multicast: WifiManager.MulticastLock? = null

    fun start() {
        if (scanning) return
        scanning = true
        try {
            multicast = wifi.createMulticastLock("miracast-discovery").apply {
                // Without reference counting, the single release in close frees the lock.
                setReferenceCounted(false)
                acquire()
            }
            nsd.discoverServices("_display._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Cannot start Miracast discovery", e)
            // Resets the scanning flag and frees the lock if it was acquired before the failure.
            close()
        }
    }

    private val listener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(type: String, error: Int) {
            main.post {
                Log.w(TAG, "mDNS discovery failed: $error")
                close()
            }
        }

        override fun onStopDiscoveryFailed(type: String, error: Int) {
            Log.w(TAG, "mDNS stop failed: $error")
        }

        override fun onDiscoveryStarted(type: String) = Unit

        override fun onDiscoveryStopped(type: String) = Unit

        override fun onServiceFound(info: NsdServiceInfo) {
            main.post {
                if (!scanning) return@post
                Log.d(TAG, "mDNS found ${info.serviceName}")
                services[info.serviceName] = info
                // Each name is queued at most once, always with its newest info.
                pending.removeAll { it.serviceName == info.serviceName }
                pending.addLast(info)
                resolveNext()
            }
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            main.post {
                services.remove(info.serviceName)
                Log.d(TAG, "mDNS lost ${info.serviceName}")
                pending.removeAll { it.serviceName == info.serviceName }
                // A list is published only when a resolved receiver actually went away.
                if (receivers.remove(info.serviceName) != null) publish()
            }
        }
    }

    private fun resolveNext() {
        if (!scanning || resolving) return
        val request = pending.pollFirst() ?: return
        resolving = true
        nsd.resolveService(request, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                main.post {
                    Log.d(TAG, "mDNS resolve failed: $error")
                    // Do not drop a discovered sink because a transient mDNS resolve
                    // collided with another resolve. Retry the same service later.
                    if (scanning && error == NsdManager.FAILURE_ALREADY_ACTIVE &&
                        services[request.serviceName] === request
                    ) {
                        // The request goes back to the front of the queue, and resolving stays
                        // true through the 250 ms delay, so no other resolve starts in between.
                        pending.addFirst(request)
                        main.postDelayed({ resolving = false; resolveNext() }, 250L)
                        return@post
                    }
                    // Any other failure drops this request and moves on; the name stays in
                    // services but gets no receiver.
                    resolving = false
                    resolveNext()
                }
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                main.post {
                    resolving = false
                    Log.d(
                        TAG,
                        "mDNS resolved ${info.serviceName} host=${info.host?.hostAddress} port=${info.port} " +
                            "current=${services[request.serviceName] === request} scanning=$scanning",
                    )
                    // NSD can still invoke a stale resolve callback after
                    // discovery stopped or after the service entry was
                    // replaced. Ignore those callbacks.
                    if (scanning && services[request.serviceName] === request) {
                        val address = info.host?.hostAddress
                        // A missing host or a port outside 1..65535 yields no receiver.
                        if (address != null && info.port in 1..65535) {
                            receivers[request.serviceName] = MiracastReceiver(
                                name = info.serviceName,
                                host = address,
                                port = info.port,
                            )
                            publish()
                        }
                    }
                    // The queue advances after every result, including stale ones.
                    resolveNext()
                }
            }
        })
    }

    private fun publish() {
        if (!scanning) return
        // Keep a final defensive de-duplication by receiver key.
        val seen = mutableSetOf<String>()
        val stable = receivers.values.filterTo(mutableListOf()) { seen.add(it.key) }
        changed(stable)
    }

    override fun close() {
        if (!scanning) return
        // The flag is cleared first so that callbacks already posted see scanning as false.
        scanning = false
        pending.clear()
        services.clear()
        receivers.clear()
        try {
            nsd.stopServiceDiscovery(listener)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "Discovery already stopped", e)
        } finally {
            // The lock may never have been acquired, so it is released only if held.
            multicast?.takeIf(WifiManager.MulticastLock::isHeld)?.release()
            multicast = null
        }
    }

    private companion object {
        const val TAG = "Miracast"
    }
}
