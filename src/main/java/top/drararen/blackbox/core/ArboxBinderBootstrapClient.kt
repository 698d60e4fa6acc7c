package top.drararen.blackbox.core

import android.content.ContentProviderClient
import android.content.Context
import android.net.Uri
import android.os.Bundle
import top.drararen.blackbox.proxy.ProxyManifest

/**
 * A guest process's line to the main process's binder registry: within [withClient], requestProxy
 * asks the host's system-call provider for a service's proxy binder.
 */
object ArboxBinderBootstrapClient {
    const val METHOD_PROXY_GET = "arbox.binder.proxy.get"
    private val client = ThreadLocal<ContentProviderClient?>()

    /** Runs [block] with the provider held; nested calls reuse the outer client. */
    @JvmStatic
    fun <T> withClient(context: Context, block: () -> T): T {
        if (client.get() != null) return block()
        val acquired = context.contentResolver
            .acquireUnstableContentProviderClient(Uri.parse("content://${ProxyManifest.getBindProvider()}"))
        client.set(acquired)
        try {
            return block()
        } finally {
            client.remove()
            acquired?.close()
        }
    }

    /** The registry's answer (success flag, binder, descriptor), or null outside withClient or with no provider. */
    @JvmStatic
    fun requestProxy(params: Bundle): Bundle? =
        client.get()?.call(METHOD_PROXY_GET, null, params)
}
