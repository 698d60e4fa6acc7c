/*
 * One IPv4 address with its interface name and display label.
 */
package com.nortevo.arctrl.sunshine

data class SunshineNetworkEndpoint(
    val interfaceName: String,
    val label: String,
    val address: String,
)
