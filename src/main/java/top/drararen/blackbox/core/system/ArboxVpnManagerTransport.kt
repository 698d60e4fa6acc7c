/*
 * Intercepts three calls on a VPN management binder interface and forwards them to the real system
 * service registered as "vpn_management", with the virtual package name swapped for the host's.
 * onTransact checks the interface token and picks a handler by code. Each handler reads the
 * incoming parcel fully, refuses trailing bytes, builds a fresh request and passes it to forward
 * or forwardEstablish, which copy the real reply back. Any thrown error becomes an
 * IllegalStateException written to the reply, so the caller sees a remote exception rather than a
 * failed transaction. Establishing a VPN also records or clears a session owner through
 * ArboxVpnSessionOwner and points the config's user field at ProxyVpnService.
 */
package top.drararen.blackbox.core.system

import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.os.ServiceManager
import top.drararen.blackbox.proxy.ProxyVpnService

internal class ArboxVpnManagerTransport(
    private val context: Context,
    private val virtualPackageName: String,
    private val virtualUserId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Looked up once at construction and may be null; if so, every forwarded call fails the check
     * in forward or forwardEstablish, and onTransact writes that error to the reply.
     */
    private val realService: IBinder? = ServiceManager.getService("vpn_management")
    private val hostPackageName: String? = context.packageName

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // Only codes 1 to 3 are handled; any other code returns false so it can be handled
        // elsewhere, and the counter is not bumped.
        if (code !in TRANSACTION_PREPARE_VPN..TRANSACTION_ESTABLISH_VPN) return false
        transactionCounter.increment()
        try {
            // Rewinds so that parsing starts at the interface token even if the parcel was read
            // before.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            return when (code) {
                TRANSACTION_PREPARE_VPN -> prepareVpn(data, reply)
                TRANSACTION_SET_VPN_PACKAGE_AUTHORIZATION -> setVpnPackageAuthorization(data, reply)
                TRANSACTION_ESTABLISH_VPN -> establishVpn(data, reply)
                else -> false
            }
        } catch (throwable: Throwable) {
            reply.writeException(
                IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}"),
            )
            return true
        }
    }

    private fun prepareVpn(data: Parcel, reply: Parcel): Boolean {
        val oldPackage = mapPackage(data.readString())
        val newPackage = mapPackage(data.readString())
        // The caller's user id is read only to move past it; it is replaced by one derived from
        // this process's uid, for example uid 1010123 / 100000 gives user 10.
        data.readInt()
        val authenticatedUser = Process.myUid() / PER_USER_RANGE
        enforceNoDataAvail(data)
        val request = Parcel.obtain()
        try {
            request.writeInterfaceToken(descriptor)
            request.writeString(oldPackage)
            request.writeString(newPackage)
            request.writeInt(authenticatedUser)
            return forward(TRANSACTION_PREPARE_VPN, request, reply)
        } finally {
            request.recycle()
        }
    }

    private fun setVpnPackageAuthorization(data: Parcel, reply: Parcel): Boolean {
        val targetPackage = mapPackage(data.readString())
        data.readInt()
        val authenticatedUser = Process.myUid() / PER_USER_RANGE
        val vpnType = data.readInt()
        enforceNoDataAvail(data)
        val request = Parcel.obtain()
        try {
            request.writeInterfaceToken(descriptor)
            request.writeString(targetPackage)
            request.writeInt(authenticatedUser)
            request.writeInt(vpnType)
            return forward(TRANSACTION_SET_VPN_PACKAGE_AUTHORIZATION, request, reply)
        } finally {
            request.recycle()
        }
    }

    private fun establishVpn(data: Parcel, reply: Parcel): Boolean {
        val configValue = readVpnConfig(data)
        enforceNoDataAvail(data)
        configValue?.let { config ->
            val managerValue = getField(config, "user")
            val sessionOwner = managerValue as? String ?: ""
            if (sessionOwner.isEmpty()) {
                ArboxVpnSessionOwner.clear(context)
            } else {
                ArboxVpnSessionOwner.save(context, virtualPackageName, virtualUserId, sessionOwner)
            }
            // Replace the user label with the proxy service class name.
            setField(config, "user", ProxyVpnService::class.java.name)
            mapApplicationList(config, "allowedApplications")
            mapApplicationList(config, "disallowedApplications")
        }

        val request = Parcel.obtain()
        try {
            request.writeInterfaceToken(descriptor)
            // A null config is still forwarded, written as a null typed object.
            request.writeTypedObject(configValue, 0)
            return forwardEstablish(request, reply)
        } finally {
            request.recycle()
        }
    }

    private fun mapApplicationList(config: Any, fieldName: String) {
        val field = config.javaClass.getField(fieldName)
        @Suppress("UNCHECKED_CAST")
        val values = (field.get(config) as List<String>?) ?: return
        // Lists that never name the virtual package are left as they are. Otherwise every entry is
        // mapped, and the linked set keeps the order while dropping a duplicate when the host
        // package is already listed, so [virtual, host, x] becomes [host, x].
        if (!values.contains(virtualPackageName)) return

        val mappedValues = values.mapTo(linkedSetOf()) { packageName ->
            mapPackage(packageName) ?: packageName
        }
        field.set(config, ArrayList(mappedValues))
    }

    private fun mapPackage(packageName: String?): String? {
        // Only an exact match to the virtual package is swapped; null and every other name pass
        // through unchanged.
        return if (packageName == virtualPackageName) hostPackageName else packageName
    }

    private fun forward(code: Int, request: Parcel, reply: Parcel): Boolean {
        val realReply = Parcel.obtain()
        try {
            check(
                realService != null &&
                    ArboxBinderForwarder.transact(realService, descriptor, code, request, realReply, 0),
            ) { "real vpn_management rejected transaction $code" }
            // The whole real reply, including its exception header, is appended unchanged.
            reply.appendFrom(realReply, 0, realReply.dataSize())
            return true
        } finally {
            realReply.recycle()
        }
    }

    private fun forwardEstablish(request: Parcel, reply: Parcel): Boolean {
        val realReply = Parcel.obtain()
        try {
            check(
                realService != null &&
                    ArboxBinderForwarder.transact(
                        realService,
                        descriptor,
                        TRANSACTION_ESTABLISH_VPN,
                        request,
                        realReply,
                        0,
                    ),
            ) {
                // If the real service is missing or the transaction fails, the saved session owner
                // is dropped before check throws.
                ArboxVpnSessionOwner.clear(context)
                "real vpn_management rejected transaction $TRANSACTION_ESTABLISH_VPN"
            }
            // The exception header is read only to detect failure. A RuntimeException from
            // readException means the real service refused, so the owner saved in establishVpn is
            // cleared. The reply is still copied back in full, so the caller receives the same
            // exception.
            realReply.setDataPosition(0)
            try {
                realReply.readException()
            } catch (throwable: RuntimeException) {
                ArboxVpnSessionOwner.clear(context)
            }
            reply.appendFrom(realReply, 0, realReply.dataSize())
            return true
        } finally {
            realReply.recycle()
        }
    }

    private fun readVpnConfig(data: Parcel): Parcelable? {
        // VpnConfig is reached by reflection, and its static CREATOR is used to unparcel the
        // config.
        val creator = Class.forName("com.android.internal.net.VpnConfig")
            .getField("CREATOR")
            .get(null)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        return data.readTypedObject(creator as Parcelable.Creator<Parcelable>)
    }

    private fun getField(owner: Any, name: String): Any? =
        owner.javaClass.getField(name).get(owner)

    private fun setField(owner: Any, name: String, value: Any?) {
        owner.javaClass.getField(name).set(owner, value)
    }

    private fun enforceNoDataAvail(data: Parcel) {
        // Requires that the handler consumed exactly the fields it expects. Leftover bytes mean
        // the layout differs from what is parsed here, and onTransact writes the resulting
        // exception back to the caller.
        require(data.dataAvail() == 0) { "unexpected trailing VPN parcel bytes=${data.dataAvail()}" }
    }

    private companion object {
        const val TRANSACTION_PREPARE_VPN = 1
        const val TRANSACTION_SET_VPN_PACKAGE_AUTHORIZATION = 2
        const val TRANSACTION_ESTABLISH_VPN = 3
        const val PER_USER_RANGE = 100000
    }
}
