/*
 * Answers seven user manager binder transactions entirely in-process, without contacting the host
 * service. Each handler counts the transaction, rewinds and verifies the interface token, and
 * reads any arguments. The replies present a single user, user 0 or the host's user ID, described
 * as a primary user named "BlackBox". Queries about other users get null or false, the user list
 * is empty, seed account options are null and application restrictions are an empty Bundle.
 * Unknown codes return false so the caller can route them elsewhere, and exceptions are written to
 * the reply as IllegalStateException.
 */
package top.drararen.blackbox.core.system

import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import black.android.content.pm.UserInfoStatic

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackreflection.BlackReflection

internal class ArboxUserManagerTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Unlike the USB transport, reply is non-null here, so the handlers write into it directly.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean = when (code) {
        TRANSACTION_GET_USERS -> handleGetUsers(data, reply)
        TRANSACTION_GET_USER_INFO -> handleGetUserInfo(data, reply)
        TRANSACTION_GET_PROFILE_PARENT -> handleGetProfileParent(data, reply)
        TRANSACTION_IS_MAIN_USER -> handleIsMainUser(data, reply)
        TRANSACTION_IS_USER_OF_TYPE -> handleIsUserOfType(data, reply)
        TRANSACTION_GET_APPLICATION_RESTRICTIONS -> handleGetApplicationRestrictions(data, reply)
        TRANSACTION_GET_SEED_ACCOUNT_OPTIONS -> handleGetSeedAccountOptions(data, reply)
        else -> false
    }

    private fun handleGetUsers(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            reply.writeNoException()
            // Returns an empty typed list rather than the own user, so callers enumerating users
            // find none.
            reply.writeTypedList(emptyList<Parcelable>())
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleGetUserInfo(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            val userId = data.readInt()
            // enforceNoDataAvail is called after the last argument is read, so any check it
            // applies covers the whole argument list; an exception from it becomes a failure
            // reply.
            ArboxParcelCompat.enforceNoDataAvail(data)
            // Example: with host user 10, IDs 0 and 10 both get the built UserInfo, while 11 gets
            // null.
            val userInfo = if (isOwnUser(userId)) ownUserInfo() else null
            reply.writeNoException()
            reply.writeTypedObject(userInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleGetProfileParent(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            // The requested user is not read. Every call gets the same user 0, built with the
            // three-argument form that ownUserInfo uses before R, with only FLAG_PRIMARY set.
            val userInfoStatic = BlackReflection.create(UserInfoStatic::class.java, null, false)
            val userInfo = userInfoStatic._new(
                0,
                "BlackBox",
                BlackReflection.create(UserInfoStatic::class.java, null, false).FLAG_PRIMARY(),
            ) as Parcelable
            reply.writeNoException()
            reply.writeTypedObject(userInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleIsMainUser(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            val userId = data.readInt()
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            reply.writeBoolean(isOwnUser(userId))
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleIsUserOfType(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            val userId = data.readInt()
            val userType = data.readString()
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            // True only when the own user is asked about the full system type; any other type
            // string, or null, gives false.
            reply.writeBoolean(isOwnUser(userId) && userType == "android.os.usertype.full.SYSTEM")
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleGetApplicationRestrictions(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            reply.writeNoException()
            reply.writeTypedObject(Bundle(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    private fun handleGetSeedAccountOptions(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        return try {
            enforce(data)
            // The user ID is read only to step past it; the answer is always null.
            data.readInt()
            ArboxParcelCompat.enforceNoDataAvail(data)
            reply.writeNoException()
            reply.writeTypedObject(null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            true
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            true
        }
    }

    /**
     * Rewinds before checking the token, so the check holds even if the parcel was read earlier.
     */
    private fun enforce(data: Parcel) {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
    }

    /**
     * Unlike the USB transport, this reports the thrown exception itself, not its cause.
     */
    private fun writeException(reply: Parcel, throwable: Throwable) {
        reply.writeException(IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"))
    }

    /**
     * Both user 0 and the host's own user ID are treated as the sandbox's user.
     */
    private fun isOwnUser(requestedUserId: Int): Boolean =
        requestedUserId == 0 || requestedUserId == BlackBoxCore.getHostUserId()

    // Builds a UserInfo describing the primary system user, with flags matching the platform level.
    private fun ownUserInfo(): Parcelable {
        val userInfoStatic = BlackReflection.create(UserInfoStatic::class.java, null, false)
        // Below R the flags are FLAG_PRIMARY | FLAG_INITIALIZED; R adds FLAG_SYSTEM and FLAG_FULL,
        // and API 34 also adds FLAG_MAIN.
        var flags = userInfoStatic.FLAG_PRIMARY() or userInfoStatic.FLAG_INITIALIZED()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flags = flags or userInfoStatic.FLAG_SYSTEM() or userInfoStatic.FLAG_FULL()
        }
        if (Build.VERSION.SDK_INT >= 34) flags = flags or userInfoStatic.FLAG_MAIN()
        // From R onward the five-argument form is used, with null as the third argument and the
        // full system user type string.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            userInfoStatic._new(0, "BlackBox", null, flags, "android.os.usertype.full.SYSTEM") as Parcelable
        } else {
            userInfoStatic._new(0, "BlackBox", flags) as Parcelable
        }
    }

    companion object {
        private const val TRANSACTION_GET_USERS = 22
        private const val TRANSACTION_GET_USER_INFO = 26
        private const val TRANSACTION_GET_PROFILE_PARENT = 31
        private const val TRANSACTION_GET_APPLICATION_RESTRICTIONS = 58
        private const val TRANSACTION_IS_MAIN_USER = 10_220
        private const val TRANSACTION_GET_SEED_ACCOUNT_OPTIONS = 10_221
        private const val TRANSACTION_IS_USER_OF_TYPE = 10_225
    }
}
