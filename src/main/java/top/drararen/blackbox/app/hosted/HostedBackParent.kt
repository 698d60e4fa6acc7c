/*
 * Links a SurfaceControlViewHost to its hosting side through reflection on hidden platform APIs.
 * It builds a dynamic proxy for the hidden parent interface and registers it on the host's
 * windowless window manager. Back key events that reach the proxy are passed to the parent
 * manager. Parameter updates only invoke the supplied callback.
 */
package top.drararen.blackbox.app.hosted

import android.os.Binder
import android.os.Build
import android.view.KeyEvent
import android.view.SurfaceControlViewHost
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal object HostedBackParent {
    @OptIn(ExperimentalBlackBoxModuleApi::class)
    fun attach(
        child: SurfaceControlViewHost,
        parentManager: Any,
        changed: () -> Unit,
    ) {
        // Below API 36 the function returns at once, so the host gets no back forwarding or change
        // callbacks.
        if (Build.VERSION.SDK_INT < 36) return
        val parentInterfaceClass =
            Class.forName("android.view.ISurfaceControlViewHostParent")
        val windowless =
            HostedPlatform.method(SurfaceControlViewHost::class.java, "getWindowlessWM")
                .invoke(child)
        // The method is resolved once, before the proxy exists, so each forwarded key reuses it.
        val forwardBack: Method =
            HostedPlatform.method(
                parentManager.javaClass,
                "forwardBackKeyToParent",
                KeyEvent::class.java,
            )
        // This single Binder gives the proxy its identity for both asBinder and hashCode.
        val binder = Binder()
        // Proxy parent that forwards back keys and param updates to the hosting side.
        val parentInterface =
            Proxy.newProxyInstance(
                parentInterfaceClass.classLoader,
                arrayOf(parentInterfaceClass),
            ) { proxy, method, args ->
                when (method.name) {
                    "asBinder" -> binder
                    "toString" -> "HostedBackParent"
                    "equals" -> args?.getOrNull(0) === proxy
                    "hashCode" -> System.identityHashCode(binder)
                    "updateParams" -> {
                        // The callback takes no arguments, so the new params are not passed on.
                        changed()
                        null
                    }
                    "forwardBackKeyToParent" -> {
                        // Only the first argument, the KeyEvent, is forwarded to the parent
                        // manager.
                        forwardBack.invoke(parentManager, args!![0])
                        null
                    }
                    else -> error("Unsupported SCVH parent method: ${method.name}")
                }
            }
        // Registration comes last, after every reflective lookup has already succeeded.
        HostedPlatform.method(
            windowless.javaClass,
            "setParentInterface",
            parentInterfaceClass,
        ).invoke(windowless, parentInterface)
    }
}
