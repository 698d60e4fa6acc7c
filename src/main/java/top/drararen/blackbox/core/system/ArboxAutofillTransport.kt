/*
 * Intercepts only the autofill startSession binder call and rewrites its parcel so that the user
 * id and component name refer to the host app. When isHostedProcess reports true, the real
 * "autofill" service is skipped and the caller's result receiver is told directly that there is no
 * session; otherwise the rewritten parcel is sent oneway to the real service. If anything fails
 * after the receiver has been read, the receiver still gets the no-session result. Every
 * START_SESSION call is reported as handled.
 */
package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.content.Context
import android.graphics.Rect
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import top.drararen.blackbox.core.system.user.BUserHandle

internal class ArboxAutofillTransport(
    context: Context,
    private val descriptor: String,
    hostComponentClass: String?,
    private val isHostedProcess: () -> Boolean,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    /**
     * Construction fails with IllegalArgumentException when the component class is null or empty.
     */
    private val hostComponent = ComponentName(
        context.packageName,
        requireNotNull(hostComponentClass?.takeIf(String::isNotEmpty)) {
            "Autofill host component class missing"
        }
    )
    /**
     * The user id is taken from the host app's uid, not from the caller's parcel.
     */
    private val hostUserId = BUserHandle.getUserId(context.applicationInfo.uid)
    private val realService = android.os.ServiceManager.getService("autofill")

    /**
     * Returns true for START_SESSION even when it fails, so the call is never passed on elsewhere.
     * The counter is only incremented on the two success paths.
     */
    fun onTransact(code: Int, data: Parcel): Boolean {
        if (code != START_SESSION) return false
        val translated = Parcel.obtain()
        var receiver: IBinder? = null
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            receiver = translate(data, translated)
            ArboxParcelCompat.enforceNoDataAvail(data)
            if (isHostedProcess()) {
                // A null receiver throws here and reaches the catch with receiver still null, so
                // no one is notified.
                sendNoSession(requireNotNull(receiver))
                transactionCounter.increment()
                return true
            }
            val service =
                realService ?: throw IllegalStateException("real autofill service unavailable")
            // Sent oneway with no reply; the real service answers through the receiver copied into
            // the parcel.
            if (!ArboxBinderForwarder.transact(
                    service,
                    descriptor,
                    START_SESSION,
                    translated,
                    null,
                    IBinder.FLAG_ONEWAY
                )
            ) {
                throw IllegalStateException("real autofill rejected startSession")
            }
            transactionCounter.increment()
            return true
        } catch (throwable: Exception) {
            Log.w("ArboxAutofill", "startSession failed", throwable)
            receiver?.let { token ->
                runCatching { sendNoSession(token) }
                    .onFailure { Log.w("ArboxAutofill", "Result receiver unavailable", it) }
            }
            return true
        } finally {
            translated.recycle()
        }
    }

    // Copies the startSession arguments, substituting the host user id and component,
    // and returns the caller's result receiver.
    private fun translate(source: Parcel, output: Parcel): IBinder? {
        // The fields are read in the platform's startSession order, and each read must line up
        // with it. The caller's user id and component are read and discarded, and the host's
        // values are written in their place.
        output.writeInterfaceToken(descriptor)
        output.writeStrongBinder(source.readStrongBinder())
        output.writeStrongBinder(source.readStrongBinder())
        output.writeTypedObject(source.readTypedObject(AutofillId.CREATOR), 0)
        output.writeTypedObject(source.readTypedObject(Rect.CREATOR), 0)
        output.writeTypedObject(source.readTypedObject(AutofillValue.CREATOR), 0)
        source.readInt()
        output.writeInt(hostUserId)
        output.writeBoolean(source.readBoolean())
        output.writeInt(source.readInt())
        source.readTypedObject(ComponentName.CREATOR)
        output.writeTypedObject(hostComponent, 0)
        output.writeBoolean(source.readBoolean())
        val receiver = source.readStrongBinder()
        output.writeStrongBinder(receiver)
        return receiver
    }

    /**
     * Builds by hand an IResultReceiver call with result code Int.MAX_VALUE and a null bundle, and
     * sends it oneway; a false return from transact throws.
     */
    private fun sendNoSession(receiver: IBinder) {
        val result = Parcel.obtain()
        try {
            result.writeInterfaceToken("com.android.internal.os.IResultReceiver")
            result.writeInt(Int.MAX_VALUE)
            result.writeBundle(null)
            if (!receiver.transact(
                    IBinder.FIRST_CALL_TRANSACTION,
                    result,
                    null,
                    IBinder.FLAG_ONEWAY
                )
            ) {
                throw IllegalStateException("Autofill result receiver rejected send")
            }
        } finally {
            result.recycle()
        }
    }

    private companion object {
        /**
         * Offset of startSession from FIRST_CALL_TRANSACTION in the autofill manager interface.
         */
        const val START_SESSION = IBinder.FIRST_CALL_TRANSACTION + 2
    }
}
