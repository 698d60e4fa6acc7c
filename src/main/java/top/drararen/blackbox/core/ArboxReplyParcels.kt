package top.drararen.blackbox.core

import android.os.Parcel

/** Reply parcels for requests the sandbox sends itself; the caller recycles both. */
object ArboxReplyParcels {
    @JvmStatic
    fun create(request: Parcel): Parcel = Parcel.obtain()
}
