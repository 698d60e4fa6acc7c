/*
 * Supplies a per-window focus target for windows held by a windowless window manager object
 * reached through reflection. Below API 34, the manager's real session is replaced with a proxy
 * that rewrites the token argument of grantInputChannel, giving each window its own token and
 * recording it in tokens. On API 34, target reads mFocusGrantToken from the window's state; on
 * later versions it reads mInputTransferToken. removed drops the recorded token of a window that
 * has gone.
 */
package top.drararen.blackbox.app.hosted

import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcelable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

class HostedWindowFocus(private val windowless: Any) {
    private val legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    /**
     * Maps each window binder to the input token granted to it; only the legacy path uses this
     * map.
     */
    private val tokens = HashMap<IBinder, IBinder>()

    init {
        if (legacy) installLegacy()
    }

    @Suppress("UNCHECKED_CAST")
    private fun states() =
        HostedPlatform.field(windowless.javaClass, "mStateForWindow").get(windowless) as Map<Any?, Any?>

    private fun installLegacy() {
        val defaultToken = HostedPlatform.field(windowless.javaClass, "mFocusGrantToken").get(windowless) as IBinder
        // Windows that already exist were granted the manager's default token, so they are
        // recorded with it.
        tokens.putAll(states().keys.filterIsInstance<IBinder>().associateWithTo(tokens) { defaultToken })
        val realField = HostedPlatform.field(windowless.javaClass, "mRealWm")
        val realWm = realField.get(windowless)
        val sessionClass = Class.forName("android.view.IWindowSession")
        val windowClass = Class.forName("android.view.IWindow")
        // Wrap the window session so each window gets its own input token when its channel is granted.
        realField.set(
            windowless,
            Proxy.newProxyInstance(sessionClass.classLoader, arrayOf(sessionClass)) { _, method, arguments ->
                if (method.name == "grantInputChannel") {
                    val values = requireNotNull(arguments)
                    val window = values.first(windowClass::isInstance) as IInterface
                    // The last IBinder-typed parameter is taken as the token slot that gets
                    // overwritten.
                    val tokenIndex = method.parameterTypes.indexOfLast(IBinder::class.java::equals)
                    val token = tokens.getOrPut(window.asBinder()) {
                        // The first window recorded reuses the default token, and every later new
                        // window gets a fresh Binder; a window seen again keeps its earlier token.
                        if (tokens.isEmpty()) defaultToken else Binder()
                    }
                    values[tokenIndex] = token
                }
                try {
                    method.invoke(realWm, *(arguments ?: emptyArray()))
                } catch (failure: InvocationTargetException) {
                    // Unwrapping rethrows the session's own exception instead of the reflection
                    // wrapper.
                    throw failure.targetException
                }
            },
        )
    }

    fun target(window: IBinder): Bundle? {
        // Null for a window the manager does not know, or, on the legacy path, one with no
        // recorded token.
        val state = states()[window] ?: return null
        val target = Bundle()
        when {
            legacy -> target.putBinder("inputToken", tokens[window] ?: return null)

            Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                val token = HostedPlatform.field(state.javaClass, "mFocusGrantToken").get(state)
                target.putBinder("inputToken", token as IBinder)
            }

            else -> {
                val token = HostedPlatform.field(state.javaClass, "mInputTransferToken").get(state)
                target.putParcelable("inputTransferToken", token as Parcelable)
            }
        }
        return target
    }

    fun removed(window: IBinder) {
        tokens.remove(window)
    }
}
