package top.drararen.blackbox.core.system

import android.content.Context

/** Which guest (package, user, session) owns the VPN that runs under the host's ProxyVpnService. */
object ArboxVpnSessionOwner {
    private const val PREFS = "arbox_vpn_session"

    @JvmStatic
    fun save(context: Context, packageName: String, userId: Int, session: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("package", packageName)
            .putInt("user", userId)
            .putString("session", session)
            .apply()
    }

    @JvmStatic
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
