/*
 * Limits touches in a view's window to a region computed on demand. It implements a hidden
 * ViewTreeObserver listener interface with a reflective proxy and registers it in init. Each time
 * the window's internal insets are computed, the proxy switches the insets to region mode and
 * copies the current region into them; close unregisters it.
 */
package top.drararen.blackbox.app.hosted

import android.graphics.Region
import android.view.View
import android.view.ViewTreeObserver
import java.lang.reflect.Proxy

class HostedWindowInputRegion(
    private val view: View,
    region: () -> Region,
) : AutoCloseable {
    private val listenerClass = Class.forName("android.view.ViewTreeObserver\$OnComputeInternalInsetsListener")
    private val infoClass = Class.forName("android.view.ViewTreeObserver\$InternalInsetsInfo")
    private val setMode = infoClass.getMethod("setTouchableInsets", Int::class.javaPrimitiveType)
    private val touchableRegion = infoClass.getField("touchableRegion")
    /**
     * Object methods are answered by identity so the proxy can be found and removed from the
     * observer's listener list in close.
     */
    private val listener = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, arguments ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === arguments?.get(0)
            "toString" -> "HostedWindowInputRegion"
            "onComputeInternalInsets" -> {
                // region() is called on every computation, so each pass uses the latest region.
                val insets = requireNotNull(arguments)[0]
                // 3 = TOUCHABLE_INSETS_REGION: only the given region receives touches.
                setMode.invoke(insets, 3)
                (touchableRegion.get(insets) as Region).set(region())
                // The listener method returns void, so the proxy returns null.
                null
            }

            else -> null
        }
    }

    init {
        ViewTreeObserver::class.java.getMethod("addOnComputeInternalInsetsListener", listenerClass)
            .invoke(view.viewTreeObserver, listener)
    }

    override fun close() {
        // Removal is skipped when the observer is no longer alive, since a dead observer rejects
        // it.
        if (view.viewTreeObserver.isAlive) {
            ViewTreeObserver::class.java.getMethod("removeOnComputeInternalInsetsListener", listenerClass)
                .invoke(view.viewTreeObserver, listener)
        }
    }
}
