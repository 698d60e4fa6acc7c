/*
 * Answers application-restrictions binder calls locally and never reaches a real service. Codes 1
 * to 3 are consumed and the request is validated. The reply is either an empty result or a wrapped
 * exception: code 1 gets an empty Bundle, and codes 2 and 3 get an empty typed list. Any other
 * code returns false so the caller can route it elsewhere.
 */
package top.drararen.blackbox.core.system

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import top.drararen.blackbox.BlackBoxCore

internal class ArboxRestrictionsTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code !in TRANSACTION_GET_APPLICATION_RESTRICTIONS..TRANSACTION_GET_APPLICATION_RESTRICTIONS_PER_ADMIN_FOR_USER) {
            return false
        }
        // The counter is bumped before parsing, so malformed requests are counted too.
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // Only the per-admin-for-user call puts a user id before the string.
            if (code == TRANSACTION_GET_APPLICATION_RESTRICTIONS_PER_ADMIN_FOR_USER) {
                val userId = data.readInt()
                // User 0 and the host user are accepted. A call with userId 10 while the host user
                // is 0 throws here, and the catch turns that into a reply exception.
                if (userId != 0 && userId != BlackBoxCore.getHostUserId()) {
                    throw IllegalArgumentException("Restrictions user mismatch")
                }
            }
            // The string's value is discarded. It is read only to move past it, so the
            // trailing-data check sees the real end of the parcel.
            data.readString()
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            if (code == TRANSACTION_GET_APPLICATION_RESTRICTIONS) {
                reply.writeTypedObject(Bundle(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            } else {
                reply.writeTypedList(emptyList<Parcelable>())
            }
        } catch (e: Throwable) {
            // Any failure, including an interface-token mismatch, reaches the caller as an
            // IllegalStateException carrying the original class name. The call is still reported
            // as handled.
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    companion object {
        const val TRANSACTION_GET_APPLICATION_RESTRICTIONS = 1
        const val TRANSACTION_GET_APPLICATION_RESTRICTIONS_PER_ADMIN = 2
        const val TRANSACTION_GET_APPLICATION_RESTRICTIONS_PER_ADMIN_FOR_USER = 3
    }
}
