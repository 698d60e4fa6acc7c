package top.drararen.blackbox.core

import android.os.IBinder

/**
 * Puts a proxy binder into ServiceManager's cache, so the framework's later lookups of that
 * service in this process get the proxy.
 */
object ArboxFrameworkServiceCache {
    /** "installed" (or "replaced" when another binder was cached), else "failed:Type:message". */
    @JvmStatic
    fun install(serviceName: String?, proxy: IBinder): String = try {
        requireNotNull(serviceName) { "no service name" }
        val field = Class.forName("android.os.ServiceManager").getDeclaredField("sCache")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val cache = field.get(null) as MutableMap<String, IBinder>
        val previous = synchronized(cache) { cache.put(serviceName, proxy) }
        if (previous == null || previous === proxy) "installed" else "replaced"
    } catch (throwable: Throwable) {
        val target = throwable.cause ?: throwable
        "failed:${target.javaClass.simpleName}:${target.message}"
    }
}
