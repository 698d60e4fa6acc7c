/*
 * Proxies one host Bluetooth interface for the sandbox: the adapter interface or one of its GATT,
 * scan and socket children. onPlatformTransaction tries its steps in a fixed order. First it
 * rewrites the oneway profile request around a relay callback. Then it forwards calls whose reply
 * carries a child binder so that binder can be wrapped. Next, for child interfaces only, it gates
 * the method on a permission. Last, it re-sends the call with host attribution. A false return
 * leaves the transaction unhandled by this proxy. Each call that is forwarded or answered locally
 * increments the shared transactionCounter.
 */
package top.drararen.blackbox.core.system

import android.Manifest
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel

/**
 * Proxy for one Bluetooth Binder interface.  It checks sandbox permissions, forwards calls with
 * host attribution, and re-wraps profile/child binders returned by the host Bluetooth service.
 */
class ArboxBluetoothTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
    private val forwarder: ArboxBinderForwarder,
    private val canUseChildPermission: (permission: String, method: String) -> Boolean,
    private val wrap: (descriptor: String, binder: IBinder) -> IBinder,
    private val wrapProfile: (IBinder) -> IBinder,
) {
    companion object {
        private const val PROFILE_CALLBACK = "android.bluetooth.IBluetoothProfileCallback"
        /**
         * Adapter methods whose replies return a child interface binder, mapped to the descriptor
         * that child gets wrapped with.
         */
        private val ADAPTER_CHILDREN = mapOf(
            "getBluetoothGatt" to ArboxBluetoothTransport.GATT_DESCRIPTOR,
            "getBluetoothScan" to ArboxBluetoothTransport.SCAN_DESCRIPTOR,
            "getSocketManager" to ArboxBluetoothTransport.SOCKET_DESCRIPTOR,
        )
        private val SOCKET_METHODS = setOf("connectSocket", "createSocketChannel")
        private val SCAN_METHODS = setOf(
            "registerScanner",
            "registerAndStartScan",
            "registerPiAndStartScan",
            "unregisterScanner",
            "startScan",
            "startScanForIntent",
            "stopScan",
            "stopScanForIntent",
            "flushPendingBatchResults",
        )
        /**
         * Methods on the GATT interface that need BLUETOOTH_CONNECT. A GATT method also listed in
         * SCAN_METHODS needs BLUETOOTH_SCAN instead, because childPermission tests that set first.
         */
        private val GATT_CONNECTION_METHODS = setOf(
            "getDevicesMatchingConnectionStates",
            "registerClient",
            "unregisterClient",
            "clientConnect",
            "clientDisconnect",
            "discoverServices",
            "discoverServiceByUuid",
            "readCharacteristic",
            "readUsingCharacteristicUuid",
            "writeCharacteristic",
            "readDescriptor",
            "writeDescriptor",
            "registerForNotification",
            "readRemoteRssi",
            "configureMTU",
            "connectionParameterUpdate",
            "registerServer",
            "unregisterServer",
            "serverConnect",
            "serverDisconnect",
        )

        const val GATT_DESCRIPTOR = "android.bluetooth.IBluetoothGatt"
        const val SCAN_DESCRIPTOR = "android.bluetooth.IBluetoothScan"
        const val SOCKET_DESCRIPTOR = "android.bluetooth.IBluetoothSocketManager"
    }

    private val calls = ArboxBluetoothCalls(descriptor)
    private val isAdapter = descriptor == "android.bluetooth.IBluetooth"
    /**
     * Transaction code to wrapper, built only for the adapter. Each child method whose reply code
     * binderResultCode can resolve gets a wrapper bound to its descriptor, and getProfile uses
     * wrapProfile. Methods with no resolvable code are dropped.
     */
    private val childWrappers: Map<Int, (IBinder) -> IBinder> = if (isAdapter) {
        ADAPTER_CHILDREN.mapNotNull { (method, childDescriptor) ->
            calls.binderResultCode(method)?.let { code ->
                code to { binder: IBinder -> wrap(childDescriptor, binder) }
            }
        }.toMap() + listOfNotNull(calls.binderResultCode("getProfile")?.let { it to wrapProfile })
    } else {
        emptyMap()
    }
    /**
     * Null on child interfaces, so the comparison in onPlatformTransaction cannot match there.
     */
    private val profileCallbackCode = if (isAdapter) calls.codeOrNull("getProfileOneway") else null
    /**
     * Resolved on first use by a relay, not when the transport is built.
     */
    private val profileReplyCode by lazy { ArboxBluetoothCalls(PROFILE_CALLBACK).code("getProfileReply") }

    /**
     * Returns the permission a child method needs, or null when the method is not gated. A null
     * result makes onPlatformTransaction return false for that call.
     */
    private fun childPermission(method: String): String? = when (descriptor) {
        GATT_DESCRIPTOR -> when (method) {
            in SCAN_METHODS -> Manifest.permission.BLUETOOTH_SCAN
            in GATT_CONNECTION_METHODS -> Manifest.permission.BLUETOOTH_CONNECT
            else -> null
        }
        SCAN_DESCRIPTOR -> if (method in SCAN_METHODS) Manifest.permission.BLUETOOTH_SCAN else null
        SOCKET_DESCRIPTOR -> if (method in SOCKET_METHODS) Manifest.permission.BLUETOOTH_CONNECT else null
        else -> null
    }

    /**
     * Re-sends a getProfileOneway request with the app's callback replaced by a local relay. The
     * relay wraps the profile binder the host later delivers before passing it to the app's
     * callback. Returns false when the request carries no callback binder.
     */
    private fun requestProfile(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val profile = data.readInt()
        val callback = data.readStrongBinder() ?: return false
        ArboxParcelCompat.enforceNoDataAvail(data)
        val relay = object : Binder() {
            init {
                attachInterface(null, PROFILE_CALLBACK)
            }

            override fun onTransact(
                callbackCode: Int,
                callbackData: Parcel,
                callbackReply: Parcel?,
                callbackFlags: Int,
            ): Boolean {
                // Only the profile reply is intercepted; other codes get default Binder handling,
                // which also answers descriptor queries.
                if (callbackCode != profileReplyCode) {
                    return super.onTransact(callbackCode, callbackData, callbackReply, callbackFlags)
                }
                callbackData.enforceInterface(PROFILE_CALLBACK)
                val childBinder = callbackData.readStrongBinder()
                ArboxParcelCompat.enforceNoDataAvail(callbackData)
                val outbound = Parcel.obtain()
                try {
                    outbound.writeInterfaceToken(PROFILE_CALLBACK)
                    // A null profile binder is passed on as null; otherwise the app receives the
                    // wrapped binder.
                    outbound.writeStrongBinder(childBinder?.let(wrapProfile))
                    return callback.transact(callbackCode, outbound, callbackReply, callbackFlags)
                } finally {
                    outbound.recycle()
                }
            }
        }
        val outbound = Parcel.obtain()
        try {
            outbound.writeInterfaceToken(descriptor)
            outbound.writeInt(profile)
            outbound.writeStrongBinder(relay)
            transactionCounter.increment()
            return forwarder.transactPlatformCode(code, outbound, reply, flags)
        } finally {
            outbound.recycle()
        }
    }

    fun onPlatformTransaction(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (Build.VERSION.SDK_INT < 31) return false
        if (code == profileCallbackCode) return requestProfile(code, data, reply, flags)
        childWrappers[code]?.let { wrapper ->
            if (reply != null) {
                transactionCounter.increment()
                return forwardBluetoothChild(forwarder, code, data, reply, flags, wrapper)
            }
        }
        // Adapter calls skip this gate. A child call with an unknown code or an ungated method
        // returns false instead of being forwarded.
        if (!isAdapter) {
            val method = calls.methodName(code) ?: return false
            val permission = childPermission(method) ?: return false
            if (!canUseChildPermission(permission, method)) {
                throw SecurityException("Sandbox Bluetooth permission denied: $permission")
            }
        }
        // If hostAttributedCall cannot rebuild the call, the transaction is left unhandled.
        val outbound = calls.hostAttributedCall(code, data) ?: return false
        try {
            transactionCounter.increment()
            return forwarder.transactPlatformCode(code, outbound, reply, flags)
        } finally {
            outbound.recycle()
        }
    }

    /**
     * Returns false for every other code. On 10003 the reply reports version 0. Any failure, such
     * as a descriptor mismatch, is written into the reply as an IllegalStateException instead of
     * propagating.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // Interface version query, answered locally.
        if (code != 10003) return false
        transactionCounter.increment()
        try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            reply.writeNoException()
            reply.writeInt(0)
        } catch (error: Throwable) {
            reply.writeException(IllegalStateException("${error.javaClass.simpleName}: ${error.message}"))
        }
        return true
    }
}
