package top.drararen.blackbox.core.system

import android.content.Context
import android.os.Parcel

/**
 * The device and subscriber identifiers (IMEI/device id, IMSI, ICCID, NAI) stay with the host:
 * each query answers null, as the platform answers an app without the privileged phone-state
 * permission. Phone numbers, voice mail and the rest go on to the real service.
 */
internal class ArboxPhoneSubInfoTransport(
    context: Context,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        when (code) {
            GET_DEVICE_ID, GET_DEVICE_ID_WITH_FEATURE, GET_NAI_FOR_SUBSCRIBER, GET_DEVICE_ID_FOR_PHONE,
            GET_IMEI_FOR_SUBSCRIBER, GET_SUBSCRIBER_ID, GET_SUBSCRIBER_ID_WITH_FEATURE,
            GET_SUBSCRIBER_ID_FOR_SUBSCRIBER, GET_ICC_SERIAL_NUMBER, GET_ICC_SERIAL_NUMBER_WITH_FEATURE,
            GET_ICC_SERIAL_NUMBER_FOR_SUBSCRIBER -> Unit
            else -> return false
        }
        transactionCounter.increment()
        try {
            // The arguments (subscription id, calling package, feature id) are not read.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            reply.writeNoException()
            reply.writeString(null)
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    /**
     * The numbers are the route table's canonical codes for these methods.
     */
    private companion object {
        const val GET_DEVICE_ID = 1
        const val GET_DEVICE_ID_WITH_FEATURE = 2
        const val GET_NAI_FOR_SUBSCRIBER = 3
        const val GET_DEVICE_ID_FOR_PHONE = 4
        const val GET_IMEI_FOR_SUBSCRIBER = 5
        const val GET_SUBSCRIBER_ID = 6
        const val GET_SUBSCRIBER_ID_WITH_FEATURE = 7
        const val GET_SUBSCRIBER_ID_FOR_SUBSCRIBER = 8
        const val GET_ICC_SERIAL_NUMBER = 9
        const val GET_ICC_SERIAL_NUMBER_WITH_FEATURE = 10
        const val GET_ICC_SERIAL_NUMBER_FOR_SUBSCRIBER = 11
    }
}
