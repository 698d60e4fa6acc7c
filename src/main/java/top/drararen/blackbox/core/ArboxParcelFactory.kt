package top.drararen.blackbox.core

import android.os.Parcel

object ArboxParcelFactory {
    /** A reply parcel for a request sent to a proxy; the caller recycles both. */
    @JvmStatic
    fun create(request: Parcel): Parcel = ArboxReplyParcels.create(request)
}
