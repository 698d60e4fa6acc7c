package top.drararen.blackbox.proxy

import android.net.VpnService
import top.drararen.blackbox.core.system.ArboxVpnSessionOwner

/** The host VPN service a guest's VPN runs under; its owner is forgotten when the VPN is revoked. */
class ProxyVpnService : VpnService() {
    override fun onRevoke() {
        ArboxVpnSessionOwner.clear(this)
        super.onRevoke()
    }
}
