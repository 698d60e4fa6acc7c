/*
 * Handles search-manager transaction 1 locally: it checks the interface token and replies with a
 * null typed object. Every other code returns false. Failures, such as a token mismatch, come back
 * as a reply exception, and the code is still reported as handled.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.Parcelable

internal class ArboxSearchManagerTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code != 1) return false
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            reply.writeNoException()
            reply.writeTypedObject<Parcelable>(null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }
}
