/*
 * Holds a Wi-Fi lock from construction until close: low-latency mode on Android 10 and later,
 * high-performance mode on older versions.
 */
package com.nortevo.arctrl.wireless

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

/** Keeps Wi-Fi radio out of power-save while a Wireless stream is active. */
class WirelessNetworkLock(
    context: Context,
) : AutoCloseable {
    private val wifi = context.applicationContext.getSystemService(WifiManager::class.java).createWifiLock(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        } else {
            @Suppress("DEPRECATION")
            WifiManager.WIFI_MODE_FULL_HIGH_PERF
        },
        "biggerdroid-wireless-stream",
    ).apply {
        setReferenceCounted(false)
        acquire()
    }

    override fun close() {
        // The lock is not reference counted, so one release frees it, and the isHeld check makes a
        // second close do nothing.
        if (wifi.isHeld) wifi.release()
    }
}
