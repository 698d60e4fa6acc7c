/*
 * Filters media router transactions before they reach the real "media_router" service. Only a
 * fixed set of codes is accepted, and any other code returns false. Forwarded calls are rebuilt
 * with the host package name, and for some calls the host user id, in place of the caller's
 * values, and the real reply is copied back. Code 10001 and FIRST_CALL_TRANSACTION + 7 are
 * answered locally. A SecurityException from the real service is turned into empty or default
 * results for two codes. The getSystemRoutes argument layout is found once by reflection at
 * construction.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.media.MediaRoute2Info
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager

import top.drararen.blackbox.core.NativeCore
import top.drararen.blackbox.core.system.pm.BPackageManagerService
import top.drararen.blackbox.core.system.user.BUserHandle

internal class ArboxMediaRouterTransport(
    context: Context,
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val hostPackageName = context.packageName
    /**
     * Comes from the host app's own uid, not the userId parameter. userId is used only for package
     * lookups.
     */
    private val hostUserId = BUserHandle.getUserId(context.applicationInfo.uid)
    /**
     * Worked out once. It is -1 if the interface class or the method can't be found, and then
     * every getSystemRoutes call fails through error.
     */
    private val getSystemRoutesArgumentCount =
        argumentCount(descriptor, "getSystemRoutes")

    private val realService = ServiceManager.getService("media_router")

    /**
     * The host package counts as present for any user. Other names are looked up in
     * BPackageManagerService for userId with flags 0.
     */
    private fun packageExists(packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) {
            return false
        }
        return hostPackageName == packageName ||
            BPackageManagerService.get().getPackageInfo(packageName, 0, userId) != null
    }

    /**
     * Rebuilds the arguments by layout: 0 means the token only, 1 replaces the caller's string
     * with the host name, and 2 also passes the boolean through unchanged.
     */
    private fun writeGetSystemRoutes(forwardData: Parcel, data: Parcel) {
        when (getSystemRoutesArgumentCount) {
            0 -> enforceNoDataAvail(data)
            1 -> {
                data.readString()
                enforceNoDataAvail(data)
                forwardData.writeString(hostPackageName)
            }
            2 -> {
                data.readString()
                val isHostApp = data.readBoolean()
                enforceNoDataAvail(data)
                forwardData.writeString(hostPackageName)
                forwardData.writeBoolean(isHostApp)
            }
            else -> error("unsupported getSystemRoutes argument count $getSystemRoutesArgumentCount")
        }
    }

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // realCode is always equal to code. Unlisted codes return false before the transaction is
        // counted.
        val realCode = when (code) {
            IBinder.FIRST_CALL_TRANSACTION,
            IBinder.FIRST_CALL_TRANSACTION + 3,
            IBinder.FIRST_CALL_TRANSACTION + 7,
            IBinder.FIRST_CALL_TRANSACTION + 10,
            IBinder.FIRST_CALL_TRANSACTION + 13,
            10001 -> code
            else -> return false
        }
        transactionCounter.increment()
        var forwardData: Parcel? = null
        var forwardReply: Parcel? = null
        return try {
            // Checked before any arguments are read, so even the local query 10001 fails when the
            // real service is missing.
            val service = checkNotNull(realService) { "real media_router service unavailable" }
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            // The token is written first. The case branches below append their arguments after it.
            forwardData = Parcel.obtain().apply { writeInterfaceToken(descriptor) }
            var shouldForward = true
            when (code) {
                // Local query: whether the package is known to this user
                10001 -> {
                    val clientPackageName = data.readString()
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    reply.writeBoolean(packageExists(clientPackageName))
                    shouldForward = false
                }
                // The client binder is kept, while the caller's string and int are replaced with
                // the host package name and the host user id.
                IBinder.FIRST_CALL_TRANSACTION -> {
                    val client = data.readStrongBinder()
                    data.readString()
                    data.readInt()
                    enforceNoDataAvail(data)
                    forwardData.writeStrongBinder(client)
                    forwardData.writeString(hostPackageName)
                    forwardData.writeInt(hostUserId)
                }
                IBinder.FIRST_CALL_TRANSACTION + 3 -> {
                    val client = data.readStrongBinder()
                    enforceNoDataAvail(data)
                    forwardData.writeStrongBinder(client)
                }
                // The arguments are read only to check the layout. The call is acknowledged with
                // no result and never forwarded.
                IBinder.FIRST_CALL_TRANSACTION + 7 -> {
                    data.readStrongBinder()
                    data.readString()
                    data.readBoolean()
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    shouldForward = false
                }
                IBinder.FIRST_CALL_TRANSACTION + 10 -> {
                    writeGetSystemRoutes(forwardData, data)
                }
                // The client binder is kept and the string is replaced with the host package name.
                IBinder.FIRST_CALL_TRANSACTION + 13 -> {
                    val client = data.readStrongBinder()
                    data.readString()
                    enforceNoDataAvail(data)
                    forwardData.writeStrongBinder(client)
                    forwardData.writeString(hostPackageName)
                }
            }
            if (shouldForward) {
                forwardReply = Parcel.obtain()
                val forwarded = ArboxBinderForwarder.transact(
                    service,
                    descriptor,
                    realCode,
                    forwardData,
                    checkNotNull(forwardReply),
                    0
                )
                check(forwarded) { "real media_router rejected transaction $realCode" }
                // Rewinds to read the exception header the real service wrote.
                forwardReply.setDataPosition(0)
                // Only a SecurityException is caught here. Any other exception from readException
                // goes to the outer catch and is wrapped.
                val forwardedException = try {
                    forwardReply.readException()
                    null
                } catch (securityException: SecurityException) {
                    securityException
                }
                // FIRST_CALL_TRANSACTION + 3 gets success with a null object, and + 10 gets a
                // one-item list with the default speaker route. Other codes rethrow, and the outer
                // catch wraps the exception.
                if (forwardedException != null) {
                    // Fall back to empty results when the real service denies access
                    if (code == IBinder.FIRST_CALL_TRANSACTION + 3) {
                        reply.writeNoException()
                        reply.writeTypedObject(null, 0)
                    } else if (code == IBinder.FIRST_CALL_TRANSACTION + 10) {
                        reply.writeNoException()
                        reply.writeTypedList(listOf(defaultSystemRoute()))
                    } else {
                        throw forwardedException
                    }
                } else {
                    // readException moved the position, so this rewinds and copies the whole
                    // reply, header included, for the caller to parse.
                    forwardReply.setDataPosition(0)
                    reply.appendFrom(forwardReply, 0, forwardReply.dataSize())
                }
            }
            true
        } catch (throwable: Throwable) {
            reply.writeException(
                IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}")
            )
            true
        } finally {
            // Recycled in every case. A parcel that was never obtained is still null and is
            // skipped.
            forwardReply?.recycle()
            forwardData?.recycle()
        }
    }

    private companion object {
        /**
         * Calls NativeCore.disableHiddenApi() before reflecting, then takes the first declared
         * method with that name and ignores any overloads. Any failure gives -1.
         */
        fun argumentCount(descriptor: String, methodName: String): Int {
            return try {
                NativeCore.disableHiddenApi()
                Class.forName(descriptor).declaredMethods
                    .firstOrNull { it.name == methodName }
                    ?.parameterTypes
                    ?.size
                    ?: -1
            } catch (_: Throwable) {
                -1
            }
        }

        /**
         * Leftover bytes mean the caller's layout differs from the one parsed, so the call fails
         * instead of silently dropping data.
         */
        fun enforceNoDataAvail(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing parcel data: ${data.dataAvail()}"
            }
        }

        /**
         * Built with a fixed id and name, the live-audio feature and the built-in speaker type.
         */
        fun defaultSystemRoute(): MediaRoute2Info {
            return MediaRoute2Info.Builder(
                "arbox_default_system_route",
                "Phone speaker"
            )
                .addFeature(MediaRoute2Info.FEATURE_LIVE_AUDIO)
                .setType(MediaRoute2Info.TYPE_BUILTIN_SPEAKER)
                .build()
        }
    }
}
