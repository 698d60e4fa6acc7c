/*
 * Finds nearby Wi-Fi Direct peers that advertise themselves as displays, and forms a Wi-Fi Direct
 * group with one chosen peer to learn its IP host. Discovery keeps one framework channel. It
 * rescans on a timer on the main looper, and on each peers-changed broadcast it merges the display
 * peers into an address-keyed map and reports the list when it changes. Connection.awaitHost is
 * called off the main thread. It posts setup work to the main looper and blocks on a latch until
 * the group forms, a failure is recorded, close is called, or 60 seconds pass. Close tears
 * everything down on the main looper, and awaitClosed waits for that cleanup.
 */
package com.nortevo.arctrl.miracast

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pWfdInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("MissingPermission")
internal object MiracastWifiDirect {
    const val PERMISSION_REQUEST = 4812
    /**
     * Used both as the rescan period of Discovery and as the minimum gap between discovery
     * requests while Connection polls for its peer.
     */
    private const val PEER_SCAN_INTERVAL_MS = 10_000L

    // Before API 34 the WFD info of a peer is only reachable through hidden members.
    @Suppress("DiscouragedPrivateApi")
    private val legacyWfdInfo = runCatching {
        // getField only sees public fields, so any lookup failure leaves this null and isDisplay
        // falls back to the WPS category check.
        WifiP2pDevice::class.java.getField("wfdInfo")
    }.getOrNull()

    @Suppress("DiscouragedPrivateApi")
    private val legacyWfdEnabled = runCatching {
        legacyWfdInfo?.type?.getMethod("isWfdEnabled")
    }.getOrNull()

    @Suppress("DiscouragedPrivateApi")
    private val legacyDeviceType = runCatching {
        legacyWfdInfo?.type?.getMethod("getDeviceType")
    }.getOrNull()

    /**
     * Depends only on the device's SDK level, not on the app's target SDK.
     */
    @SuppressLint("InlinedApi")
    fun getPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

    /**
     * NEARBY_WIFI_DEVICES is chosen only when the app also targets API 33 or higher. For example,
     * an app targeting 32 on an API 34 device gets ACCESS_FINE_LOCATION.
     */
    @SuppressLint("InlinedApi")
    fun requiredPermission(context: Context): String =
        if (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            getPermission()
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }

    /**
     * Discovery.start and Connection.awaitHost both gate on this check before opening a channel.
     */
    fun isAllowed(context: Context): Boolean =
        context.checkSelfPermission(requiredPermission(context)) == PackageManager.PERMISSION_GRANTED

