/*
 * Keeps the content observers that guest callers register in a local list and delivers change
 * notifications to them directly. Codes 1 to 3 unregister, register and notify. Each reads its
 * expected arguments, rejects trailing bytes and replies with no exception. Each observer is held
 * in an ObserverRecord that is also its death recipient, so a dead observer process removes its
 * own entries. The list is guarded by synchronizing on it, and notification iterates a snapshot so
 * callbacks run outside the lock.
 */
package top.drararen.blackbox.core.system

import android.database.IContentObserver
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Parcel

/**
 * Keeps the guest's content observers locally and dispatches change notifications to them.
 */
internal class ArboxContentTransport(
    private val userId: Int,
    private val descriptor: String,
    private val transactionCounter: ArboxPackageManagerTransport.TransactionCounter,
) {
    /**
     * Several records may share one binder; remove drops all of them at once.
     */
    private val observers = ArrayList<ObserverRecord>()

    fun onTransact(code: Int, data: Parcel, reply: Parcel): Boolean {
        // 1 = unregister, 2 = register, 3 = notify change
        if (code !in 1..3) return false
        transactionCounter.increment()
        return try {
            data.setDataPosition(0)
            data.enforceInterface(descriptor)
            when (code) {
                1 -> unregister(data, reply)
                2 -> register(data, reply)
                3 -> notifyChange(data, reply)
                else -> return false
            }
        } catch (t: Throwable) {
            reply.writeException(IllegalStateException("${t.javaClass.simpleName}: ${t.message}"))
            true
        }
    }

    private fun register(data: Parcel, reply: Parcel): Boolean {
        val uri = data.readTypedObject(Uri.CREATOR)
        val descendants = data.readBoolean()
        val observer = IContentObserver.Stub.asInterface(data.readStrongBinder())
        // Two int arguments are read only to keep the read position aligned, so done can check
        // that nothing trails them.
        data.readInt()
        data.readInt()
        done(data)
        // Null values are checked only after the parcel is fully consumed, so a bad layout is
        // reported first.
        require(uri != null && observer != null) { "null observer registration" }
        ObserverRecord(uri, descendants, observer).also { record ->
            synchronized(observers) { observers.add(record) }
            // If linking fails, for example because the observer's process has already died, the
            // just-added record is removed again and the error goes back as an error reply.
            try {
                record.binder.linkToDeath(record, 0)
            } catch (t: Throwable) {
                remove(record.binder)
                throw t
            }
        }
        return voidReply(reply)
    }

    private fun unregister(data: Parcel, reply: Parcel): Boolean {
        val binder = data.readStrongBinder()
        done(data)
        remove(binder)
        return voidReply(reply)
    }

    private fun notifyChange(data: Parcel, reply: Parcel): Boolean {
        val uris = readNotifyUris(data) ?: emptyArray()
        val observerBinder = data.readStrongBinder()
        val sync = data.readBoolean()
        val flags = data.readInt()
        data.readInt()
        data.readInt()
        data.readString()
        done(data)

        // Copying under the lock lets callbacks, and removals triggered by their failures, run
        // without holding the lock.
        val snapshot = synchronized(observers) { ArrayList(observers) }
        snapshot.forEach { record ->
            val matched = matchingUris(record, uris)
            if (matched.isEmpty()) return@forEach
            // self is true when the notifying caller passed the same binder as this record's
            // observer.
            val self = observerBinder != null && observerBinder === record.binder
            // A caller's own observer is skipped unless the notification is marked sync.
            if (self && !sync) return@forEach
            try {
                notifyObserver(record.observer, self, matched, flags)
            } catch (t: Throwable) {
                // A failing callback drops every record for that binder, so that observer gets no
                // later notifications.
                remove(record.binder)
            }
        }
        return voidReply(reply)
    }

    @Suppress("DEPRECATION")
    private fun notifyObserver(observer: IContentObserver, selfUpdate: Boolean, uris: Array<Uri>, flags: Int) {
        // From Android R, all matched URIs go out in one onChangeEtc call with the flags; earlier
        // versions get one onChange per URI, and the flags are not passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            observer.onChangeEtc(selfUpdate, uris, flags, userId)
        } else {
            uris.forEach { uri -> observer.onChange(selfUpdate, uri, userId) }
        }
    }

    /**
     * From Android R, a typed array is read; earlier versions read a single Uri as a one-element
     * array. Null becomes an empty array, which matches no record.
     */
    private fun readNotifyUris(data: Parcel): Array<Uri>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            data.createTypedArray(Uri.CREATOR) ?: emptyArray()
        } else {
            data.readTypedObject(Uri.CREATOR)?.let { arrayOf(it) } ?: emptyArray()
        }

    private fun remove(binder: IBinder?) {
        if (binder == null) return
        synchronized(observers) {
            val iterator = observers.iterator()
            while (iterator.hasNext()) {
                val record = iterator.next()
                if (record.binder === binder) {
                    iterator.remove()
                    // Each record linked itself as a death recipient, so each removed record
                    // unlinks itself.
                    record.binder.unlinkToDeath(record, 0)
                }
            }
        }
    }

    private inner class ObserverRecord(
        val uri: Uri,
        val descendants: Boolean,
        val observer: IContentObserver,
    ) : IBinder.DeathRecipient {
        val binder: IBinder = observer.asBinder()

        override fun binderDied() {
            remove(binder)
        }
    }

    private companion object {

        fun done(data: Parcel) {
            require(data.dataAvail() == 0) {
                "unexpected trailing Content parcel bytes=${data.dataAvail()}"
            }
        }

        fun voidReply(reply: Parcel): Boolean {
            reply.writeNoException()
            return true
        }

        fun matchingUris(record: ObserverRecord, changed: Array<Uri>): Array<Uri> =
            changed.filter { uri ->
                uri != null && (record.uri == uri || record.descendants && isDescendant(record.uri, uri))
            }.toTypedArray()

        /**
         * Compares scheme, authority and then the path segments as a prefix. For parent segments
         * [b] and child segments [b, c], subList(0, 1) is [b], so the result is true; equal URIs
         * are also true.
         */
        fun isDescendant(parent: Uri, child: Uri): Boolean {
            if (!safeEquals(parent.scheme, child.scheme)) return false
            if (!safeEquals(parent.authority, child.authority)) return false
            val parentSegments = parent.pathSegments
            val childSegments = child.pathSegments
            if (childSegments.size < parentSegments.size) return false
            return childSegments.subList(0, parentSegments.size) == parentSegments
        }

        fun safeEquals(first: Any?, second: Any?): Boolean =
            if (first == null) second == null else first == second
    }
}
