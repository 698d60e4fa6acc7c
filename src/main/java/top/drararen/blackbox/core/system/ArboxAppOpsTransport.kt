/*
 * Answers a fixed set of app-ops binder transactions locally, writing the reply itself and
 * returning true, or returning false for any other code without touching either parcel. Each
 * handler bumps the shared transaction counter, rewinds the request, checks the interface token,
 * reads the arguments it needs and writes either a success header with a result or an exception.
 * Modes come from the virtual package's granted permissions, combined with two hidden static
 * AppOpsManager methods reached through reflection. Errors raised while parsing are not thrown:
 * they are written into the reply as an IllegalStateException, so the call still counts as
 * handled.
 */
package top.drararen.blackbox.core.system

import android.app.AppOpsManager
import android.app.SyncNotedAppOp
import android.os.Parcel
import android.os.Parcelable

import java.lang.reflect.Method

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.pm.BPackageManagerService

class ArboxAppOpsTransport(
    private val descriptor: String,
    virtualPackageName: String?,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * A null name is stored as an empty string, so the package comparisons below always work on a
     * non-null value.
     */
    private val virtualPackageName = virtualPackageName.orEmpty()
    /**
     * Read once at construction and reused by every uid check.
     */
    private val hostUid = BlackBoxCore.getHostUid()

    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Raw IAppOpsService transaction codes answered locally
        return when (code) {
            1, 8, 49, 55, 56 -> handleModeInt(data, reply)

            2 -> handleNotedOp(data, reply, false)

            3 -> handleNotedOp(data, reply, true)

            4 -> handleNoResult(data, reply)
            15 -> checkPackage(data, reply)

            10001,
            10002 -> handleAsyncNoted(data, reply, withCallback = true)
            10003 -> handleAsyncNoted(data, reply, withCallback = false)
            else -> false
        }
    }

    /**
     * Replies MODE_ALLOWED only when the caller's uid maps to the host uid and the package is
     * either the host package or installed in the virtual package manager for user 0. Any other
     * case, including a null or empty name, replies MODE_ERRORED.
     */
    private fun checkPackage(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            // Rewinds to the start so the interface token is read first, wherever the parcel's
            // position was left.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val uid = data.readInt()
            val packageName = data.readString()
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            val allowed = isKnownCallerPackage(uid, packageName)
            reply.writeInt(if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
            return true
        } catch (t: Throwable) {
            return writeFailure(reply, t)
        }
    }

    /**
     * Only the virtual package may ask. Any other name gets a SecurityException written as the
     * reply, yet the method still returns true. When a callback binder is present it is read and
     * dropped, so nothing is registered. The no-callback form returns an empty typed list.
     */
    private fun handleAsyncNoted(data: Parcel, reply: Parcel, withCallback: Boolean): Boolean {
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            val packageName = data.readString()
            if (withCallback) {
                data.readStrongBinder()
            }
            ArboxParcelCompat.enforceNoDataAvail(data)
            if (packageName != virtualPackageName) {
                reply.writeException(SecurityException("Cannot observe AppOps for another package"))
                return true
            }
            reply.writeNoException()
            if (!withCallback) {
                reply.writeTypedList(emptyList<Parcelable>())
            }
            return true
        } catch (t: Throwable) {
            return writeFailure(reply, t)
        }
    }

    private fun handleModeInt(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // Only the leading op code is read. Any later arguments are ignored, and the reply
            // carries just the computed mode.
            val mode = operationMode(data.readInt())
            reply.writeNoException()
            reply.writeInt(mode)
            return true
        } catch (t: Throwable) {
            return writeFailure(reply, t)
        }
    }

    /**
     * Checks the token and reports success without reading any arguments.
     */
    private fun handleNoResult(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            reply.writeNoException()
            return true
        } catch (t: Throwable) {
            return writeFailure(reply, t)
        }
    }

    private fun handleNotedOp(data: Parcel, reply: Parcel, proxy: Boolean): Boolean {
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The proxy form carries a binder ahead of the op code, and it must be skipped before
            // the int is read.
            if (proxy) {
                data.readStrongBinder()
            }
            val mode = operationMode(data.readInt())
            reply.writeNoException()
            reply.writeTypedObject(SyncNotedAppOp(mode, null), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            return true
        } catch (t: Throwable) {
            return writeFailure(reply, t)
        }
    }

    private fun isKnownCallerPackage(uid: Int, packageName: String?): Boolean {
        // For example, when the caller's uid equals the virtual uid, mapUid turns it into the host
        // uid, so the package check can still pass.
        if (mapUid(uid) != hostUid || packageName.isNullOrEmpty()) {
            return false
        }
        return BlackBoxCore.getHostPkg() == packageName ||
            BPackageManagerService.get().isInstalled(packageName, 0)
    }

    private fun mapUid(uid: Int): Int {
        return if (uid == BlackBoxCore.getBUid()) hostUid else uid
    }

    /**
     * Example: if the op maps to a permission the package holds, the result is MODE_ALLOWED. If it
     * maps to no permission, the op's default mode is returned. If the permission is not granted
     * and the default is MODE_ALLOWED, MODE_DEFAULT is returned instead, so an ungranted
     * permission never shows as allowed through its default.
     */
    private fun operationMode(operation: Int): Int {
        val permission = opToPermission.invoke(null, operation) as String?
        if (permission != null && BPackageManagerService.get().isPermissionGrantedForPackage(virtualPackageName, permission, 0)) {
            return AppOpsManager.MODE_ALLOWED
        }
        val defaultMode = opToDefaultMode.invoke(null, operation) as Int
        return if (permission == null || defaultMode != AppOpsManager.MODE_ALLOWED) {
            defaultMode
        } else {
            AppOpsManager.MODE_DEFAULT
        }
    }

    private companion object {
        /**
         * Resolved on first use. If the hidden method cannot be found, the failure surfaces inside
         * a handler's try block and becomes an error reply.
         */
        val opToPermission: Method by lazy {
            AppOpsManager::class.java.getDeclaredMethod("opToPermission", Int::class.javaPrimitiveType).apply {
                isAccessible = true
            }
        }
        val opToDefaultMode: Method by lazy {
            AppOpsManager::class.java.getDeclaredMethod("opToDefaultMode", Int::class.javaPrimitiveType).apply {
                isAccessible = true
            }
        }

        /**
         * Combines the exception's simple class name and message, and always returns true, so
         * callers report the transaction as handled.
         */
        fun writeFailure(reply: Parcel, throwable: Throwable): Boolean {
            reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
            return true
        }
    }
}
