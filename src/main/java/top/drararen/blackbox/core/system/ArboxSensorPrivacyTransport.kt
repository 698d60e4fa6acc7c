/*
 * Reports sensor-privacy queries 6 to 9 as disabled without contacting a real service. onTransact
 * only decides how many int arguments each code carries. handleBooleanQuery then checks the token,
 * skips those ints, rejects leftover bytes and writes false. Unrelated codes return false and are
 * neither counted nor parsed.
 */
package top.drararen.blackbox.core.system

import android.os.Parcel

internal class ArboxSensorPrivacyTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean =
        when (code) {
            TRANSACTION_IS_SENSOR_PRIVACY_ENABLED -> handleBooleanQuery(data, reply, integerArguments = 0)
            TRANSACTION_IS_COMBINED_TOGGLE_SENSOR_PRIVACY_ENABLED -> {
                handleBooleanQuery(data, reply, integerArguments = 1)
            }
            // Codes 8 and 9 share a layout of two ints.
            TRANSACTION_IS_TOGGLE_SENSOR_PRIVACY_ENABLED,
            TRANSACTION_IS_INDIVIDUAL_SENSOR_PRIVACY_ENABLED,
            -> handleBooleanQuery(data, reply, integerArguments = 2)
            else -> false
        }

    private fun handleBooleanQuery(
        data: Parcel,
        reply: Parcel,
        integerArguments: Int,
    ): Boolean {
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The int values are ignored and read only to advance the parcel. For example, code 8
            // sent with three ints leaves four bytes, and the check below fails.
            repeat(integerArguments) { data.readInt() }
            if (data.dataAvail() != 0) {
                throw IllegalArgumentException("unexpected trailing parcel data")
            }
            reply.writeNoException()
            reply.writeBoolean(false)
        } catch (e: Throwable) {
            // The failure reaches the caller as a reply exception, and the query is still reported
            // as handled.
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val TRANSACTION_IS_SENSOR_PRIVACY_ENABLED = 6
        const val TRANSACTION_IS_COMBINED_TOGGLE_SENSOR_PRIVACY_ENABLED = 7
        const val TRANSACTION_IS_TOGGLE_SENSOR_PRIVACY_ENABLED = 8
        const val TRANSACTION_IS_INDIVIDUAL_SENSOR_PRIVACY_ENABLED = 9
    }
}
