package top.drararen.blackbox.core.system

import android.os.Parcel
import android.os.UserHandle

/**
 * Answers cross-profile queries for the guest package: the sandbox has one user and no work
 * profile, so there is no target profile and no interaction across profiles. Queries naming any
 * other package return false and go on to the real service. The numbers are the route table's
 * canonical codes.
 */
internal class ArboxCrossProfileAppsTransport(
    private val descriptor: String,
    private val packageName: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        if (code !in TRANSACTION_GET_TARGET_USER_PROFILES..TRANSACTION_CAN_REQUEST_INTERACT_ACROSS_PROFILES) {
            return false
        }
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        if (data.readString() != packageName) return false
        transactionCounter.increment()
        try {
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            if (code == TRANSACTION_GET_TARGET_USER_PROFILES) {
                reply.writeTypedList(emptyList<UserHandle>())
            } else {
                reply.writeBoolean(false)
            }
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val TRANSACTION_GET_TARGET_USER_PROFILES = 1
        const val TRANSACTION_CAN_INTERACT_ACROSS_PROFILES = 2
        const val TRANSACTION_CAN_REQUEST_INTERACT_ACROSS_PROFILES = 3
    }
}
