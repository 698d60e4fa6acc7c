/*
 * Intercepts the guest's calls to the Bluetooth manager service and decides which ones to handle
 * here. onPlatformTransaction answers getName with null when canReadAdapterName refuses, forwards
 * getBluetoothGatt with its result wrapped, and rewrites calls that carry an AttributionSource to
 * use the host's; any other call returns false. onTransact handles adapter callback registration
 * by putting a CallbackRelay in place of the guest's callback, keyed in callbacks by the guest
 * binder, so that adapter binders delivered later are wrapped too. If the guest's callback dies,
 * its relay is unregistered from the real service. Every handled call increments counter.
 */
package top.drararen.blackbox.core.system

import android.os.Binder
import android.os.Build
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import top.drararen.blackbox.utils.Slog

internal class ArboxBluetoothManagerTransport(
    private val counter: ArboxPackageManagerTransport.TransactionCounter,
    private val forwarder: ArboxBinderForwarder,
    private val canReadAdapterName: () -> Boolean,
    private val wrap: (descriptor: String, binder: IBinder) -> IBinder,
) {
    private val descriptor = "android.bluetooth.IBluetoothManager"
    private val calls = ArboxBluetoothCalls(descriptor)
    /**
     * Null when getName maps to no code or to several codes; the getName branch then never
     * matches.
     */
    private val getNameCode = calls.codeOrNull("getName")
    /**
     * Resolved only on S and later; on earlier releases it stays null and the GATT branch never
     * matches.
     */
    private val getGattCode =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) calls.binderResultCode("getBluetoothGatt") else null
    private val callbackCalls = ArboxBluetoothCalls(CALLBACK)
    private val callbacks = ConcurrentHashMap<IBinder, CallbackRelay>()

    fun onPlatformTransaction(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean {
        // The service is not contacted here: the token is consumed, and the reply carries no
        // exception and a null name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && code == getNameCode && reply != null &&
            !canReadAdapterName()
        ) {
            counter.increment()
            data.enforceInterface(descriptor)
            reply.writeNoException()
            reply.writeString(null)
            return true
        }
        if (code == getGattCode && reply != null) {
            counter.increment()
            return forwardBluetoothChild(forwarder, code, data, reply, flags) {
                wrap("android.bluetooth.IBluetoothGatt", it)
            }
        }
        // Calls with no replaceable AttributionSource, including every call below S, fall through
        // unhandled as false.
        val rewritten = calls.hostAttributedCall(code, data) ?: return false
        try {
            counter.increment()
            return forwarder.transactPlatformCode(code, rewritten, reply, flags)
        } finally {
            // hostAttributedCall hands ownership of the new parcel to the caller, so it is
            // recycled here.
            rewritten.recycle()
        }
    }

    @Throws(DeadObjectException::class)
    fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel,
        flags: Int,
    ): Boolean {
        // 10871 registers an adapter callback, 10872 unregisters it.
        val register = code == 10871
        if (!register && code != 10872) return false

        counter.increment()
        // Rewinds so the token is read from the start, whatever the current position.
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
        // A missing callback binder throws IllegalArgumentException.
        val original = requireNotNull(data.readStrongBinder()) { "Bluetooth callback missing" }
        ArboxParcelCompat.enforceNoDataAvail(data)
        val relay =
            if (register) {
                // Registering the same guest callback again reuses its relay, and the death link
                // is set up only when the relay is created.
                callbacks.computeIfAbsent(original) { binder ->
                    CallbackRelay(binder).also { binder.linkToDeath(it, 0) }
                }
            } else {
                // Unregistering an unknown callback gives a null relay, and the guest's own binder
                // is then sent to the service instead.
                callbacks.remove(original)
            }
        // A relay whose guest already died is refused with DeadObjectException instead of being
        // registered.
        if (register && relay!!.closed.get()) throw DeadObjectException()

        val callbackData =
            Parcel.obtain().let { parcel ->
                parcel.writeInterfaceToken(descriptor)
                parcel.writeStrongBinder(relay ?: original)
                parcel
            }
        return try {
            if (!register) {
                return try {
                    forwarder.transactPlatformCode(calls.code("unregisterAdapter"), callbackData, reply, flags)
                } finally {
                    // Marks the relay as unregistered so a later death does not send the cleanup
                    // again, and drops its death link.
                    relay?.unregistered()
                }
            }

            Parcel.obtain().let { forwarded ->
                return try {
                    // The real reply goes into forwarded so the returned adapter binder can be
                    // wrapped before it reaches the caller.
                    val handled =
                        forwarder.transactPlatformCode(calls.code("registerAdapter"), callbackData, forwarded, flags)
                    forwarded.setDataPosition(0)
                    // An exception reply from the service propagates out of onTransact, and the
                    // finally blocks still run.
                    forwarded.readException()
                    val adapter = forwarded.readStrongBinder()
                    reply.writeNoException()
                    reply.writeStrongBinder(adapter?.let(::wrapAdapter))
                    handled
                } finally {
                    forwarded.recycle()
                    // binderDied unregisters only after this flag is set. If the guest died during
                    // registration, the cleanup is sent here instead; the compareAndSet in
                    // unregisterDeadClient limits it to one call.
                    relay!!.registrationFinished.set(true)
                    if (relay.closed.get()) relay.unregisterDeadClient()
                }
            }
        } finally {
            callbackData.recycle()
        }
    }

    private fun wrapAdapter(binder: IBinder): IBinder = wrap("android.bluetooth.IBluetooth", binder)

    /**
     * Stands in for the guest's callback inside the real service. It passes every callback through
     * to the original, re-wrapping the adapter delivered by onBluetoothServiceUp.
     */
    inner class CallbackRelay(
        private val original: IBinder,
    ) : Binder(),
        IBinder.DeathRecipient {
        val closed = AtomicBoolean(false)
        val registrationFinished = AtomicBoolean(false)
        private val unregistered = AtomicBoolean(false)

        init {
            // Registers the CALLBACK descriptor with no owner, so a local interface query returns
            // null.
            attachInterface(null, CALLBACK)
        }

        override fun binderDied() {
            closed.set(true)
            // The two-argument remove drops the entry only while it still maps to this relay, so a
            // newer relay for the same binder is kept.
            callbacks.remove(original, this)
            // While registration is still in progress, cleanup is left to the finally block in
            // onTransact.
            if (registrationFinished.get()) unregisterDeadClient()
        }

        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int,
        ): Boolean {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(CALLBACK)
                return true
            }
            // Every other callback code is passed on unchanged after rewinding.
            if (code != callbackCalls.code("onBluetoothServiceUp")) {
                data.setDataPosition(0)
                return original.transact(code, data, reply, flags)
            }
            data.setDataPosition(0)
            data.enforceInterface(CALLBACK)
            val adapter = data.readStrongBinder()
            ArboxParcelCompat.enforceNoDataAvail(data)
            val callbackData = Parcel.obtain()
            try {
                callbackData.writeInterfaceToken(CALLBACK)
                callbackData.writeStrongBinder(adapter?.let(this@ArboxBluetoothManagerTransport::wrapAdapter))
                return original.transact(code, callbackData, reply, flags)
            } finally {
                callbackData.recycle()
            }
        }

        fun unregisterDeadClient() {
            // The compareAndSet sends the cleanup at most once per relay, and never after
            // unregistered has run.
            if (!unregistered.compareAndSet(false, true)) return
            Parcel.obtain().let { data ->
                Parcel.obtain().let { reply ->
                    try {
                        data.writeInterfaceToken(descriptor)
                        data.writeStrongBinder(this)
                        forwarder.transactPlatformCode(calls.code("unregisterAdapter"), data, reply, 0)
                        // Only RemoteException, such as the service having died, is caught and
                        // logged; other exceptions propagate.
                        reply.readException()
                    } catch (error: RemoteException) {
                        Slog.w("ArboxBluetooth", "Bluetooth manager ended before callback cleanup", error)
                    } finally {
                        data.recycle()
                        reply.recycle()
                    }
                }
            }
        }

        fun unregistered() {
            unregistered.set(true)
            // The death link is removed only if the relay was not already closed by a death.
            if (closed.compareAndSet(false, true)) original.unlinkToDeath(this, 0)
        }
    }

    private companion object {
        const val CALLBACK = "android.bluetooth.IBluetoothManagerCallback"
    }
}
