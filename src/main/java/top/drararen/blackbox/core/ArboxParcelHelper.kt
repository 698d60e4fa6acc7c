package top.drararen.blackbox.core

import android.os.Parcel

object ArboxParcelHelper {
    /** A reply parcel for a forwarded request; the caller recycles both. */
    @JvmStatic
    fun obtainReply(request: Parcel): Parcel = ArboxReplyParcels.create(request)
}
