/*
 * Handles one network management code, the uid cleartext policy setter. It stores each uid's
 * policy in a local map instead of forwarding it, and returns false for every other code.
 */
package top.drararen.blackbox.core.system

import android.os.IBinder
import android.os.Parcel

internal class ArboxNetworkManagementTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    /**
     * Last write wins for each uid. Writes lock on the map itself.
     */
    private val cleartextPolicies = HashMap<Int, Int>()

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code != TRANSACTION_SET_UID_CLEARTEXT_POLICY) {
            return false
        }
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val uid = data.readInt()
            val policy = data.readInt()
            // Trailing bytes after the uid and the policy throw, and the error is written to the
            // reply.
            enforceNoDataAvail(data)
            synchronized(cleartextPolicies) {
                cleartextPolicies[uid] = policy
            }
            reply.writeNoException()
        } catch (throwable: Throwable) {
            reply.writeException(
                IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}")
            )
        }
        return true
    }

    private companion object {
        const val TRANSACTION_SET_UID_CLEARTEXT_POLICY =
            IBinder.FIRST_CALL_TRANSACTION + 20

        fun enforceNoDataAvail(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing parcel data: ${data.dataAvail()}"
            }
        }
    }
}
