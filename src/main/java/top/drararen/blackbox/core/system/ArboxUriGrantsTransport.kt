/*
 * Forwards three URI grant transactions, identified here by codes 10001 to 10003, to the real
 * uri_grants service. UriGrantsAbi reads those methods' parameter types from IUriGrantsManager by
 * reflection once per instance. rewriteAndForward uses that list to copy each argument from the
 * incoming parcel into a new one in the same order, rewriting strings on the way. For
 * getUriPermissions the virtual package becomes the host's, and the persistable take and release
 * calls send null strings.
 */
package top.drararen.blackbox.core.system

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

internal class ArboxUriGrantsTransport(
    private val descriptor: String,
    private val virtualPackageName: String,
    private val hostPackageName: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * May be null; every call then fails with "real uri_grants missing", reported to the caller as
     * an exception.
     */
    private val realService = android.os.ServiceManager.getService("uri_grants")
    /**
     * If reflection fails the map is empty, and every call then fails as unavailable.
     */
    private val abi = UriGrantsAbi.detect()

    /**
     * Unknown codes return false without touching the counter. Known codes always return true,
     * with any failure written into reply as an IllegalStateException.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
        val methodName = methodName(code) ?: return false
        transactionCounter.increment()
        return runCatching { rewriteAndForward(methodName, code, data, reply, flags) }
            .getOrElse { throwable ->
                reply.writeException(
                    IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"),
                )
                true
            }
    }

    /**
     * The real service's answer lands directly in reply, and the forwarded parcel is recycled
     * whether or not the forward succeeds.
     */
    private fun rewriteAndForward(
        methodName: String,
        canonicalCode: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        val service = checkNotNull(realService) { "real uri_grants missing" }
        val parameters = checkNotNull(abi.params(methodName)) {
            "uri_grants method unavailable: $methodName"
        }
        val forwarded = Parcel.obtain()
        return try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            forwarded.writeInterfaceToken(descriptor)
            // The order of the detected parameter types decides the read order, so the incoming
            // parcel must match the platform method's layout exactly. A type not covered below
            // stops the call.
            parameters.forEach { type ->
                when {
                    type == String::class.java -> forwarded.writeString(mapString(methodName, data.readString()))
                    type == Boolean::class.javaPrimitiveType -> forwarded.writeBoolean(data.readBoolean())
                    type == Int::class.javaPrimitiveType -> forwarded.writeInt(data.readInt())
                    type == Long::class.javaPrimitiveType -> forwarded.writeLong(data.readLong())
                    // Binder and interface arguments pass through as the same strong binder.
                    type == IBinder::class.java || IInterface::class.java.isAssignableFrom(type) -> {
                        forwarded.writeStrongBinder(data.readStrongBinder())
                    }

                    Parcelable::class.java.isAssignableFrom(type) -> {
                        // Each Parcelable is read and rewritten through its class's static CREATOR
                        // field, so the type must declare one.
                        val creator = parcelableCreator(type)
                        forwarded.writeTypedObject(data.readTypedObject(creator), 0)
                    }

                    else -> throw IllegalStateException("unsupported uri_grants parameter $methodName:${type.name}")
                }
            }
            data.enforceNoDataAvail()
            // The same canonical code received by onTransact is passed on as the transaction code.
            check(ArboxBinderForwarder.transact(service, descriptor, canonicalCode, forwarded, reply, flags)) {
                "real uri_grants rejected transaction $canonicalCode"
            }
            true
        } finally {
            forwarded.recycle()
        }
    }

    /**
     * Rewriting depends on the method, not on the argument position. Every string of
     * getUriPermissions goes through mapPackage, while both persistable calls send null for all
     * strings.
     */
    private fun mapString(methodName: String, value: String?): String? = when (methodName) {
        METHOD_GET_URI_PERMISSIONS -> mapPackage(value)
        METHOD_TAKE_PERSISTABLE_URI_PERMISSION, METHOD_RELEASE_PERSISTABLE_URI_PERMISSION -> null
        else -> mapPackage(value)
    }

    /**
     * Only an exact match is rewritten. With virtual "com.a" and host "com.b", "com.a" becomes
     * "com.b", while "com.c" and null pass through.
     */
    private fun mapPackage(packageName: String?): String? = if (virtualPackageName == packageName) {
        hostPackageName
    } else {
        packageName
    }

    /**
     * Maps a method name to its declared parameter types; params returns null for a name that is
     * absent.
     */
    class UriGrantsAbi(
        private val parameterTypes: Map<String, Array<Class<*>>>,
    ) {
        fun params(methodName: String): Array<Class<*>>? = parameterTypes[methodName]

        companion object {
            fun detect(): UriGrantsAbi {
                val methods = HashMap<String, Array<Class<*>>>()
                runCatching {
                    // If the interface declares a name more than once, the last one iterated wins,
                    // and declaredMethods guarantees no order.
                    Class.forName("android.app.IUriGrantsManager").declaredMethods.forEach { method ->
                        when (method.name) {
                            METHOD_GET_URI_PERMISSIONS,
                            METHOD_TAKE_PERSISTABLE_URI_PERMISSION,
                            METHOD_RELEASE_PERSISTABLE_URI_PERMISSION,
                            -> methods[method.name] = method.parameterTypes
                        }
                    }
                }
                return UriGrantsAbi(methods)
            }
        }
    }

    private companion object {
        const val METHOD_GET_URI_PERMISSIONS = "getUriPermissions"
        const val METHOD_TAKE_PERSISTABLE_URI_PERMISSION = "takePersistableUriPermission"
        const val METHOD_RELEASE_PERSISTABLE_URI_PERMISSION = "releasePersistableUriPermission"

        fun methodName(canonicalCode: Int): String? = when (canonicalCode) {
            10001 -> METHOD_TAKE_PERSISTABLE_URI_PERMISSION
            10002 -> METHOD_RELEASE_PERSISTABLE_URI_PERMISSION
            10003 -> METHOD_GET_URI_PERMISSIONS
            else -> null
        }

        @Suppress("UNCHECKED_CAST")
        fun parcelableCreator(type: Class<*>): Parcelable.Creator<Parcelable> = type
            .getField("CREATOR")
            .get(null) as Parcelable.Creator<Parcelable>

        /**
         * Runs after all detected parameters are copied, so a caller that sends more arguments
         * than that signature is rejected.
         */
        fun Parcel.enforceNoDataAvail() {
            if (dataAvail() != 0) {
                throw IllegalArgumentException("unexpected trailing uri_grants parcel bytes=${dataAvail()}")
            }
        }
    }
}
