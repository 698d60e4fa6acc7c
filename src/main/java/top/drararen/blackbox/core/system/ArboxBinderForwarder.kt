/*
 * Forwards binder transactions to a system service, either translating a canonical code through
 * ArboxBinderTransactionCodes into the platform code for a descriptor, or passing a platform code
 * through unchanged. The instance methods bind one service binder and descriptor up front and
 * delegate to the static helpers. Every forwarding path ends in the static transactPlatformCode,
 * which gives the binder a copy of the caller's parcel and then restores the caller's read
 * position, so the caller can keep reading the parcel afterwards. A null binder or null parcel
 * makes any transact return false without calling anything.
 */
package top.drararen.blackbox.core.system

import android.os.IBinder
import android.os.Parcel
import android.os.ServiceManager
import top.drararen.blackbox.core.ArboxBinderTransactionCodes

class ArboxBinderForwarder(
    private val realService: IBinder?,
    private val descriptor: String,
) {
    /**
     * The binder is looked up by service name once; if the lookup yields null, every transact on
     * this instance returns false.
     */
    constructor(
        serviceName: String,
        descriptor: String,
    ) : this(ServiceManager.getService(serviceName), descriptor)

    fun transact(
        canonicalCode: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean = transact(realService, descriptor, canonicalCode, data, reply, flags)

    fun transactPlatformCode(
        platformCode: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int,
    ): Boolean = transactPlatformCode(realService, platformCode, data, reply, flags)

    companion object {
        /**
         * Appends the bytes of [source] from [tailStart] to its end onto [dest].
         */
        @JvmStatic
        fun appendOpaqueTail(
            source: Parcel,
            dest: Parcel,
            tailStart: Int,
        ) {
            // Example: a 120-byte source with tailStart 80 appends 40 bytes; a tailStart at or
            // beyond the end appends nothing.
            val tailSize = source.dataSize() - tailStart
            if (tailSize > 0) {
                dest.appendFrom(source, tailStart, tailSize)
            }
        }

        @JvmStatic
        fun transact(
            binder: IBinder?,
            descriptor: String,
            canonicalCode: Int,
            data: Parcel?,
            reply: Parcel?,
            flags: Int,
        ): Boolean {
            if (binder == null || data == null) return false
            return transactPlatformCode(
                binder,
                ArboxBinderTransactionCodes.platformCode(descriptor, canonicalCode),
                data,
                reply,
                flags,
            )
        }

        /**
         * Transact without consuming the caller's parcel.
         *
         * The binder receives a temporary copy of [data], and the caller-visible
         * read position of [data] is restored afterwards.
         */
        @JvmStatic
        fun transactPlatformCode(
            binder: IBinder?,
            platformCode: Int,
            data: Parcel?,
            reply: Parcel?,
            flags: Int,
        ): Boolean {
            if (binder == null || data == null) return false

            val copy = Parcel.obtain()
            val readPosition = data.dataPosition()
            return try {
                // Copying from offset 0 includes the interface token and every argument, no matter
                // how far the caller had already read.
                data.setDataPosition(0)
                copy.appendFrom(data, 0, data.dataSize())
                // Rewinds the copy so the receiving side reads it from the start.
                copy.setDataPosition(0)
                binder.transact(platformCode, copy, reply, flags)
            } finally {
                // Runs even when transact throws, so the caller's position is always restored and
                // the copy is always recycled.
                data.setDataPosition(readPosition)
                copy.recycle()
            }
        }
    }
}
