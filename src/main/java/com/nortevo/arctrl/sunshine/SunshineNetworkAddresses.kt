/*
 * Lists the device's reachable IPv4 addresses as labeled endpoints. It scans each interface that
 * is up and not loopback. It keeps IPv4 addresses that are not wildcard, loopback or link-local.
 * It then drops blank and duplicate addresses and sorts them by interface-type priority, then by
 * address text. If the interfaces cannot be enumerated, the result is an empty list.
 */
package com.nortevo.arctrl.sunshine

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

object SunshineNetworkAddresses {
    fun localIpv4Endpoints(): List<SunshineNetworkEndpoint> {
        // Both a SocketException and a null enumeration end in an empty list.
        val interfaces = try {
            NetworkInterface.getNetworkInterfaces()
        } catch (_: SocketException) {
            null
        } ?: return emptyList()

        val endpoints = mutableListOf<SunshineNetworkEndpoint>()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            if (!networkInterface.isUsableInterface()) {
                continue
            }
            val addresses = networkInterface.inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (address !is Inet4Address ||
                    address.isAnyLocalAddress ||
                    address.isLoopbackAddress ||
                    address.isLinkLocalAddress
                ) {
                    continue
                }
                endpoints += SunshineNetworkEndpoint(
                    interfaceName = networkInterface.name,
                    label = interfaceLabel(networkInterface.name),
                    address = address.hostAddress.orEmpty(),
                )
            }
        }

        return endpoints
            .filter { it.address.isNotBlank() }
            .distinctBy { it.address }
            .sortedWith(compareBy<SunshineNetworkEndpoint> { interfacePriority(it.interfaceName) }.thenBy { it.address })
    }

    /**
     * isUp and isLoopback can throw SocketException. Such interfaces are skipped instead of
     * failing the scan.
     */
    private fun NetworkInterface.isUsableInterface(): Boolean {
        return try {
            isUp && !isLoopback
        } catch (_: SocketException) {
            false
        }
    }

    /**
     * Lower values sort first. Unknown names get 5, which keeps them ahead of cellular interfaces
     * at 8.
     */
    private fun interfacePriority(name: String): Int = when {
        name.startsWith("wlan") || name.startsWith("swlan") -> 0
        name.startsWith("ap") || name.startsWith("softap") -> 1
        name.startsWith("rndis") || name.startsWith("usb") -> 2
        name.startsWith("eth") -> 3
        name.startsWith("rmnet") || name.startsWith("ccmni") -> 8
        else -> 5
    }

    /**
     * Interfaces with no matching prefix are labeled by their raw name.
     */
    private fun interfaceLabel(name: String): String = when {
        name.startsWith("wlan") || name.startsWith("swlan") -> "Wi-Fi / Wi-Fi 热点"
        name.startsWith("ap") || name.startsWith("softap") -> "Wi-Fi 热点"
        name.startsWith("rndis") || name.startsWith("usb") -> "USB 网络共享"
        name.startsWith("eth") -> "以太网 / USB 网卡"
        name.startsWith("rmnet") || name.startsWith("ccmni") -> "蜂窝网络"
        else -> name
    }
}
