/*
 * Serves locale manager binder calls mostly in process. Application locales and override locale
 * config are answered from this object, and only the system locale query goes to the real "locale"
 * service. onTransact picks a handler by the call's offset from FIRST_CALL_TRANSACTION. Each
 * handler counts the call, checks the interface token and reads the arguments. It then writes a
 * result or a wrapped exception to the reply.
 */
package top.drararen.blackbox.core.system

import android.app.LocaleConfig
import android.os.IBinder
import android.os.LocaleList
import android.os.Parcel
import android.os.Parcelable
import android.os.ServiceManager

internal class ArboxLocaleManagerTransport(
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter
) {
    private val realService = ServiceManager.getService("locale")
    /**
     * One list shared by every caller. The setter ignores its string and int arguments, so any get
     * returns whatever the last set stored. It starts empty.
     */
    private var applicationLocales: LocaleList = LocaleList.getEmptyLocaleList()

    private fun enforceToken(data: Parcel) {
        // Rewinds first so the token check reads from the start even if the parcel was already
        // read.
        data.setDataPosition(0)
        data.enforceInterface(descriptor)
    }

    private fun handleSetApplicationLocales(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforceToken(data)
            // The leading string and int are read only to move past them. They don't affect which
            // locales are stored.
            data.readString()
            data.readInt()
            // A missing list is stored as an empty list, not null, so the getter always writes a
            // non-null object.
            applicationLocales = data.readTypedObject(LocaleList.CREATOR) ?: LocaleList.getEmptyLocaleList()
            data.readBoolean()
            reply.writeNoException()
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        // Returns true even after a failure, because the error has already been reported through
        // the reply.
        return true
    }

    private fun handleGetApplicationLocales(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforceToken(data)
            data.readString()
            data.readInt()
            reply.writeNoException()
            reply.writeTypedObject(applicationLocales, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    private fun handleGetSystemLocales(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        val forwardData = try {
            enforceToken(data)
            // A system locale query must carry nothing after the token. Any extra bytes throw, and
            // that error is written to the reply.
            require(data.dataAvail() == 0) {
                "unexpected trailing getSystemLocales bytes=${data.dataAvail()}"
            }
            Parcel.obtain()
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
            // Returning from inside the catch skips forwarding, and no forward parcel has been
            // obtained yet.
            return true
        }
        try {
            forwardData.writeInterfaceToken(descriptor)
            // The check fails when the real service is null (the let yields null, which is not
            // true) or when the transact returns false.
            check(
                realService?.let {
                    // Code 3 is FIRST_CALL_TRANSACTION (1) plus 2, the same code this handler was
                    // chosen for.
                    ArboxBinderForwarder.transact(it, descriptor, 3, forwardData, reply, 0)
                } == true
            ) {
                "real locale service rejected system locales"
            }
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        } finally {
            forwardData.recycle()
        }
        return true
    }

    private fun handleSetOverrideLocaleConfig(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforceToken(data)
            data.readString()
            data.readInt()
            // The config is read and thrown away. Nothing keeps it, which is why the getter
            // returns null.
            data.readTypedObject(LocaleConfig.CREATOR)
            reply.writeNoException()
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    private fun handleGetOverrideLocaleConfig(data: Parcel, reply: Parcel): Boolean {
        transactionCounter.increment()
        try {
            enforceToken(data)
            data.readString()
            data.readInt()
            reply.writeNoException()
            reply.writeTypedObject(null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        } catch (throwable: Throwable) {
            writeException(reply, throwable)
        }
        return true
    }

    /**
     * Every failure reaches the caller as an IllegalStateException whose message is the original
     * class's simple name and message.
     */
    private fun writeException(reply: Parcel, throwable: Throwable) {
        reply.writeException(
            IllegalStateException("${throwable.javaClass.simpleName}: ${throwable.message}")
        )
    }

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // Handles codes 1 to 5. Any other code returns false, so the caller can deal with it.
        return when (code) {
            IBinder.FIRST_CALL_TRANSACTION -> handleSetApplicationLocales(data, reply)
            IBinder.FIRST_CALL_TRANSACTION + 1 -> handleGetApplicationLocales(data, reply)
            IBinder.FIRST_CALL_TRANSACTION + 2 -> handleGetSystemLocales(data, reply)
            IBinder.FIRST_CALL_TRANSACTION + 3 -> handleSetOverrideLocaleConfig(data, reply)
            IBinder.FIRST_CALL_TRANSACTION + 4 -> handleGetOverrideLocaleConfig(data, reply)
            else -> false
        }
    }
}
