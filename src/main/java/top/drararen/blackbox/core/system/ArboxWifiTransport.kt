/*
 * Intercepts a small set of Wi-Fi service binder calls, swaps the virtual package name for the
 * host's in their arguments, and forwards them to the real "wifi" service. At construction it
 * inspects IWifiManager by reflection to learn whether the package queries carry a feature id and
 * whether acquireMulticastLock carries attribution; these flags decide which fields each handler
 * reads and rewrites. onTransact covers fixed codes and writes any failure back as an exception.
 * onPlatformTransaction separately handles acquireWifiLock, using a code read from the Stub class,
 * and also replaces an attribution source in its extras.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager
import android.os.WorkSource
import top.drararen.blackbox.utils.compat.AttributionSourceCompat

internal class ArboxWifiTransport(
    context: Context,
    private val virtualPackageName: String,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val realService: IBinder? = ServiceManager.getService("wifi")
    private val hostPackageName: String? = context.packageName
    /**
     * Two or more String parameters on getConnectionInfo are taken to mean that a feature id
     * follows the package name. If reflection fails the count is 0, and the feature id is neither
     * read nor written.
     */
    private val packageQueriesHaveFeatureId =
        detectMethodStringCount("getConnectionInfo") >= 2
    /**
     * Four or more parameters on acquireMulticastLock mean that an attribution tag and a package
     * follow the tag.
     */
    private val multicastLockHasAttribution =
        detectMethodParameterCount("acquireMulticastLock") >= 4
    /**
     * Resolved on first use. It stays null below Android S, when acquireWifiLock does not have
     * exactly six parameters, or when the Stub's transaction constant cannot be read; in each of
     * these cases onPlatformTransaction declines every code.
     */
    private val acquireLockCode: Int? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            detectMethodParameterCount("acquireWifiLock") == 6
        ) {
            try {
                Class.forName("$descriptor\$Stub")
                    .getDeclaredField("TRANSACTION_acquireWifiLock")
                    .also { it.isAccessible = true }
                    .getInt(null)
            } catch (e: ReflectiveOperationException) {
                null
            }
        } else {
            null
        }
    }

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // Unlisted codes return false without touching the counter or the parcel.
        if (!handles(code)) return false
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            return when (code) {
            TRANSACTION_GET_SCAN_RESULTS -> packageFeatureQuery(code, data, reply)
            TRANSACTION_GET_CONNECTION_INFO -> packageFeatureQuery(code, data, reply)
            TRANSACTION_ACQUIRE_MULTICAST_LOCK -> acquireMulticastLock(data, reply)
            // Release carries no package name, so the caller's parcel is forwarded as received.
            TRANSACTION_RELEASE_MULTICAST_LOCK -> forwardOriginal(code, data, reply)
            TRANSACTION_GET_DHCP_INFO -> packageQuery(code, data, reply)
            TRANSACTION_GET_VERBOSE_LOGGING_LEVEL -> {
                enforceNoDataAvail(data)
                // The request is left empty; transactNoResultRewrite writes the interface token
                // into any empty request, so only the token is sent.
                val request = Parcel.obtain()
                transactNoResultRewrite(code, request, reply)
            }
                else -> false
            }
        } catch (throwable: Throwable) {
            reply.writeException(
                IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"),
            )
            return true
        }
    }

    fun onPlatformTransaction(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        // Only the resolved acquireWifiLock code is handled; a null code means the layout was not
        // recognised.
        if (acquireLockCode == null || code != acquireLockCode) return false
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val binder = data.readStrongBinder()
        val lockType = data.readInt()
        val tag = data.readString()
        @Suppress("DEPRECATION")
        val workSource = data.readTypedObject(WorkSource.CREATOR)
        val callingPackage = data.readString()
        @Suppress("DEPRECATION")
        val extras = data.readTypedObject(Bundle.CREATOR)
        enforceNoDataAvail(data)
        // The attribution source in the extras is replaced with the host's only when the key is
        // already present; missing extras or a missing key are forwarded unchanged.
        if (extras != null && extras.containsKey("EXTRA_PARAM_KEY_ATTRIBUTION_SOURCE")) {
            extras.putParcelable("EXTRA_PARAM_KEY_ATTRIBUTION_SOURCE", AttributionSourceCompat.hostSource())
        }

        val request = Parcel.obtain()
        try {
            request.writeInterfaceToken(descriptor)
            request.writeStrongBinder(binder)
            request.writeInt(lockType)
            request.writeString(tag)
            request.writeTypedObject(workSource, 0)
            request.writeString(mapPackage(callingPackage))
            request.writeTypedObject(extras, 0)
            // Counted only after the incoming parcel has parsed cleanly. Unlike in onTransact, a
            // parse failure here is not written to the reply but propagates to the caller.
            transactionCounter.increment()
            // Passes the caller's flags on and writes straight into reply rather than into a
            // separate reply parcel.
            return ArboxBinderForwarder.transactPlatformCode(
                realService,
                code,
                request,
                reply,
                flags,
            )
        } finally {
            request.recycle()
        }
    }

    private fun packageQuery(code: Int, data: Parcel, reply: Parcel): Boolean {
        val callingPackage = data.readString()
        enforceNoDataAvail(data)
        val request = Parcel.obtain()
        request.writeInterfaceToken(descriptor)
        request.writeString(mapPackage(callingPackage))
        return transactNoResultRewrite(code, request, reply)
    }

    private fun packageFeatureQuery(code: Int, data: Parcel, reply: Parcel): Boolean {
        val callingPackage = data.readString()
        // The feature id is read only when detected, so the parse follows the platform's parameter
        // order.
        val featureId = if (packageQueriesHaveFeatureId) data.readString() else null
        enforceNoDataAvail(data)
        val request = Parcel.obtain()
        request.writeInterfaceToken(descriptor)
        request.writeString(mapPackage(callingPackage))
        if (packageQueriesHaveFeatureId) request.writeString(featureId)
        return transactNoResultRewrite(code, request, reply)
    }

    private fun acquireMulticastLock(data: Parcel, reply: Parcel): Boolean {
        val binder = data.readStrongBinder()
        val tag = data.readString()
        // attributionTag and callingPackage are read only when detected; otherwise they stay null
        // and are not written.
        val attributionTag = if (multicastLockHasAttribution) data.readString() else null
        val callingPackage = if (multicastLockHasAttribution) data.readString() else null
        enforceNoDataAvail(data)

        val request = Parcel.obtain()
        request.writeInterfaceToken(descriptor)
        request.writeStrongBinder(binder)
        request.writeString(tag)
        if (multicastLockHasAttribution) {
            request.writeString(attributionTag)
            request.writeString(mapPackage(callingPackage))
        }
        return transactNoResultRewrite(TRANSACTION_ACQUIRE_MULTICAST_LOCK, request, reply)
    }

    private fun forwardOriginal(code: Int, data: Parcel, reply: Parcel): Boolean {
        val realReply = Parcel.obtain()
        try {
            transact(code, data, realReply)
            reply.appendFrom(realReply, 0, realReply.dataSize())
            return true
        } finally {
            realReply.recycle()
        }
    }

    /**
     * Recycles both parcels, so callers hand over request and must not use it afterwards.
     */
    private fun transactNoResultRewrite(code: Int, request: Parcel, reply: Parcel): Boolean {
        val realReply = Parcel.obtain()
        try {
            // An empty request, as from the verbose-logging branch, gets just the interface token.
            // Requests built by the other handlers already start with the token and are sent as
            // they are.
            if (request.dataSize() == 0) {
                request.writeInterfaceToken(descriptor)
            }
            transact(code, request, realReply)
            reply.appendFrom(realReply, 0, realReply.dataSize())
            return true
        } finally {
            realReply.recycle()
            request.recycle()
        }
    }

    private fun transact(code: Int, request: Parcel, reply: Parcel) {
        // A false result from ArboxBinderForwarder.transact becomes an exception, which onTransact
        // writes to the reply.
        if (!ArboxBinderForwarder.transact(realService, descriptor, code, request, reply, 0)) {
            throw IllegalStateException("real wifi rejected transaction $code")
        }
    }

    private fun mapPackage(packageName: String?): String? =
        if (packageName == virtualPackageName) hostPackageName else packageName

    private fun enforceNoDataAvail(data: Parcel) {
        require(data.dataAvail() == 0) { "unexpected trailing Wi-Fi parcel bytes=${data.dataAvail()}" }
    }

    private companion object {
        const val TRANSACTION_GET_SCAN_RESULTS = 35
        const val TRANSACTION_GET_CONNECTION_INFO = 41
        const val TRANSACTION_GET_DHCP_INFO = 59
        const val TRANSACTION_ACQUIRE_MULTICAST_LOCK = 67
        const val TRANSACTION_RELEASE_MULTICAST_LOCK = 68
        const val TRANSACTION_GET_VERBOSE_LOGGING_LEVEL = 100

        fun handles(code: Int): Boolean =
            code == TRANSACTION_GET_SCAN_RESULTS ||
                code == TRANSACTION_GET_CONNECTION_INFO ||
                code == TRANSACTION_GET_DHCP_INFO ||
                code == TRANSACTION_ACQUIRE_MULTICAST_LOCK ||
                code == TRANSACTION_RELEASE_MULTICAST_LOCK ||
                code == TRANSACTION_GET_VERBOSE_LOGGING_LEVEL

        /**
         * Counts the String parameters of the first declared method with that name. Later
         * overloads are ignored, and a missing class or method yields 0.
         */
        fun detectMethodStringCount(name: String): Int =
            runCatching {
                Class.forName("android.net.wifi.IWifiManager").declaredMethods.firstOrNull {
                    it.name == name
                }?.parameterTypes?.count { it == String::class.java } ?: 0
            }.getOrDefault(0)

        /**
         * Uses the same lookup but returns the total parameter count, or 0 when the class or
         * method is missing.
         */
        fun detectMethodParameterCount(name: String): Int =
            runCatching {
                Class.forName("android.net.wifi.IWifiManager").declaredMethods.firstOrNull {
                    it.name == name
                }?.parameterTypes?.size ?: 0
            }.getOrDefault(0)
    }
}
