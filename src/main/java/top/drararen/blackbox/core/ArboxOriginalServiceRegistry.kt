package top.drararen.blackbox.core

import android.os.IBinder

/** The real service binders that the sandbox's proxies replace, by service name. */
object ArboxOriginalServiceRegistry {
    private val services = HashMap<String, IBinder>()

    /** Keeps the first real binder seen for the name; a proxy installed later never replaces it. */
    @JvmStatic
    @Synchronized
    fun remember(serviceName: String?, binder: IBinder?) {
        if (serviceName != null && binder != null && serviceName !in services) services[serviceName] = binder
    }

    @JvmStatic
    @Synchronized
    fun get(serviceName: String): IBinder? = services[serviceName]
}
