package top.drararen.blackbox.core

import android.os.Parcel

/** The reply parcel for a window-policy request. */
object a_2 {
    @JvmStatic
    fun a(request: Parcel): Parcel = ArboxReplyParcels.create(request)
}
