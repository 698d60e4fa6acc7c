package io.nortevo.arlinux

import android.content.Context
import android.net.Network
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Keeps the managed block of the guest's etc/hosts (NetworkAccelerationPolicy) current: resolves
 * the policy's domains on the host network where the policy is enabled for the current locale.
 * Lookups run off the caller's thread.
 */
object NetworkAcceleration {
    private const val TAG = "ArlinuxNetwork"
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    @JvmOverloads
    fun refresh(context: Context, rootfs: File, network: Network? = null) {
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        if (!NetworkAccelerationPolicy.enabled(locale)) return
        executor.execute {
            try {
                update(rootfs, resolve(network))
            } catch (e: IOException) {
                Log.w(TAG, "Cannot update guest hosts", e)
            }
        }
    }

    private fun resolve(network: Network?): Map<String, String> {
        val addresses = linkedMapOf<String, String>()
        for (domain in NetworkAccelerationPolicy.DOMAINS) {
            if (domain.isEmpty() || domain in NetworkAccelerationPolicy.CDN_DOMAINS) continue
            try {
                val found = network?.getAllByName(domain) ?: InetAddress.getAllByName(domain)
                found.firstOrNull { it is Inet4Address }?.hostAddress?.let { addresses[domain] = it }
            } catch (e: IOException) {
                Log.i(TAG, "Cannot resolve $domain: ${e.message}")
            }
        }
        return addresses
    }

    @Synchronized
    @Throws(IOException::class)
    private fun update(rootfs: File, addresses: Map<String, String>) {
        val hosts = File(rootfs.canonicalFile, "etc/hosts")
        // The rootfs may not be extracted yet; RootfsSetup writes etc/hosts first.
        if (!hosts.isFile) return
        val current = hosts.readText(Charsets.UTF_8)
        val merged = NetworkAccelerationPolicy.merge(current, addresses)
        if (merged == current) return
        val staged = Files.createTempFile(hosts.parentFile!!.toPath(), ".hosts-", ".tmp")
        try {
            Files.write(staged, merged.toByteArray(Charsets.UTF_8))
            Files.move(staged, hosts.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(staged)
        }
    }
}
