package top.drararen.blackbox.core.system.os

import android.net.Uri
import android.os.storage.StorageVolume

interface IBStorageManagerService {
    fun getVolumeList(uid: Int, packageName: String?, flags: Int, userId: Int): Array<StorageVolume>

    fun getUriForFile(file: String): Uri?
}
