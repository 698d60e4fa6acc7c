package top.drararen.blackbox.core.system

import android.os.Parcel

/**
 * Answers the power manager's questions about the calling app's own low-power-standby standing:
 * a guest package holds no exemption and no allowed reason or feature. Device power state, wake
 * locks and every other call return false and go on to the real service. The numbers are the
 * route table's canonical codes.
 */
internal class ArboxPowerManagerTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code !in TRANSACTION_IS_EXEMPT_FROM_LOW_POWER_STANDBY..TRANSACTION_IS_FEATURE_ALLOWED_IN_LOW_POWER_STANDBY) {
            return false
        }
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                TRANSACTION_IS_REASON_ALLOWED_IN_LOW_POWER_STANDBY -> data.readInt()
                TRANSACTION_IS_FEATURE_ALLOWED_IN_LOW_POWER_STANDBY -> data.readString()
            }
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            reply.writeBoolean(false)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val TRANSACTION_IS_EXEMPT_FROM_LOW_POWER_STANDBY = 1
        const val TRANSACTION_IS_REASON_ALLOWED_IN_LOW_POWER_STANDBY = 2
        const val TRANSACTION_IS_FEATURE_ALLOWED_IN_LOW_POWER_STANDBY = 3
    }
}
