package top.drararen.blackbox.entity.am

import android.content.BroadcastReceiver
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/**
 * What a guest receiver needs of the host receiver's pending broadcast result (ordered or not,
 * result code/data/extras), with a token the host finishes the real result by.
 */
class PendingResultData private constructor(
    @JvmField val mToken: IBinder,
    @JvmField val mOrderedHint: Boolean,
    @JvmField var mResultCode: Int,
    @JvmField var mResultData: String?,
    @JvmField var mResultExtras: android.os.Bundle?,
) : Parcelable {
    constructor(result: BroadcastReceiver.PendingResult) : this(
        Binder(),
        BroadcastReceiver.PendingResult::class.java.getDeclaredField("mOrderedHint").apply { isAccessible = true }.getBoolean(result),
        result.resultCode,
        result.resultData,
        result.getResultExtras(false),
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStrongBinder(mToken)
        dest.writeBoolean(mOrderedHint)
        dest.writeInt(mResultCode)
        dest.writeString(mResultData)
        dest.writeBundle(mResultExtras)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PendingResultData> {
            override fun createFromParcel(source: Parcel) = PendingResultData(
                source.readStrongBinder(), source.readBoolean(), source.readInt(), source.readString(), source.readBundle(),
            )

            override fun newArray(size: Int): Array<PendingResultData?> = arrayOfNulls(size)
        }
    }
}
