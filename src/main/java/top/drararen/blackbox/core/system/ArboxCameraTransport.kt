package top.drararen.blackbox.core.system

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * Answers the camera service's queries with the sandbox's one replacement camera
 * (ArboxVirtualCameraProfile, characteristics from ArboxCameraMetadataSource): its count, info,
 * status, characteristics, legacy parameters and default request. Another camera id gets the
 * service's illegal-argument error. Opening a camera and every other call return false and go on
 * to the real service. Only leading arguments are read, as their order holds across platform
 * versions. The numbers are the route table's canonical codes.
 */
internal class ArboxCameraTransport(
    applicationContext: Context,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val metadataSource = ArboxCameraMetadataSource(applicationContext)

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        if (code !in TRANSACTION_GET_NUMBER_OF_CAMERAS..TRANSACTION_CREATE_DEFAULT_REQUEST) return false
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val known = when (code) {
                TRANSACTION_GET_CAMERA_INFO, TRANSACTION_GET_LEGACY_PARAMETERS ->
                    data.readInt() == ArboxVirtualCameraProfile.CAMERA1_ID
                TRANSACTION_GET_CAMERA_CHARACTERISTICS, TRANSACTION_CREATE_DEFAULT_REQUEST ->
                    data.readString() == ArboxVirtualCameraProfile.CAMERA_ID
                else -> true
            }
            if (!known) {
                ArboxParcelCompat.writeServiceException(reply, ERROR_ILLEGAL_ARGUMENT, "Unknown camera id")
                return true
            }
            // Built before the reply header, so a failure leaves only the exception in the reply.
            val result: Any = when (code) {
                TRANSACTION_GET_NUMBER_OF_CAMERAS -> ArboxVirtualCameraProfile.cameraCount()
                TRANSACTION_GET_CAMERA_INFO -> ArboxVirtualCameraProfile.cameraInfo()
                TRANSACTION_ADD_LISTENER -> ArboxVirtualCameraProfile.cameraStatuses()
                TRANSACTION_GET_CAMERA_CHARACTERISTICS -> metadataSource.characteristics()
                TRANSACTION_GET_LEGACY_PARAMETERS -> ArboxVirtualCameraProfile.legacyParameters()
                // Listeners are kept nowhere: the one camera's status never changes.
                TRANSACTION_REMOVE_LISTENER -> Unit
                else -> ArboxVirtualCameraProfile.defaultRequest()
            }
            reply.writeNoException()
            @Suppress("UNCHECKED_CAST")
            when (result) {
                is Int -> reply.writeInt(result)
                is String -> reply.writeString(result)
                is Array<*> -> reply.writeTypedArray(result as Array<Parcelable>, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                is Parcelable -> reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            }
        } catch (e: Throwable) {
            reply.writeException(IllegalStateException("${e.javaClass.simpleName}: ${e.message}"))
        }
        return true
    }

    private companion object {
        const val TRANSACTION_GET_NUMBER_OF_CAMERAS = 1
        const val TRANSACTION_GET_CAMERA_INFO = 2
        const val TRANSACTION_ADD_LISTENER = 3
        const val TRANSACTION_REMOVE_LISTENER = 4
        const val TRANSACTION_GET_CAMERA_CHARACTERISTICS = 5
        const val TRANSACTION_GET_LEGACY_PARAMETERS = 6
        const val TRANSACTION_CREATE_DEFAULT_REQUEST = 7

        /** ICameraService.ERROR_ILLEGAL_ARGUMENT. */
        const val ERROR_ILLEGAL_ARGUMENT = 3
    }
}
