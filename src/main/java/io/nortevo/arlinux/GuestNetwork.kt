/*
 * Registers a default-network callback that, on each link-properties change while a distribution
 * instance is active and its rootfs has an etc directory, rewrites the guest's resolver file from
 * the network's DNS servers and refreshes network acceleration for that network.
 */
package io.nortevo.arlinux

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.util.Log
import java.io.File
import java.io.IOException

object GuestNetwork {
    @JvmStatic
    fun start(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
                // Locking on the DistributionInstances class keeps this update from overlapping
                // other code that synchronizes on it.
                synchronized(DistributionInstances::class.java) {
                    if (DistributionInstances.activeId(context) == null) return
                    try {
                        val target = DistributionInstances.rootfsTarget(context.filesDir)
                        if (!File(target, "etc").isDirectory) return
                        RootfsSetup.writeResolv(target, AppProfile.dnsServers(properties))
                        NetworkAcceleration.refresh(context, target, network)
                    } catch (e: IOException) {
                        Log.w("Arlinux", "Cannot update guest DNS", e)
                    }
                }
            }
        }
        manager.registerDefaultNetworkCallback(callback)
    }
}
