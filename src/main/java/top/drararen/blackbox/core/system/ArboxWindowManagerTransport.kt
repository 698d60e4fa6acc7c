/*
 * Intercepts four window-manager Binder calls for sandboxed callers and leaves every other code to
 * the caller by returning false. The two display-size calls and the stable-insets call are re-sent
 * with a freshly built parcel to the real "window" service, and the answer is then rewritten from
 * a policy fetched from policyBinder on every call. The IME-policy call goes to the Shizuku-backed
 * window service, and only when a platform route exists and the mirror projection asks for it. Any
 * throwable raised while handling an intercepted call is returned to the caller as an exception in
 * the reply.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager

import top.drararen.blackbox.app.ArctrlSandboxMirrorProjection
import top.drararen.blackbox.core.ArboxBinderTransactionCodes

class ArboxWindowManagerTransport(
        context: Context,
        private val policyBinder: IBinder?,
        private val descriptor: String,
        private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val context = context.applicationContext
    /**
     * Looked up once, at construction; it may be null, which transactPlatform accepts as a
     * nullable binder.
     */
    private val realService = ServiceManager.getService("window")

    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Codes outside this set return before the counter is touched, so only intercepted calls
        // are counted.
        if (code !in
                        intArrayOf(
                                GET_INITIAL_DISPLAY_SIZE,
                                GET_BASE_DISPLAY_SIZE,
                                GET_STABLE_INSETS,
                                SET_DISPLAY_IME_POLICY
                        )
        ) {
            return false
        }
        // Counted before the interface check, so calls that fail enforceInterface are still
        // counted.
        transactionCounter.increment()
        return try {
            // Rewinds the parcel so enforceInterface reads the interface token no matter where the
            // caller left the position.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                GET_INITIAL_DISPLAY_SIZE, GET_BASE_DISPLAY_SIZE -> displaySize(code, data, reply, flags)
                GET_STABLE_INSETS -> stableInsets(data, reply, flags)
                SET_DISPLAY_IME_POLICY -> {
                    // These early returns leave onTransact with false even though the counter has
                    // already been incremented.
                    if (!hasPlatformCode(SET_DISPLAY_IME_POLICY)) return false
                    // The shared-sandbox mirror is forwarded only through the Shizuku-backed
                    // window service, never with the raw process UID.
                    if (!ArctrlSandboxMirrorProjection.shouldUseShizukuForCurrentCall()) return false
                    forwardWithShizukuWindow(
                            SET_DISPLAY_IME_POLICY,
                            data,
                            reply,
                            flags,
                            "setDisplayImePolicy"
                    )
                }
                else -> false
            }
        } catch (t: Throwable) {
            // For example, a SecurityException with message "denied" becomes
            // IllegalStateException("SecurityException: denied"); returning true marks the call as
            // answered.
            reply.writeException(IllegalStateException("${t.javaClass.simpleName}: ${t.message}"))
            true
        }
    }

    /**
     * Reads the display id, sends the same code to the real service and reads back a Point; under
     * a constrained policy a real 1080x2400 with a policy of 720x1280 is reported as 720x1280. A
     * null Point is passed back unchanged.
     */
    private fun displaySize(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        val displayId = data.readInt()
        // Throws on trailing bytes; onTransact turns that throwable into the reply exception.
        data.done()
        val request = Parcel.obtain()
        val result = Parcel.obtain()
        return try {
            request.writeInterfaceToken(descriptor)
            request.writeInt(displayId)
            transactPlatform(realService, descriptor, code, request, result, flags)
            // Rethrows any exception the real service wrote, so it reaches the caller through
            // onTransact.
            result.readException()
            val real = result.readTypedObject(Point.CREATOR)
            // The policy is fetched after the real call, on every call, so policy changes take
            // effect without caching.
            val policy = queryPolicy()
            if (policy.constrained && real != null) {
                // Report the sandbox's projected size instead of the real display size.
                real.set(policy.width, policy.height)
            }
            reply.writeNoException()
            reply.writeTypedObject(real, 0)
            true
        } finally {
            result.recycle()
            request.recycle()
        }
    }

    /**
     * Same round trip as displaySize, but it reads a Rect and empties it instead of resizing.
     */
    private fun stableInsets(data: Parcel, reply: Parcel, flags: Int): Boolean {
        val displayId = data.readInt()
        data.done()
        val request = Parcel.obtain()
        val result = Parcel.obtain()
        return try {
            request.writeInterfaceToken(descriptor)
            request.writeInt(displayId)
            transactPlatform(realService, descriptor, GET_STABLE_INSETS, request, result, flags)
            result.readException()
            val real = result.readTypedObject(Rect.CREATOR)
            // A constrained sandbox window reports empty stable insets.
            if (queryPolicy().constrained && real != null) real.setEmpty()
            reply.writeNoException()
            reply.writeTypedObject(real, 0)
            true
        } finally {
            result.recycle()
            request.recycle()
        }
    }

    /**
     * The original data parcel is handed on as it stands, already read past its interface token by
     * enforceInterface.
     */
    private fun forwardWithShizukuWindow(
            code: Int,
            data: Parcel,
            reply: Parcel,
            flags: Int,
            operation: String
    ): Boolean {
        return ArboxShizukuSystemService.transact(
                context,
                "window",
                descriptor,
                code,
                data,
                reply,
                flags,
                operation
        )
    }

    /**
     * A missing binder, a false transact result or any throwable all yield NONE, which leaves real
     * values untouched. Fields are read in the order constrained, width, height, disableSecure,
     * and the writer on the other side must match this order.
     */
    private fun queryPolicy(): WindowPolicy {
        val binder = policyBinder ?: return WindowPolicy.NONE
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken("arbox.IWindowPolicy")
            if (!binder.transact(1, data, reply, 0)) {
                WindowPolicy.NONE
            } else {
                reply.readException()
                WindowPolicy(
                        reply.readBoolean(),
                        reply.readInt(),
                        reply.readInt(),
                        reply.readBoolean()
                )
            }
        } catch (_: Throwable) {
            WindowPolicy.NONE
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    class WindowPolicy(
            val constrained: Boolean,
            val width: Int,
            val height: Int,
            val disableSecure: Boolean
    ) {
        companion object {
            /**
             * Because constrained is false, its zero width and height are never applied.
             */
            val NONE = WindowPolicy(false, 0, 0, false)
        }
    }

    private companion object {
        // Canonical android.view.IWindowManager transaction codes handled by this transport.
        const val GET_INITIAL_DISPLAY_SIZE = 5
        const val GET_BASE_DISPLAY_SIZE = 6
        const val GET_STABLE_INSETS = 85
        const val SET_DISPLAY_IME_POLICY = 10004

        /**
         * A positive mapped code means the route is declared; zero or below means it is not.
         */
        fun hasPlatformCode(canonicalCode: Int): Boolean {
            return ArboxBinderTransactionCodes.platformCodeForDeclaredRoute(
                    "android.view.IWindowManager",
                    canonicalCode
            ) > 0
        }

        fun transactPlatform(
                binder: IBinder?,
                descriptor: String,
                canonicalCode: Int,
                data: Parcel,
                reply: Parcel,
                flags: Int
        ) {
            // A rejected forward becomes an exception, which onTransact reports in the reply.
            if (!ArboxBinderForwarder.transact(binder, descriptor, canonicalCode, data, reply, flags)) {
                throw IllegalStateException("real Binder rejected code $canonicalCode")
            }
        }

        fun Parcel.done() {
            // Every argument must have been read; any leftover bytes mean the parcel layout
            // differs from what the code expects.
            if (dataAvail() != 0) {
                throw IllegalArgumentException("unexpected trailing Window parcel bytes=${dataAvail()}")
            }
        }
    }
}
