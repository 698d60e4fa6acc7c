package top.drararen.blackbox.core.system

import android.content.ComponentName
import android.os.Parcel
import android.os.Parcelable

/**
 * Answers device-admin queries for the sandbox user, which has no active admin, no device owner
 * and no profile owner (no work profile). Policy calls return false and go on to the real
 * service. The numbers are the route table's canonical codes.
 */
internal class ArboxDevicePolicyTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code !in TRANSACTION_IS_ADMIN_ACTIVE..TRANSACTION_GET_PROFILE_OWNER_AS_USER) return false
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The user argument is read and dropped: the sandbox has one user.
            when (code) {
                TRANSACTION_IS_ADMIN_ACTIVE -> { data.readTypedObject(ComponentName.CREATOR); data.readInt() }
                TRANSACTION_PACKAGE_HAS_ACTIVE_ADMINS -> { data.readString(); data.readInt() }
                TRANSACTION_GET_DEVICE_OWNER_COMPONENT -> data.readBoolean()
                else -> data.readInt()
            }
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            when (code) {
                // As on a device without admins, the list is null rather than empty.
                TRANSACTION_GET_ACTIVE_ADMINS -> reply.writeTypedList<ComponentName>(null)
                TRANSACTION_GET_DEVICE_OWNER_COMPONENT, TRANSACTION_GET_PROFILE_OWNER_AS_USER ->
                    reply.writeTypedObject<ComponentName>(null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                else -> reply.writeBoolean(false)
            }
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val TRANSACTION_IS_ADMIN_ACTIVE = 1
        const val TRANSACTION_GET_ACTIVE_ADMINS = 2
        const val TRANSACTION_PACKAGE_HAS_ACTIVE_ADMINS = 3
        const val TRANSACTION_GET_DEVICE_OWNER_COMPONENT = 4
        const val TRANSACTION_GET_PROFILE_OWNER_AS_USER = 5
    }
}