    private fun WifiP2pDevice.isDisplay(): Boolean {
        // On API 34 and higher, a non-null WFD info decides the result on its own, even when it is
        // false. Only a null wfdInfo reaches the WPS fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            wfdInfo?.let { info ->
                return info.isEnabled &&
                    (info.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK ||
                        info.deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK)
            }
        } else {
            // The plain return inside the lambda returns from isDisplay itself. A
            // return@runCatching null, or any reflection exception, falls through to the category
            // check below.
            runCatching {
                val info = legacyWfdInfo?.get(this) ?: return@runCatching null
                val enabled = legacyWfdEnabled?.invoke(info) as? Boolean ?: return@runCatching null
                val type = legacyDeviceType?.invoke(info) as? Int ?: return@runCatching null
                return enabled &&
                    (type == WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK ||
                        type == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK)
            }
        }
        // WPS primary device category 7 denotes displays.
        return primaryDeviceType?.startsWith("7-") == true
    }

    /**
     * Lists display-capable peers while started. All framework callbacks run on the main looper,
     * and scanAllowed can pause discovery without stopping the timer.
     */
    class Discovery(
        private val context: Context,
        private val scanAllowed: () -> Boolean,
        private val changed: (List<MiracastReceiver>) -> Unit,
    ) : AutoCloseable {
        private val manager = context.getSystemService(WifiP2pManager::class.java)
        private val main = Handler(Looper.getMainLooper())
        /**
         * Keyed by P2P device address in insertion order. Entries are only added or overwritten
         * and are never dropped until close, so a peer that vanishes stays listed.
         */
        private val receivers = linkedMapOf<String, MiracastReceiver>()
        private var channel: WifiP2pManager.Channel? = null
        private var registered = false

        /**
         * While scanAllowed is false, this rechecks every second without discovering. A null
         * channel ends the loop because the task is not re-posted.
         */
        private val scan = object : Runnable {
            override fun run() {
                val current = channel ?: return
                if (!scanAllowed()) {
                    main.postDelayed(this, 1_000)
                    return
                }
                manager.discoverPeers(current, action("discover"))
                refreshPeers()
                main.postDelayed(this, PEER_SCAN_INTERVAL_MS)
            }
        }

        /**
         * Any peers-changed broadcast triggers a fresh peer-list query, not only those caused by
         * this object's scans.
         */
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                refreshPeers()
            }
        }

        private fun refreshPeers() {
            val current = channel ?: return
            manager.requestPeers(current) { deviceList ->
                if (channel !== current) {
                    return@requestPeers
                }
                val previous = receivers.values.toList()
                receivers.putAll(
                    deviceList.deviceList.filter { it.isDisplay() }.associate { device ->
                        device.deviceAddress to MiracastReceiver(
                            device.deviceName,
                            "",
                            p2pAddress = device.deviceAddress,
                        )
                    }
                )
                // The value lists before and after the merge are compared, so changed fires only
                // when that comparison differs. An empty device list merges nothing and reports
                // nothing.
                if (previous != receivers.values.toList()) {
                    changed(receivers.values.toList())
                }
            }
        }

        /**
         * Repeat calls while a channel exists do nothing. A missing manager or permission makes
         * start silently do nothing. If the framework drops the channel, close runs, and start can
         * then be called again.
         */
        fun start() {
            if (channel != null || manager == null || !isAllowed(context)) {
                return
            }
            channel = manager.initialize(context, Looper.getMainLooper()) {
                close()
            }
            val filter = IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            registered = true
            // Runs the first scan right away instead of waiting one interval.
            scan.run()
        }

        /**
         * Stops only the discovery in progress. The scheduled scan task stays posted and starts
         * discovery again on its next run.
         */
        fun stopCurrentScan() {
            val current = channel ?: return
            manager.stopPeerDiscovery(current, null)
        }

        override fun close() {
            // Callbacks are removed first so no rescan is scheduled during teardown. Nulling the
            // channel below makes in-flight requestPeers results get ignored.
            main.removeCallbacks(scan)
            if (registered) {
                context.unregisterReceiver(receiver)
                registered = false
            }
            receivers.clear()
            channel?.let { current ->
                manager.stopPeerDiscovery(current, null)
                current.close()
            }
            channel = null
        }
    }

    /**
     * Connects to the single peer at address. The disconnected callback fires only if the group
     * breaks after a host was resolved.
     */
    class Connection(
        private val context: Context,
        private val address: String,
        private val disconnected: () -> Unit,
    ) : AutoCloseable {
        private val main = Handler(Looper.getMainLooper())
        private val manager = context.getSystemService(WifiP2pManager::class.java)
        /**
         * Counted down by success, fail or close. Its count of one means the first of these wakes
         * awaitHost, and later countdowns have no effect.
         */
        private val ready = CountDownLatch(1)
        /**
         * Counted down exactly once, when close's cleanup finishes or its 5 second timeout fires.
         */
        private val released = CountDownLatch(1)
        private val closed = AtomicBoolean(false)
        private var channel: WifiP2pManager.Channel? = null
        /**
         * Set only when this device became group owner with the target as client. Close uses it to
         * remove only that group.
         */
        private var localGroupName: String? = null
        /**
         * Throttles discovery while the peer list is polled every 500 ms. At t=0 discovery starts
         * and this becomes 10000, so the polls at 500 through 9500 only read the list.
         */
        private var nextDiscoveryAt = 0L
        private var registered = false
        /**
         * Set once connect is issued. It stops the polling, enables the connection receiver, and
         * tells close that there may be a group to cancel or remove.
         */
        private var requested = false

        /**
         * Written on the main looper and read by the thread blocked in awaitHost.
         */
        @Volatile private var host: String? = null
        @Volatile private var error: String? = null

        private val findPeer = object : Runnable {
            override fun run() {
                val current = channel ?: return
                if (closed.get() || requested) {
                    return
                }
                manager.requestPeers(current) { list ->
                    if (closed.get() || requested) {
                        return@requestPeers
                    }
                    if (list.deviceList.any { it.deviceAddress.equals(address, true) }) {
                        requested = true
                        Log.i("Miracast", "Wi-Fi Direct peer available; requesting group")
                        val config = WifiP2pConfig().apply {
                            deviceAddress = address
                            wps.setup = WpsInfo.PBC
                            // The lowest intent asks the receiver to become group owner.
                            groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MIN
                        }
                        // A rejected connect ends the wait with an error. It is not retried.
                        manager.connect(current, config, action("connect") {
                            fail("Wi-Fi Direct connection rejected: $it")
                        })
                        return@requestPeers
                    }
                    val now = SystemClock.uptimeMillis()
                    if (now >= nextDiscoveryAt) {
                        nextDiscoveryAt = now + PEER_SCAN_INTERVAL_MS
                        manager.discoverPeers(current, action("discover before connect") {
                            // A BUSY failure is treated as transient, and the next poll after the
                            // throttle window tries again.
                            if (it != WifiP2pManager.BUSY && !closed.get()) {
                                fail("Wi-Fi Direct discovery failed: $it")
                            }
                        })
                    }
                    // Polling continues only while the peer is absent, because the connect branch
                    // returns before this line.
                    main.postDelayed(this, 500)
                }
            }
        }

        /**
         * Acts only after connect was requested. It works out the receiver's IP from whichever
         * side became group owner.
         */
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                val current = channel ?: return
                if (!requested || closed.get()) {
                    return
                }
                manager.requestGroupInfo(current) { group ->
                    if (closed.get()) {
                        return@requestGroupInfo
                    }
                    // Before a host is resolved, reportDisconnect does nothing, so a group that is
                    // still forming is ignored and the next broadcast is awaited.
                    if (group == null) {
                        reportDisconnect()
                        return@requestGroupInfo
                    }
                    if (group.isGroupOwner) {
                        val client = group.clientList.find { it.deviceAddress.equals(address, true) }
                            ?: run {
                                reportDisconnect()
                                return@requestGroupInfo
                            }
                        localGroupName = group.networkName
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                            // A client without an IP yet resolves nothing here, and a later
                            // broadcast retries.
                            client.ipAddress?.hostAddress?.let { connected(current, it, true) }
                        } else {
                            fail("This Android version cannot resolve the Wi-Fi Direct receiver as a group client")
                        }
                        return@requestGroupInfo
                    }
                    if (!group.owner.deviceAddress.equals(address, true)) {
                        fail("Wi-Fi Direct group does not belong to the selected receiver")
                        return@requestGroupInfo
                    }
                    manager.requestConnectionInfo(current) { info ->
                        if (closed.get() || !info.groupFormed || info.isGroupOwner) {
                            return@requestConnectionInfo
                        }
                        info.groupOwnerAddress?.hostAddress?.let { connected(current, it, false) }
                    }
                }
            }
        }

        /**
         * The first resolved host wins, and any later calls are ignored.
         */
        private fun connected(current: WifiP2pManager.Channel, receiverHost: String, localOwner: Boolean) {
            if (host != null) {
                return
            }
            manager.stopPeerDiscovery(current, null)
            host = receiverHost
            Log.i("Miracast", "Wi-Fi Direct group formed; localOwner=$localOwner receiver=$receiverHost")
            ready.countDown()
        }

        /**
         * Does nothing until a host exists. Afterwards it records the error and notifies the
         * owner.
         */
        private fun reportDisconnect() {
            if (host == null) {
                return
            }
            fail("Wi-Fi Direct disconnected")
            disconnected()
        }

        /**
         * Must be called off the main thread, because it blocks while the setup it posts runs on
         * the main looper. Checks run in this order: timeout, cancellation, recorded error, host.
         * Each failure throws IllegalStateException.
         */
        @Throws(InterruptedException::class)
        fun awaitHost(): String {
            check(Looper.myLooper() != Looper.getMainLooper())
            main.post {
                // If close was called before this task ran, setup is skipped entirely.
                if (closed.get()) {
                    return@post
                }
                try {
                    check(isAllowed(context)) { "Wi-Fi Direct requires Nearby devices permission" }
                    checkNotNull(manager) { "Wi-Fi Direct is unavailable" }
                    channel = manager.initialize(context, Looper.getMainLooper()) { fail("Wi-Fi Direct channel lost") }
                    val filter = IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(
                            receiver,
                            filter,
                            Context.RECEIVER_EXPORTED,
                        )
                    } else {
                        context.registerReceiver(receiver, filter)
                    }
                    registered = true
                    val current = channel
                    manager.requestGroupInfo(current) { group ->
                        if (closed.get()) {
                            return@requestGroupInfo
                        }
                        // An existing group makes this fail instead of reusing the group.
                        if (group != null) {
                            fail("Disconnect the existing Wi-Fi Direct session before casting")
                            return@requestGroupInfo
                        }
                        findPeer.run()
                    }
                } catch (error: RuntimeException) {
                    fail(error.message ?: "Wi-Fi Direct initialization failed")
                }
            }
            check(ready.await(60, TimeUnit.SECONDS)) { "Wi-Fi Direct connection timed out" }
            check(!closed.get()) { "Wi-Fi Direct connection cancelled" }
            error?.let { error(it) }
            return checkNotNull(host) { "Wi-Fi Direct receiver address unavailable" }
        }

        /**
         * Records the message, then wakes awaitHost. A later call overwrites the message.
         */
        private fun fail(message: String) {
            error = message
            ready.countDown()
        }

        /**
         * Returns after at most 5 seconds even if cleanup has not finished. The released latch is
         * counted down only by close.
         */
        fun awaitClosed() {
            check(Looper.myLooper() != Looper.getMainLooper())
            if (!released.await(5, TimeUnit.SECONDS)) {
                Log.w("Miracast", "Wi-Fi Direct group cleanup timed out")
            }
        }

        /**
         * The compare-and-set makes repeat calls do nothing. Counting down ready at once wakes
         * awaitHost, which then throws the cancellation error.
         */
        override fun close() {
            if (!closed.compareAndSet(false, true)) {
                return
            }
            ready.countDown()
            main.post {
                main.removeCallbacks(findPeer)
                if (registered) {
                    context.unregisterReceiver(receiver)
                    registered = false
                }
                val current = channel ?: run {
                    released.countDown()
                    return@post
                }
                channel = null
                // Ensures the channel is closed and released is counted down exactly once, whether
                // by a listener or by the 5 second timeout.
                val completed = AtomicBoolean(false)
                val timeout = Runnable {
                    if (completed.compareAndSet(false, true)) {
                        current.close()
                        released.countDown()
                    }
                }
                // Cancels the pending timeout and runs its body immediately.
                fun finish() {
                    main.removeCallbacks(timeout)
                    timeout.run()
                }
                main.postDelayed(timeout, 5_000)
                try {
                    // Without a connect request, no group from this connection can exist.
                    if (!requested) {
                        finish()
                        return@post
                    }
                    manager.cancelConnect(current, null)
                    manager.requestGroupInfo(current) { group ->
                        // Only remove the group this connection created or joined.
                        val ours = group != null && if (group.isGroupOwner) {
                            localGroupName != null && group.networkName == localGroupName
                        } else {
                            group.owner.deviceAddress.equals(address, ignoreCase = true)
                        }
                        // completed is true when the timeout already closed the channel, so no
                        // removeGroup is attempted.
                        if (completed.get() || !ours) {
                            finish()
                            return@requestGroupInfo
                        }
                        manager.removeGroup(current, object : WifiP2pManager.ActionListener {
                            // Success and failure both finish, because cleanup does not depend on
                            // the outcome.
                            override fun onSuccess() = finish()
                            override fun onFailure(reason: Int) = finish()
                        })
                    }
                } catch (error: RuntimeException) {
                    Log.w("Miracast", "Wi-Fi Direct cleanup failed", error)
                    finish()
                }
            }
        }
    }

    /**
     * Ignores success. On failure it logs the reason code with the operation label, then passes
     * the code to failed, which does nothing by default.
     */
    private fun action(operation: String, failed: (Int) -> Unit = {}) = object : WifiP2pManager.ActionListener {
        override fun onSuccess() = Unit

        override fun onFailure(reason: Int) {
            Log.w("Miracast", "Wi-Fi Direct $operation failed: $reason")
            failed(reason)
        }
    }
}
