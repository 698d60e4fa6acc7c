/*
 * Client wrapper that forwards storage queries to the IBStorageManagerService that BlackManager
 * resolves under the name "storage_manager", with one shared instance returned by get(). Remote
 * failures are printed and replaced by fallback values rather than thrown.
 */
package top.drararen.blackbox.fake.frameworks

import android.net.Uri
import android.os.RemoteException
import android.os.storage.StorageVolume
import top.drararen.blackbox.core.system.os.IBStorageManagerService

class BStorageManager : BlackManager<IBStorageManagerService>() {

    override fun getServiceName(): String {
        return "storage_manager"
    }

    fun getUriForFile(file: String): Uri? {
        return try {
            getService().getUriForFile(file)
        } catch (e: RemoteException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * On RemoteException the caller gets an empty array rather than null, so it can iterate
     * without checks.
     */
    fun getVolumeList(uid: Int, packageName: String?, flags: Int, userId: Int): Array<StorageVolume> {
        return try {
            getService().getVolumeList(uid, packageName, flags, userId)
        } catch (e: RemoteException) {
            e.printStackTrace()
            emptyArray()
        }
    }

    companion object {
        private val sStorageManager = BStorageManager()

        @JvmStatic
        fun get(): BStorageManager {
            return sStorageManager
        }
    }
}
