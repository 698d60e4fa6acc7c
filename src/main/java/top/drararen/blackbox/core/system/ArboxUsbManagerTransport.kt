/*
 * Intercepts four USB manager binder transactions from sandboxed processes. It either answers them
 * locally or rewrites them and forwards them to the host service through ArboxBinderForwarder.
 * Every handler counts the transaction, rewinds the incoming parcel and checks the interface
 * token, and the caller's pid decides whether device scoping applies. For scoped callers, device
 * lists are filtered, and open or permission calls are refused for any device whose vendor ID is
 * not XREAL_USB_VENDOR_ID. Otherwise requests reach the host with the virtual package name swapped
 * for the host package name, and thrown exceptions become an IllegalStateException in the reply.
 */
package top.drararen.blackbox.core.system

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import top.drararen.blackbox.utils.Slog

/**
 * A null virtualPackageName is stored as empty, so mapPackage then only rewrites null or empty
 * caller package names.
 */
internal class ArboxUsbManagerTransport(
    context: Context,
    virtualPackageName: String?,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val virtualPackageName = virtualPackageName.orEmpty()
    private val hostPackageName = context.packageName
    /**
     * The application context is kept rather than the passed context; every UsbManager lookup and
     * every PendingIntent send goes through it.
     */
    private val hostContext = context.applicationContext
    /**
     * Forwarder for the host "usb" service under the same descriptor, shared by the pass-through
     * path and the rewritten calls.
     */
    private val forwarder = ArboxBinderForwarder("usb", descriptor)

    /**
     * Returns false for codes outside handles(), leaving them to the caller's default path.
     * Handled codes return the handler's result, and any exception thrown inside becomes a failure
     * reply plus true, so the transaction still counts as handled.
     */
    fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (!handles(code)) return false
        return runCatching {
            when (code) {
                // The device list is built locally only for scoped callers; everyone else gets the
                // host's unmodified answer through forwardOriginal.
                TRANSACTION_GET_DEVICE_LIST ->
                    if (usesScopedUsbDevices()) getScopedDeviceList(data, reply) else forwardOriginal(code, data, reply, flags)
                TRANSACTION_OPEN_DEVICE -> openDevice(data, reply, flags)
                TRANSACTION_HAS_DEVICE_PERMISSION -> hasDevicePermission(data, reply, flags)
                TRANSACTION_REQUEST_DEVICE_PERMISSION -> requestDevicePermission(data, reply, flags)
                else -> false
            }
        }.getOrElse { throwable ->
            writeFailure(reply, throwable)
            true
        }
    }

    /**
     * Builds the reply from the host UsbManager's device map, keyed by device name and filtered to
     * vendor XREAL_USB_VENDOR_ID. If the service is unavailable the Bundle stays empty, so a
     * scoped caller sees no devices rather than an error.
     */
    private fun getScopedDeviceList(data: Parcel, reply: Parcel?): Boolean {
        transactionCounter.increment()
        // A one-way call has no reply parcel; checkNotNull throws, and writeFailure in onTransact
        // then finds no reply and writes nothing.
        val out = checkNotNull(reply) { "synchronous USB transaction requires reply" }
        // Rewinds so that enforceInterface reads the token from the start, wherever earlier reads
        // left the position.
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val devices = Bundle()
        val usbManager = hostContext?.getSystemService(Context.USB_SERVICE) as UsbManager?
        usbManager?.deviceList?.values
            ?.filter { it.isXrealDevice() }
            ?.forEach { devices.putParcelable(it.deviceName, it) }
        out.writeNoException()
        // Writes 1 as the present-object marker before the Bundle, the same layout
        // writeTypedObject produces for a non-null value.
        out.writeInt(1)
        devices.writeToParcel(out, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        return true
    }

    private fun openDevice(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val deviceName = data.readString()
        val callingPackage = data.readString()
        // This is the position just after the two known fields; any further argument bytes are
        // copied verbatim from here by appendOpaqueTail.
        val tailPosition = data.dataPosition()
        if (!isDeviceAllowed(deviceName)) {
            writeFailure(reply, SecurityException("USB device is not assigned to sandbox"))
            return true
        }

        // A fresh parcel is needed because the mapped package string may differ in length from the
        // original. It is recycled in finally even when transact throws.
        val hostData = Parcel.obtain()
        return try {
            hostData.writeInterfaceToken(descriptor)
            hostData.writeString(deviceName)
            hostData.writeString(mapPackage(callingPackage))
            ArboxBinderForwarder.appendOpaqueTail(data, hostData, tailPosition)
            forwarder.transact(TRANSACTION_OPEN_DEVICE, hostData, reply, flags)
        } finally {
            hostData.recycle()
        }
    }

    /**
     * Answers false locally for disallowed devices and true when the host already holds
     * permission. Only the remaining case reaches the host service, with the package rewritten.
     */
    private fun hasDevicePermission(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        val out = checkNotNull(reply) { "synchronous USB transaction requires reply" }
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val device = readTypedObject(data, UsbDevice.CREATOR)
        val callingPackage = data.readString()
        val tailPosition = data.dataPosition()
        if (!isDeviceAllowed(device)) {
            out.writeNoException()
            out.writeBoolean(false)
            return true
        }
        if (hostHasPermission(device)) {
            out.writeNoException()
            out.writeBoolean(true)
            return true
        }

        val hostData = Parcel.obtain()
        return try {
            hostData.writeInterfaceToken(descriptor)
            writeTypedObject(hostData, device, 0)
            hostData.writeString(mapPackage(callingPackage))
            ArboxBinderForwarder.appendOpaqueTail(data, hostData, tailPosition)
            forwarder.transact(TRANSACTION_HAS_DEVICE_PERMISSION, hostData, out, flags)
        } finally {
            hostData.recycle()
        }
    }

    /**
     * Disallowed devices get an immediate denied callback, and a device the host already has
     * permission for gets a granted callback sent locally. Only when neither applies, or the local
     * callback fails, is the request forwarded, with the PendingIntent passed through unchanged.
     */
    private fun requestDevicePermission(data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        val out = checkNotNull(reply) { "synchronous USB transaction requires reply" }
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        val device = readTypedObject(data, UsbDevice.CREATOR)
        val callingPackage = data.readString()
        val pendingIntent = readTypedObject(data, PendingIntent.CREATOR)
        val tailPosition = data.dataPosition()
        if (!isDeviceAllowed(device)) {
            // The reply carries no error, so the caller learns of the denial only through its
            // PendingIntent; nothing is sent if it passed none.
            if (pendingIntent != null) dispatchVirtualPermissionResult(pendingIntent, device, false)
            out.writeNoException()
            return true
        }
        if (hostHasPermission(device) && pendingIntent != null) {
            if (dispatchVirtualPermissionResult(pendingIntent, device, true)) {
                out.writeNoException()
                return true
            }
            // Falls through to forwarding, so the host service can still deliver a result.
            Slog.e(TAG, "Virtual USB permission callback routing failed package=$virtualPackageName device=$device")
        }

        val hostData = Parcel.obtain()
        return try {
            hostData.writeInterfaceToken(descriptor)
            writeTypedObject(hostData, device, 0)
            hostData.writeString(mapPackage(callingPackage))
            writeTypedObject(hostData, pendingIntent, 0)
            ArboxBinderForwarder.appendOpaqueTail(data, hostData, tailPosition)
            forwarder.transact(TRANSACTION_REQUEST_DEVICE_PERMISSION, hostData, out, flags)
        } finally {
            hostData.recycle()
        }
    }

    // Only non-hosted sandbox processes in runtime mode 4 are limited to XREAL devices.
    private fun usesScopedUsbDevices(): Boolean {
        // Binder.getCallingPid identifies the remote caller only while a transaction is being
        // handled, so this check runs inside each transaction.
        val callerPid = Binder.getCallingPid()
        // Callers that the process manager does not know are never scoped.
        val callerProcess = BProcessManagerService.get().findProcessByPid(callerPid) ?: return false
        return !callerProcess.hostedTask && callerProcess.sandboxPinState.runtimeMode == 4
    }

    /**
     * Looks the name up in the host's current device map. A detached device name, or an
     * unavailable UsbManager, counts as not allowed for scoped callers.
     */
    private fun isDeviceAllowed(deviceName: String?): Boolean {
        if (!usesScopedUsbDevices()) return true
        if (deviceName == null) return false
        return (hostContext?.getSystemService(Context.USB_SERVICE) as UsbManager?)
            ?.deviceList
            ?.get(deviceName)
            ?.isXrealDevice() == true
    }

    /**
     * A null device is allowed for unscoped callers but rejected for scoped ones, because
     * isXrealDevice returns false on null.
     */
    private fun isDeviceAllowed(device: UsbDevice?): Boolean =
        !usesScopedUsbDevices() || device.isXrealDevice()

    /**
     * Any exception from hasPermission is treated as no permission, which sends the caller down
     * the forwarding path.
     */
    private fun hostHasPermission(device: UsbDevice?): Boolean {
        if (device == null) return false
        val context = hostContext ?: return false
        return runCatching {
            (context.getSystemService(Context.USB_SERVICE) as UsbManager?)?.hasPermission(device) == true
        }.getOrDefault(false)
    }

    /**
     * Fills the EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED extras that a permission receiver reads.
     * It returns false only when the intent was cancelled; other exceptions propagate to
     * onTransact.
     */
    private fun dispatchVirtualPermissionResult(
        pendingIntent: PendingIntent,
        device: UsbDevice?,
        granted: Boolean,
    ): Boolean = try {
        pendingIntent.send(
            hostContext,
            0,
            Intent().apply {
                putExtra(UsbManager.EXTRA_DEVICE, device)
                putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
            },
        )
        Slog.i(TAG, "Sent USB permission callback package=$virtualPackageName granted=$granted")
        true
    } catch (error: PendingIntent.CanceledException) {
        Slog.w(TAG, "USB permission PendingIntent cancelled", error)
        false
    }

    /**
     * Passes the caller's own parcel through untouched.
     */
    private fun forwardOriginal(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactionCounter.increment()
        return forwarder.transact(code, data, reply, flags)
    }

    /**
     * Example: with virtual package "a.b", a caller of "a.b", null or "" becomes the host package,
     * while "c.d" is forwarded as is.
     */
    private fun mapPackage(packageName: String?): String =
        if (packageName.isNullOrEmpty() || virtualPackageName == packageName) {
            hostPackageName
        } else {
            packageName
        }

    private companion object {
        const val TAG = "ArboxUsbTransport"
        const val XREAL_USB_VENDOR_ID = 0x3318
        private const val TRANSACTION_GET_DEVICE_LIST = 1
        private const val TRANSACTION_OPEN_DEVICE = 2
        private const val TRANSACTION_HAS_DEVICE_PERMISSION = 13
        private const val TRANSACTION_REQUEST_DEVICE_PERMISSION = 10_001

        /**
         * Exactly the four codes dispatched in onTransact.
         */
        fun handles(code: Int): Boolean = code in setOf(
            TRANSACTION_GET_DEVICE_LIST,
            TRANSACTION_OPEN_DEVICE,
            TRANSACTION_HAS_DEVICE_PERMISSION,
            TRANSACTION_REQUEST_DEVICE_PERMISSION,
        )

        /**
         * From API 33 this delegates to Parcel.readTypedObject. Below that it reproduces the same
         * layout by hand: an int of 0 means null, and any other value is followed by the object.
         */
        fun <T : Parcelable> readTypedObject(data: Parcel, creator: Parcelable.Creator<T>): T? =
            if (Build.VERSION.SDK_INT >= 33) {
                data.readTypedObject(creator)
            } else if (data.readInt() == 0) {
                null
            } else {
                creator.createFromParcel(data)
            }

        /**
         * Mirror of readTypedObject. It writes 0 for null, or 1 followed by the object, so the
         * rebuilt host parcels keep the layout the service reads.
         */
        fun writeTypedObject(data: Parcel, value: Parcelable?, flags: Int) {
            if (Build.VERSION.SDK_INT >= 33) {
                data.writeTypedObject(value, flags)
            } else if (value == null) {
                data.writeInt(0)
            } else {
                data.writeInt(1)
                value.writeToParcel(data, flags)
            }
        }

        /**
         * Null devices and every other vendor ID return false.
         */
        fun UsbDevice?.isXrealDevice(): Boolean = this?.vendorId == XREAL_USB_VENDOR_ID

        fun writeFailure(reply: Parcel?, throwable: Throwable) {
            if (reply == null) return
            // Reports the wrapped cause when there is one, so a wrapped SecurityException surfaces
            // as "SecurityException: message" rather than under its wrapper's type.
            val cause = throwable.cause ?: throwable
            reply.writeException(IllegalStateException("${cause.javaClass.simpleName}: ${cause.message}"))
        }
    }
}
