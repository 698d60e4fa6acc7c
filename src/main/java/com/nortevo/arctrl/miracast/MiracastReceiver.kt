package com.nortevo.arctrl.miracast

/** A Miracast sink reachable over LAN or Wi-Fi Direct. */
data class MiracastReceiver(
    val name: String,
    val host: String,
    val port: Int = 7250,
    val p2pAddress: String? = null,
) {
    val key: String
        get() = p2pAddress?.let { "p2p:$it" } ?: "$host:$port"
    val route: String
        get() = if (p2pAddress == null) "Miracast · LAN" else "Miracast · Wi-Fi Direct"
}
