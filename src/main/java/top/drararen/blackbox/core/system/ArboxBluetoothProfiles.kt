/*
 * Restricts a sandboxed package's access to host Bluetooth profile services on API 31 and above.
 * queryServices resolves profile-service intents only against the system Bluetooth package, and
 * wrap puts a proxy Binder in front of a profile binder. Both paths use the same descriptor set
 * and the same BLUETOOTH_CONNECT check through BPackageManagerService. The proxy rejects
 * connection-state queries without that permission and re-sends permitted ones with host
 * attribution through ArboxBinderForwarder. All other calls reach the real binder unchanged.
 */
package top.drararen.blackbox.core.system

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import top.drararen.blackbox.core.system.pm.BPackageManagerService

/**
 * Gates Bluetooth profile queries behind the sandboxed package's BLUETOOTH_CONNECT permission.
 */
object ArboxBluetoothProfiles {
    const val SYSTEM_PACKAGE = "com.android.bluetooth"

    /**
     * Fully qualified profile descriptors, matched both against intent actions in queryServices
     * and against binder descriptors in wrap.
     */
    private val descriptors = setOf(
        "IBluetoothA2dp",
        "IBluetoothA2dpSink",
        "IBluetoothHeadset",
        "IBluetoothHeadsetClient",
        "IBluetoothHidHost",
        "IBluetoothHidDevice",
        "IBluetoothHearingAid",
        "IBluetoothLeAudio",
        "IBluetoothMap",
        "IBluetoothMapClient",
        "IBluetoothPan",
        "IBluetoothPbap",
        "IBluetoothPbapClient",
        "IBluetoothSap",
        "IBluetoothVolumeControl",
        "IBluetoothCsipSetCoordinator",
        "IBluetoothLeBroadcast",
        "IBluetoothLeBroadcastAssistant",
    ).map { "android.bluetooth.$it" }.toSet()

    /**
     * Connection-state queries; wrap strips a trailing WithAttribution before matching, so
     * getConnectedDevicesWithAttribution is gated too.
     */
    private val queries = setOf(
        "getConnectedDevices",
        "getConnectionState",
        "getDevicesMatchingConnectionStates",
    )

    private fun canConnect(packageName: String, userId: Int): Boolean =
        BPackageManagerService.get()
            .isPermissionGrantedForPackage(packageName, Manifest.permission.BLUETOOTH_CONNECT, userId)

    internal fun queryServices(
        context: Context,
        intent: Intent?,
        flags: Int,
        packageName: String,
        userId: Int,
    ): List<ResolveInfo>? {
        // Null means the request is not handled here, unlike the empty list below, which reports
        // no match. That covers requests before API 31, a missing intent, a non-profile action, or
        // an explicit component or selector.
        if (Build.VERSION.SDK_INT < 31 || intent == null || intent.action !in descriptors ||
            intent.component != null || intent.selector != null) return null
        // An intent pinned to any package other than SYSTEM_PACKAGE is left unhandled; an unset
        // package continues.
        intent.`package`?.takeIf { it != SYSTEM_PACKAGE }?.let { return null }
        if (!canConnect(packageName, userId)) return emptyList()
        // Copies the intent so the caller's intent keeps its own package. MATCH_SYSTEM_ONLY
        // further limits matches to system apps.
        val hostIntent = Intent(intent).setPackage(SYSTEM_PACKAGE)
        return context.packageManager.queryIntentServices(
            hostIntent,
            flags or PackageManager.MATCH_SYSTEM_ONLY,
        )
    }

    @JvmStatic
    fun wrap(binder: IBinder, packageName: String): IBinder {
        if (Build.VERSION.SDK_INT < 31) return binder
        // A binder with no descriptor, or with one outside the profile set, comes back unwrapped.
        val descriptor = binder.interfaceDescriptor ?: return binder
        if (descriptor !in descriptors) return binder
        val calls = ArboxBluetoothCalls(descriptor)
        val forwarder = ArboxBinderForwarder(binder, descriptor)
        return object : Binder() {
            init {
                // A null owner makes queryLocalInterface return null while the descriptor is still
                // reported, so callers treat the proxy as remote.
                attachInterface(null, descriptor)
            }

            override fun onTransact(
                code: Int,
                data: Parcel,
                reply: Parcel?,
                flags: Int,
            ): Boolean {
                if (code == IBinder.INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
                val method = calls.methodName(code)
                // An unknown code gives a null method name, which never matches, so the call falls
                // through to the real binder.
                if (method?.removeSuffix("WithAttribution") in queries) {
                    // Checks user 0, whereas queryServices uses the caller's userId.
                    if (!canConnect(packageName, 0)) {
                        throw SecurityException(
                            "Sandbox Bluetooth permission denied: ${Manifest.permission.BLUETOOTH_CONNECT}",
                        )
                    }
                    val hostData = calls.hostAttributedCall(code, data)
                    if (hostData != null) {
                        try {
                            return forwarder.transactPlatformCode(code, hostData, reply, flags)
                        } finally {
                            hostData.recycle()
                        }
                    }
                }
                // Rewinds data because hostAttributedCall may have read from it before returning
                // null.
                data.setDataPosition(0)
                return binder.transact(code, data, reply, flags)
            }
        }
    }
}
