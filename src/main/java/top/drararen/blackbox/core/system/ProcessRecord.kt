package top.drararen.blackbox.core.system

import android.content.pm.ApplicationInfo
import android.os.Parcel
import android.os.Parcelable
import java.io.File
import top.drararen.blackbox.app.ArctrlSandboxPinState
import top.drararen.blackbox.core.system.user.BUserHandle

/** One guest process: the sandbox slot (bpid) it runs in and the app it runs. */
class ProcessRecord(
    @JvmField val info: ApplicationInfo,
    @JvmField val processName: String,
    @JvmField val userId: Int,
    @JvmField val bpid: Int,
    @JvmField var sandboxPinState: ArctrlSandboxPinState,
) : Parcelable {
    @JvmField var pid: Int = 0
    /** The guest's application thread once the process has attached. */
    @JvmField var bActivityThread: IBActivityThread? = null
    @JvmField var hostedTask: Boolean = false
    @JvmField var hostedIme: Boolean = false
    @JvmField var hostedActivityDisplayId: Int = -1

    val packageName: String
        get() = info.packageName

    val uid: Int
        get() = BUserHandle.getUid(userId, info.uid)

    /** A guest built with NRSDK: its native libraries hold NRSDK's API library. */
    val isNrSdkGuest: Boolean
        get() = info.nativeLibraryDir?.let { File(it, NRSDK_LIBRARY).isFile } == true

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedObject(info, flags)
        dest.writeString(processName)
        dest.writeInt(userId)
        dest.writeInt(bpid)
        dest.writeTypedObject(sandboxPinState, flags)
        dest.writeInt(pid)
    }

    override fun toString(): String = "ProcessRecord($processName bpid=$bpid pid=$pid user=$userId)"

    companion object {
        private const val NRSDK_LIBRARY = "libnr_api.so"

        @JvmField
        val CREATOR = object : Parcelable.Creator<ProcessRecord> {
            override fun createFromParcel(source: Parcel): ProcessRecord = ProcessRecord(
                source.readTypedObject(ApplicationInfo.CREATOR)!!,
                source.readString()!!,
                source.readInt(),
                source.readInt(),
                source.readTypedObject(ArctrlSandboxPinState.CREATOR)!!,
            ).also { it.pid = source.readInt() }

            override fun newArray(size: Int): Array<ProcessRecord?> = arrayOfNulls(size)
        }
    }
}
