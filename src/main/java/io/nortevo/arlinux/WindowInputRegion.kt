/*
 * Makes touches reach the window only inside the region that the supplied lambda returns, by
 * reflectively hooking the platform's hidden internal-insets callback on the view's
 * ViewTreeObserver. The constructor registers the listener at once, and close removes it. The
 * lambda runs on every insets computation, so the region it returns may change between layouts.
 */
package io.nortevo.arlinux

import android.graphics.Region
import android.view.View
import android.view.ViewTreeObserver
import java.lang.reflect.Proxy

internal class WindowInputRegion(
    private val view: View,
    region: () -> Region,
) : AutoCloseable {
    private val listenerClass =
        Class.forName("android.view.ViewTreeObserver\$OnComputeInternalInsetsListener")
    private val infoClass = Class.forName("android.view.ViewTreeObserver\$InternalInsetsInfo")
    private val setMode = infoClass.getMethod("setTouchableInsets", Int::class.java)
    private val touchableRegion = infoClass.getField("touchableRegion")
    /**
     * The proxy implements the hidden listener interface; equals and hashCode use identity, so the
     * proxy is equal only to itself.
     */
    private val listener = Proxy.newProxyInstance(
        listenerClass.classLoader,
        arrayOf(listenerClass),
    ) { proxy, method, args ->
        when (method.name) {
            "onComputeInternalInsets" -> {
                val info = requireNotNull(args)[0]
                setMode.invoke(info, TOUCHABLE_INSETS_REGION)
                (touchableRegion.get(info) as Region).set(region())
                null
            }
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "WindowInputRegion"
            else -> null
        }
    }

    init {
        ViewTreeObserver::class.java.getMethod(
            "addOnComputeInternalInsetsListener",
            listenerClass,
        ).invoke(view.viewTreeObserver, listener)
    }

    override fun close() {
        // Removal is attempted only while the observer is still alive.
        if (view.viewTreeObserver.isAlive) {
            ViewTreeObserver::class.java.getMethod(
                "removeOnComputeInternalInsetsListener",
                listenerClass,
            ).invoke(view.viewTreeObserver, listener)
        }
    }

    private companion object {
        const val TOUCHABLE_INSETS_REGION = 3
    }
}
