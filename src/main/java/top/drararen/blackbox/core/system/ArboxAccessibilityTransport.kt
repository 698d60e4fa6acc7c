/*
 * Forwards a fixed set of accessibility transactions to the real "accessibility" system service.
 * The request parcel is rebuilt so that the caller's user id, and for interaction connections the
 * caller's package name, become the host's. onTransact checks the interface token and lets
 * writeForwardedArguments copy or replace each argument. It then makes sure the incoming parcel
 * was read to its end, sends the call through ArboxBinderForwarder and copies the reply back.
 * Codes rejected by isHandled return false; every handled code bumps transactionCounter once and
 * returns true, even if it fails.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager
import android.view.accessibility.AccessibilityEvent
import top.drararen.blackbox.core.system.user.BUserHandle

/**
 * Accessibility service/manager compatibility bridge.
 *
 * Forwards accessibility manager transactions to the real system service,
 * replacing the caller's user id and package name with the host's.
 */
class ArboxAccessibilityTransport(
    context: Context,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val hostPackageName = context.packageName
    private val hostUserId = BUserHandle.getUserId(context.applicationInfo.uid)
    /**
     * Looked up once at construction; if it is null, every handled call fails at checkNotNull and
     * the failure is written into the reply.
     */
    private val realService = ServiceManager.getService("accessibility")

    fun onTransact(code: Int, data: Parcel, reply: Parcel?): Boolean {
        if (!isHandled(code)) return false
        transactionCounter.increment()

        val forwarded = Parcel.obtain()
        // A reply parcel is only allocated when the caller supplies one; callers passing null get
        // no reply copied back.
        val forwardedReply = if (reply == null) null else Parcel.obtain()
        try {
            checkNotNull(realService) { "real accessibility service unavailable" }
            // Rewinding to position 0 lets enforceInterface read the token from the start, even if
            // the parcel was already advanced.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            forwarded.writeInterfaceToken(descriptor)
            writeForwardedArguments(code, data, forwarded)
            // Runs after the rewrite, so any caller field the per-code branch did not read makes
            // the call fail instead of being silently dropped.
            enforceNoDataAvail(data)

            // interrupt and sendAccessibilityEvent are one-way calls
            val flags = if (code == TRANSACTION_INTERRUPT || code == TRANSACTION_SEND_EVENT) IBinder.FLAG_ONEWAY else 0
            check(ArboxBinderForwarder.transact(realService, descriptor, code, forwarded, forwardedReply, flags)) {
                "real accessibility rejected transaction $code"
            }
            if (reply != null && forwardedReply != null) {
                // Copies the whole real reply unchanged, including any exception header the real
                // service wrote.
                reply.appendFrom(forwardedReply, 0, forwardedReply.dataSize())
            }
        } catch (throwable: Throwable) {
            // Any failure, including a rejected transact or leftover input, becomes an
            // IllegalStateException in the reply. With a null reply the failure is swallowed.
            reply?.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
        } finally {
            forwardedReply?.recycle()
            forwarded.recycle()
        }
        return true
    }

    /**
     * Reads must follow the caller's parcel layout field by field, or a later read or
     * enforceNoDataAvail fails. In most branches the caller's trailing user id is read and
     * discarded, and hostUserId is written in its place.
     */
    private fun writeForwardedArguments(code: Int, data: Parcel, forwarded: Parcel) {
        when (code) {
            TRANSACTION_INTERRUPT -> {
                data.readInt()
                forwarded.writeInt(hostUserId)
            }

            TRANSACTION_SEND_EVENT -> {
                forwarded.writeTypedObject(
                    data.readTypedObject(AccessibilityEvent.CREATOR),
                    0,
                )
                data.readInt()
                forwarded.writeInt(hostUserId)
            }

            TRANSACTION_ADD_CLIENT,
            TRANSACTION_REMOVE_CLIENT,
            -> {
                forwarded.writeStrongBinder(data.readStrongBinder())
                data.readInt()
                forwarded.writeInt(hostUserId)
            }

            TRANSACTION_GET_INSTALLED -> {
                data.readInt()
                forwarded.writeInt(hostUserId)
            }

            TRANSACTION_GET_ENABLED -> {
                forwarded.writeInt(data.readInt())
                data.readInt()
                forwarded.writeInt(hostUserId)
            }

            TRANSACTION_ADD_INTERACTION_CONNECTION -> {
                forwarded.writeStrongBinder(data.readStrongBinder())
                // From Android R on, one more binder is read and passed through here, so the
                // number of binders read depends on the SDK level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    forwarded.writeStrongBinder(data.readStrongBinder())
                }
                forwarded.writeStrongBinder(data.readStrongBinder())
                // The caller's package name and user id are read only to skip them; the host's
                // values are written instead.
                data.readString()
                data.readInt()
                forwarded.writeString(hostPackageName)
                forwarded.writeInt(hostUserId)
            }

            TRANSACTION_REMOVE_INTERACTION_CONNECTION -> {
                // This branch only passes the binder through, with no user id to replace.
                forwarded.writeStrongBinder(data.readStrongBinder())
            }

            TRANSACTION_GET_WINDOW_TOKEN -> {
                forwarded.writeInt(data.readInt())
                data.readInt()
                forwarded.writeInt(hostUserId)
            }

            else -> throw IllegalArgumentException("unsupported accessibility transaction $code")
        }
    }

    private companion object {
        const val TRANSACTION_INTERRUPT = 10401

        const val TRANSACTION_SEND_EVENT = 10402

        const val TRANSACTION_ADD_CLIENT = 10403

        const val TRANSACTION_REMOVE_CLIENT = 10404

        const val TRANSACTION_GET_INSTALLED = 10405

        const val TRANSACTION_GET_ENABLED = 10406

        const val TRANSACTION_ADD_INTERACTION_CONNECTION = 10407

        const val TRANSACTION_REMOVE_INTERACTION_CONNECTION = 10408

        const val TRANSACTION_GET_WINDOW_TOKEN = 10409

        fun isHandled(code: Int) =
            code == TRANSACTION_INTERRUPT ||
                code == TRANSACTION_SEND_EVENT ||
                code == TRANSACTION_ADD_CLIENT ||
                code == TRANSACTION_REMOVE_CLIENT ||
                code == TRANSACTION_GET_INSTALLED ||
                code == TRANSACTION_GET_ENABLED ||
                code == TRANSACTION_ADD_INTERACTION_CONNECTION ||
                code == TRANSACTION_REMOVE_INTERACTION_CONNECTION ||
                code == TRANSACTION_GET_WINDOW_TOKEN

        /**
         * dataAvail is the number of bytes left after the current position. For example, if a
         * branch read 8 of 12 argument bytes, 4 remain and the call throws.
         */
        fun enforceNoDataAvail(data: Parcel) {
            if (data.dataAvail() != 0) {
                throw IllegalArgumentException("unexpected trailing parcel data: ${data.dataAvail()}")
            }
        }
    }

}
