/*
 * Answers IPermissionManager Binder calls for one virtual package and user, without contacting the
 * real service. onTransact dispatches each transaction code to a small handler. Most handlers
 * reply with a fixed true, false, zero, empty string list, empty slice, null or no value.
 * Permission-info lookups, package and UID permission checks and the custom request-state code
 * consult the host PackageManager or BPackageManagerService. Every handled call bumps the shared
 * counter, rewinds the parcel and verifies the interface token. It also turns any thrown error
 * into an IllegalStateException reply while still returning true. Unlisted codes return false so
 * the caller can fall back.
 */
package top.drararen.blackbox.core.system

import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.permission.IPermissionManager

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.core.system.user.BUserHandle

/**
 * Answers IPermissionManager transactions for a virtual app; unhandled codes return false.
 */
internal class ArboxPermissionManagerTransport(
    private val packageName: String,
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private companion object {
        /**
         * Uses reflection on the IPermissionManager interface once to decide whether
         * checkPermission carries an extra device-id string. The wire order of its arguments
         * differs between the two shapes.
         */
        val packageCheckHasDeviceId by lazy {
            checkHasDeviceId(
                methodName = "checkPermission",
                legacyTypes = arrayOf(String::class.java, String::class.java, Int::class.javaPrimitiveType!!),
                deviceAwareTypes = arrayOf(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType!!,
                ),
            )
        }
        /**
         * For checkUidPermission, the device-aware shape puts the uid first and ends with an extra
         * int. The legacy shape is permission name then uid.
         */
        val uidCheckHasDeviceId by lazy {
            checkHasDeviceId(
                methodName = "checkUidPermission",
                legacyTypes = arrayOf(String::class.java, Int::class.javaPrimitiveType!!),
                deviceAwareTypes = arrayOf(
                    Int::class.javaPrimitiveType!!,
                    String::class.java,
                    Int::class.javaPrimitiveType!!,
                ),
            )
        }

        fun checkHasDeviceId(
            methodName: String,
            legacyTypes: Array<Class<*>>,
            deviceAwareTypes: Array<Class<*>>,
        ): Boolean {
            // Throws if the interface declares zero or several methods of this name, or an unknown
            // signature. The lazy value then fails, and the package-check handler reports that
            // failure in its reply.
            val method = IPermissionManager::class.java.declaredMethods.single { it.name == methodName }
            val parameterTypes = method.parameterTypes
            return when {
                parameterTypes.contentEquals(deviceAwareTypes) -> true
                parameterTypes.contentEquals(legacyTypes) -> false
                else -> error("Unsupported IPermissionManager.$methodName signature")
            }
        }

        /**
         * Evaluates to true so handlers can return it directly, reporting the call as handled even
         * though it failed.
         */
        fun writeFailure(reply: Parcel, throwable: Throwable) = true.also {
            reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
        }

        /**
         * Built reflectively around an empty list, so list-returning calls answer with no entries.
         */
        fun createParceledListSlice(): Parcelable {
            val slice = Class.forName("android.content.pm.ParceledListSlice")
                .getConstructor(java.util.List::class.java)
                .newInstance(emptyList<Any>())
            return slice as Parcelable
        }

        fun writeTypedObject(reply: Parcel, value: Parcelable?) {
            // From SDK 33 the platform writer is used; below that, the same layout is produced by
            // hand: a 0 marker for null, or a 1 followed by the object.
            if (Build.VERSION.SDK_INT >= 33) {
                reply.writeTypedObject(value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                return
            }
            // Older releases: write the null marker and the object by hand.
            if (value == null) {
                reply.writeInt(0)
                return
            }
            reply.writeInt(1)
            value.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        }
    }

    /**
     * Throws on a token mismatch; every handler catches that and turns it into a failure reply.
     */
    private fun reset(data: Parcel) {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
    }

    /**
     * The fixed-value handlers check the token only and ignore any arguments, so trailing data is
     * not rejected here.
     */
    private fun handleBoolean(data: Parcel, reply: Parcel, value: Boolean): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            reply.writeNoException()
            reply.writeBoolean(value)
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    private fun handleInt(data: Parcel, reply: Parcel, value: Int): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            reply.writeNoException()
            reply.writeInt(value)
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    private fun handleNoResult(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            reply.writeNoException()
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    private fun handleStringList(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            reply.writeNoException()
            reply.writeStringList(emptyList())
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    private fun handleEmptySlice(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            reply.writeNoException()
            writeTypedObject(reply, createParceledListSlice())
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    private fun handleNullObject(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            reply.writeNoException()
            writeTypedObject(reply, null)
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    private fun handlePermissionInfo(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            // A missing permission name throws and becomes a failure reply. The second string
            // argument is read and discarded.
            val permissionName = requireNotNull(data.readString())
            data.readString()
            val flags = data.readInt()
            ArboxParcelCompat.enforceNoDataAvail(data)
            // An unknown permission is answered with a null object rather than an exception.
            val info = try {
                BlackBoxCore.getPackageManager().getPermissionInfo(permissionName, flags)
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
            reply.writeNoException()
            writeTypedObject(reply, info)
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    /**
     * Code 30 checks a permission by package and code 31 by UID. Both end up asking
     * BPackageManagerService whether the virtual package holds the permission for this user.
     */
    private fun handlePackageCheck(code: Int, data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            val permissionName: String?
            var requestedPackage: String?
            if (code == 30) {
                // The device-aware order is package, permission, device id; the legacy order is
                // permission then package. Both shapes end with an int that is skipped.
                if (packageCheckHasDeviceId) {
                    requestedPackage = data.readString()
                    permissionName = data.readString()
                    data.readString()
                } else {
                    permissionName = data.readString()
                    requestedPackage = data.readString()
                }
                data.readInt()
            } else {
                val uid: Int
                // The device-aware order is uid, permission, skipped int; the legacy order is
                // permission then uid.
                if (uidCheckHasDeviceId) {
                    uid = data.readInt()
                    permissionName = data.readString()
                    data.readInt()
                } else {
                    permissionName = data.readString()
                    uid = data.readInt()
                }
                // Only the host UID or the virtual app's own UID resolve to the virtual package.
                val virtualUid = BPackageManagerService.get().getBPackageSetting(packageName)
                    ?.let { BUserHandle.getUid(userId, it.appId) }
                // Example: if the host UID is 10123, a check for 10123 is answered for the virtual
                // package. An unrelated UID leaves the package null and the result is denied.
                // virtualUid is null when the package has no setting.
                requestedPackage = if (uid == BlackBoxCore.getHostUid() || uid == virtualUid) {
                    packageName
                } else {
                    null
                }
            }
            ArboxParcelCompat.enforceNoDataAvail(data)

            // A request naming the host package is answered as if it named the virtual package.
            if (requestedPackage == BlackBoxCore.getHostPkg()) {
                requestedPackage = packageName
            }
            // Any missing name or package produces PERMISSION_DENIED without asking the package
            // service.
            val granted = permissionName != null &&
                requestedPackage != null &&
                BPackageManagerService.get().isPermissionGrantedForPackage(
                    requestedPackage,
                    permissionName,
                    userId,
                )

            reply.writeNoException()
            reply.writeInt(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    /**
     * Serves the custom code 10001. Only an owner equal to the virtual package or the host package
     * is looked up; any other owner, or a null permission, gets the fixed value 2.
     */
    private fun handlePermissionRequestState(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            reset(data)
            val owner = data.readString()
            val permissionName = data.readString()
            data.readInt()
            ArboxParcelCompat.enforceNoDataAvail(data)

            val state = if ((owner == packageName || owner == BlackBoxCore.getHostPkg()) &&
                permissionName != null
            ) {
                BPackageManagerService.get().getPermissionRequestState(packageName, permissionName, userId)
            } else {
                2
            }

            reply.writeNoException()
            reply.writeInt(state)
            true
        } catch (throwable: Throwable) {
            writeFailure(reply, throwable)
        }
    }

    /**
     * Codes handled here always return true, even on failure; any unlisted code returns false so
     * the caller can pass the call on.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean = when (code) {
        10001 -> handlePermissionRequestState(data, reply)

        1, 4 -> handleEmptySlice(data, reply)

        3 -> handlePermissionInfo(data, reply)

        2 -> handleNullObject(data, reply)

        5, 13, 14 -> handleBoolean(data, reply, true)

        6, 8, 9, 10, 11, 15, 16 -> handleNoResult(data, reply)

        7 -> handleInt(data, reply, 0)

        12, 20 -> handleStringList(data, reply)

        18, 19 -> handleBoolean(data, reply, false)

        30, 31 -> handlePackageCheck(code, data, reply)

        else -> false
    }
}
