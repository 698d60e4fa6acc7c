/*
 * Answers a guest's AppFunction enabled-state call locally, without contacting the system service.
 * It validates the arguments, checks that the target package and user belong to the guest or the
 * host, and then calls the callback's onSuccess by reflection.
 */
package top.drararen.blackbox.core.system

import android.os.IBinder
import android.os.Parcel
import android.os.UserHandle

import top.drararen.blackbox.BlackBoxCore

internal object ArboxAppFunctionTransport {
    /**
     * getIdentifier is looked up by reflection once, on first use.
     */
    private val getUserId by lazy {
        UserHandle::class.java.getMethod("getIdentifier")
    }

    fun setEnabled(data: Parcel, reply: Parcel?, packageName: String, userId: Int): Boolean {
        try {
            data.enforceInterface("android.app.appfunctions.IAppFunctionManager")
            val targetPackage = data.readString()
            val functionIdentifier = data.readString()
            val callingUser = data.readTypedObject(UserHandle.CREATOR)
            val state = data.readInt()
            val callback = data.readStrongBinder()
            requireNotNull(callback)
            data.enforceNoDataAvail()
            // Requires a non-empty identifier and a state of 0, 1 or 2; otherwise
            // IllegalArgumentException.
            require(functionIdentifier?.isNotEmpty() == true && state in 0..2)
            val callingUserId = callingUser?.let { getUserId.invoke(it) as Int }
            // A null UserHandle gives a null user id, which matches neither user, so the call is
            // refused.
            if ((targetPackage == packageName || targetPackage == BlackBoxCore.getHostPkg()) &&
                (callingUserId == userId || callingUserId == BlackBoxCore.getHostUserId())
            ) {
                // Only the two listed callback descriptors are accepted; their Stub.asInterface
                // builds a proxy on which the no-argument onSuccess is invoked.
                val callbackName = callback.interfaceDescriptor
                check(callbackName == "android.app.appfunctions.ISetAppFunctionEnabledCallback" ||
                    callbackName == "android.app.appfunctions.IAppFunctionEnabledCallback")
                val stub = Class.forName("$callbackName\$Stub")
                val binder = stub.getMethod("asInterface", IBinder::class.java).invoke(null, callback)
                val callbackClass = Class.forName(callbackName)
                callbackClass.getMethod("onSuccess").invoke(binder)
                reply?.writeNoException()
                return true
            }
            throw SecurityException("AppFunction does not belong to the caller")
        } catch (exception: Exception) {
            reply?.writeException(
                exception as? SecurityException ?: IllegalStateException("Unable to handle guest AppFunction state", exception),
            )
        }
        return true
    }
}
