package top.drararen.blackbox.core.system.os

import android.net.Uri
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.system.ISystemService

/** Storage as the sandbox's apps see it: the host's volumes, files by plain file URIs. */
class BStorageManagerService private constructor() : IBStorageManagerService, ISystemService {
    override fun systemReady() {}

    override fun getVolumeList(uid: Int, packageName: String?, flags: Int, userId: Int): Array<StorageVolume> =
        BlackBoxCore.getContext().getSystemService(StorageManager::class.java)
            ?.storageVolumes?.toTypedArray() ?: emptyArray()

    override fun getUriForFile(file: String): Uri? = Uri.fromFile(File(file))

    companion object {
        private val sService = BStorageManagerService()

        @JvmStatic
        fun get(): BStorageManagerService = sService
    }
}
