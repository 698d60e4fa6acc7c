/*
 * Answers fingerprint service binder calls locally instead of passing them on: it reports no
 * enrolled fingerprints, no detected hardware and an authenticator id of 0, and answers
 * authenticate by posting an onError callback to the caller's receiver. The parcel layout of each
 * call differs between platform builds, so the fields probe the platform's interface classes by
 * reflection once, at construction, and each handler reads exactly the layout those flags select.
 * onTransact is the single entry point, and it routes each code to a handler. Any failure while
 * parsing becomes an exception written into the reply rather than a thrown error.
 */
package top.drararen.blackbox.core.system

import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import top.drararen.blackbox.core.ArboxBinderTransactionCodes
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicLong

internal class ArboxFingerprintTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    private val nextRequestId = AtomicLong(1L)
    private val callbackHandler = Handler(Looper.getMainLooper())
    /**
     * True only when the platform's authenticate returns a primitive long. In that case the reply
     * must carry a request id after the no-exception header. A missing method gives null, so the
     * flag is false.
     */
    private val authenticateReturnsLong = method("authenticate")?.returnType == Long::class.javaPrimitiveType
    private val authenticateUsesOptions = optionalAuthenticateOptionsClass() != null
    /**
     * Recognises the older six-parameter authenticate layout by its parameter types: int at index
     * 2, int at index 4 and String at index 5. handleAuthenticate checks this only when no options
     * class exists.
     */
    private val authenticateLegacyQ = method("authenticate")?.let { method ->
        method.parameterTypes.size == 6 &&
            method.parameterTypes[2] == Int::class.javaPrimitiveType &&
            method.parameterTypes[4] == Int::class.javaPrimitiveType &&
            method.parameterTypes[5] == String::class.java
    } == true
    /**
     * Each of these flags falls back to false when the method cannot be found, because
     * parameterCount then returns 0. In that case the newer layout is parsed.
     */
    private val cancelAuthenticationLegacyQ = parameterCount("cancelAuthentication") == 2
    private val enrolledLegacyQ = parameterCount("getEnrolledFingerprints") == 2
    private val hardwareDetectedLegacyQ =
        firstParameter("isHardwareDetected") == Long::class.javaPrimitiveType
    private val hasEnrolledLegacyQ = parameterCount("hasEnrolledFingerprints") == 2
    private val authenticatorIdLegacyQ = parameterCount("getAuthenticatorId") == 1
    /**
     * Decides whether onError messages sent to the receiver start with a long device id before the
     * error code.
     */
    private val receiverOnErrorHasDeviceId =
        firstParameter(RECEIVER_DESCRIPTOR, "onError") == Long::class.javaPrimitiveType

    fun onTransact(code: Int, data: Parcel, reply: Parcel?): Boolean {
        // Unhandled codes return before the counter is touched, so only codes in isHandled are
        // counted.
        if (!isHandled(code)) return false
        transactionCounter.increment()
        // This check sits outside runCatching, so a call with a null reply throws to the caller
        // instead of getting an exception reply.
        requireNotNull(reply) { "synchronous fingerprint transaction requires reply" }
        return runCatching {
            // Rewinds to the start so the interface token is checked even if the parcel was read
            // before.
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                IBinder.FIRST_CALL_TRANSACTION + 4 ->
                    handleAuthenticate(data, reply, vivoExtension = false)
                // Code 45, i.e. FIRST_CALL_TRANSACTION + 44, is the same value as
                // TRANSACTION_AUTHENTICATE_EXT_VIVO. It differs from plain authenticate only by a
                // trailing int.
                IBinder.FIRST_CALL_TRANSACTION + 44 ->
                    handleAuthenticate(data, reply, vivoExtension = true)
                // Cancel carries a binder and a string. Newer layouts add a string and a long. All
                // of them are read and discarded so the trailing-data check passes.
                IBinder.FIRST_CALL_TRANSACTION + 8 -> {
                    data.readStrongBinder()
                    data.readString()
                    if (!cancelAuthenticationLegacyQ) {
                        data.readString()
                        data.readLong()
                    }
                    // If bytes are left over, the assumed layout was wrong. The require failure is
                    // caught below and answered as an exception reply.
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    true
                }
                IBinder.FIRST_CALL_TRANSACTION + 16 -> {
                    data.readInt()
                    data.readString()
                    if (!enrolledLegacyQ) {
                        data.readString()
                    }
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    // Reports an empty list of enrolled fingerprints.
                    reply.writeTypedList(emptyList<Parcelable>(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                    true
                }
                IBinder.FIRST_CALL_TRANSACTION + 17 -> {
                    data.readString()
                    data.readString()
                    writeFalse(data, reply)
                }
                IBinder.FIRST_CALL_TRANSACTION + 18 -> {
                    // The legacy isHardwareDetected takes a long first argument, and newer ones
                    // take an int.
                    if (hardwareDetectedLegacyQ) data.readLong() else data.readInt()
                    data.readString()
                    writeFalse(data, reply)
                }
                IBinder.FIRST_CALL_TRANSACTION + 21 -> {
                    data.readInt()
                    data.readString()
                    data.readString()
                    writeFalse(data, reply)
                }
                IBinder.FIRST_CALL_TRANSACTION + 22 -> {
                    data.readInt()
                    if (!hasEnrolledLegacyQ) data.readInt()
                    data.readString()
                    writeFalse(data, reply)
                }
                IBinder.FIRST_CALL_TRANSACTION + 25 -> {
                    // The legacy getAuthenticatorId takes one string, and newer ones take two
                    // ints. The id answered is always 0.
                    if (authenticatorIdLegacyQ) data.readString() else {
                        data.readInt()
                        data.readInt()
                    }
                    enforceNoDataAvail(data)
                    reply.writeNoException()
                    reply.writeLong(0L)
                    true
                }
                else -> false
            }
        }.getOrElse { error ->
            reply.writeException(IllegalStateException("${error.javaClass.simpleName}: ${error.message}"))
            true
        }
    }

    /**
     * Reads the binder and long that every layout starts with. It then reads the receiver at a
     * position that depends on the layout: after them when an options parcelable follows, after
     * one int in the legacy layout, and otherwise after two ints followed by two strings and a
     * boolean.
     */
    private fun handleAuthenticate(data: Parcel, reply: Parcel, vivoExtension: Boolean): Boolean {
        data.readStrongBinder()
        data.readLong()
        val receiver = when {
            authenticateUsesOptions -> {
                val receiver = data.readStrongBinder()
                readAuthenticateOptions(data, optionalAuthenticateOptionsClass())
                receiver
            }
            authenticateLegacyQ -> {
                data.readInt()
                val receiver = data.readStrongBinder()
                data.readInt()
                data.readString()
                receiver
            }
            else -> {
                data.readInt()
                data.readInt()
                val receiver = data.readStrongBinder()
                data.readString()
                data.readString()
                data.readBoolean()
                receiver
            }
        }
        // The extension variant appends one more int after the normal arguments.
        if (vivoExtension) data.readInt()
        enforceNoDataAvail(data)
        // Keeps request ids positive when the counter wraps. Once getAndIncrement hands out
        // Long.MAX_VALUE, the next call gets Long.MIN_VALUE. That call resets the counter to 2 and
        // returns 1, so the next id is 2.
        val requestId = nextRequestId.getAndIncrement().let { id ->
            if (id > 0L) id else {
                nextRequestId.set(2L)
                1L
            }
        }
        reply.writeNoException()
        if (authenticateReturnsLong) reply.writeLong(requestId)
        // The callback is posted to the main looper, so it goes out after this call has written
        // its reply. A null receiver gets no callback.
        receiver?.let { token -> callbackHandler.post { sendHardwareNotPresent(token) } }
        return true
    }

    /**
     * Builds an onError call for the receiver: an optional device id of 0,
     * FINGERPRINT_ERROR_HW_NOT_PRESENT, and a second int of 0. It is sent one-way with no reply,
     * using the code ArboxBinderTransactionCodes.platformCode gives for that route.
     */
    private fun sendHardwareNotPresent(receiver: IBinder) {
        val callback = Parcel.obtain()
        try {
            callback.writeInterfaceToken(RECEIVER_DESCRIPTOR)
            if (receiverOnErrorHasDeviceId) callback.writeLong(0L)
            callback.writeInt(FINGERPRINT_ERROR_HW_NOT_PRESENT)
            callback.writeInt(0)
            receiver.transact(
                ArboxBinderTransactionCodes.platformCode(
                    RECEIVER_DESCRIPTOR,
                    RECEIVER_TRANSACTION_ON_ERROR,
                ),
                callback,
                null,
                IBinder.FLAG_ONEWAY,
            )
        } catch (_: Throwable) {
            // Delivery failures are ignored.
        } finally {
            // The parcel is recycled even when transact throws.
            callback.recycle()
        }
    }

    private companion object {
        const val DESCRIPTOR = "android.hardware.fingerprint.IFingerprintService"
        const val RECEIVER_DESCRIPTOR =
            "android.hardware.fingerprint.IFingerprintServiceReceiver"
        const val FINGERPRINT_ERROR_HW_NOT_PRESENT = 12
        const val RECEIVER_TRANSACTION_ON_ERROR = IBinder.FIRST_CALL_TRANSACTION + 5

        const val TRANSACTION_AUTHENTICATE = IBinder.FIRST_CALL_TRANSACTION + 4
        const val TRANSACTION_CANCEL_AUTHENTICATION = IBinder.FIRST_CALL_TRANSACTION + 8
        const val TRANSACTION_GET_ENROLLED_FINGERPRINTS = IBinder.FIRST_CALL_TRANSACTION + 16
        const val TRANSACTION_IS_HARDWARE_DETECTED_DEPRECATED = IBinder.FIRST_CALL_TRANSACTION + 17
        const val TRANSACTION_IS_HARDWARE_DETECTED = IBinder.FIRST_CALL_TRANSACTION + 18
        const val TRANSACTION_HAS_ENROLLED_FINGERPRINTS_DEPRECATED = IBinder.FIRST_CALL_TRANSACTION + 21
        const val TRANSACTION_HAS_ENROLLED_FINGERPRINTS = IBinder.FIRST_CALL_TRANSACTION + 22
        const val TRANSACTION_GET_AUTHENTICATOR_ID = IBinder.FIRST_CALL_TRANSACTION + 25
        const val TRANSACTION_AUTHENTICATE_EXT_VIVO = 45

        /**
         * Used before any parsing, so codes outside this set are left to whoever called
         * onTransact.
         */
        fun isHandled(code: Int): Boolean = code in setOf(
            TRANSACTION_AUTHENTICATE,
            TRANSACTION_AUTHENTICATE_EXT_VIVO,
            TRANSACTION_CANCEL_AUTHENTICATION,
            TRANSACTION_GET_ENROLLED_FINGERPRINTS,
            TRANSACTION_IS_HARDWARE_DETECTED_DEPRECATED,
            TRANSACTION_IS_HARDWARE_DETECTED,
            TRANSACTION_HAS_ENROLLED_FINGERPRINTS_DEPRECATED,
            TRANSACTION_HAS_ENROLLED_FINGERPRINTS,
            TRANSACTION_GET_AUTHENTICATOR_ID,
        )

        /**
         * Lookups use DESCRIPTOR, the platform interface name, and not the constructor's
         * descriptor used for enforceInterface.
         */
        fun method(name: String): Method? = method(DESCRIPTOR, name)

        fun parameterCount(name: String): Int =
            method(name)?.parameterTypes?.size ?: 0

        fun firstParameter(name: String): Class<*>? = firstParameter(DESCRIPTOR, name)

        fun firstParameter(descriptor: String, name: String): Class<*>? =
            method(descriptor, name)?.parameterTypes?.firstOrNull()

        /**
         * A null result means the options-based authenticate layout is not used.
         */
        fun optionalAuthenticateOptionsClass(): Class<*>? = runCatching {
            Class.forName("android.hardware.fingerprint.FingerprintAuthenticateOptions")
        }.getOrNull()

        /**
         * Reads and discards the options parcelable through its public CREATOR field. When the
         * class is missing, checkNotNull throws, and onTransact turns that into an exception
         * reply.
         */
        fun readAuthenticateOptions(data: Parcel, optionsClass: Class<*>?) {
            checkNotNull(optionsClass) { "fingerprint authenticate options unavailable" }
            val creator = optionsClass.getField("CREATOR").get(null)
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            data.readTypedObject(creator as Parcelable.Creator<Any?>)
        }

        /**
         * Shared tail for the boolean queries: it checks that nothing is left unread, then answers
         * false.
         */
        fun writeFalse(data: Parcel, reply: Parcel): Boolean {
            enforceNoDataAvail(data)
            reply.writeNoException()
            reply.writeBoolean(false)
            return true
        }

        fun enforceNoDataAvail(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing parcel data: ${data.dataAvail()}"
            }
        }

        /**
         * Returns the first declared method with that name. Any reflection failure, such as a
         * missing class, gives null.
         */
        fun method(descriptor: String, name: String): Method? = runCatching {
            Class.forName(descriptor).declaredMethods.firstOrNull { method -> method.name == name }
        }.getOrNull()
    }
}
