package top.drararen.blackbox.proxy

import top.drararen.blackbox.BlackBoxCore

/**
 * Names of the host components that stand in for guest components: each sandbox process slot
 * ":pN" has its own proxy activity, pending activity, service and provider.
 */
object ProxyManifest {
    private const val PROXY = "top.drararen.blackbox.proxy"

    @JvmStatic
    fun getProcessName(bpid: Int): String = "${BlackBoxCore.getHostPkg()}:p$bpid"

    /** The authority of the host's system-call provider in the main process. */
    @JvmStatic
    fun getBindProvider(): String = "${BlackBoxCore.getHostPkg()}.blackbox.SystemCallProvider"

    @JvmStatic
    fun getProxyActivity(bpid: Int): String = "$PROXY.ProxyActivity\$P$bpid"

    @JvmStatic
    fun getProxyPendingActivity(bpid: Int): String = "$PROXY.ProxyPendingActivity\$P$bpid"

    @JvmStatic
    fun getProxyService(bpid: Int): String = "$PROXY.ProxyService\$P$bpid"

    @JvmStatic
    fun getProxyProvider(bpid: Int): String = "${BlackBoxCore.getHostPkg()}.proxy_content_provider_$bpid"

    /** True for the authorities of the host's own proxy and system-call providers. */
    @JvmStatic
    fun isProxy(authority: String?): Boolean =
        authority != null && (authority == getBindProvider() ||
            authority.startsWith("${BlackBoxCore.getHostPkg()}.proxy_content_provider_"))
}
