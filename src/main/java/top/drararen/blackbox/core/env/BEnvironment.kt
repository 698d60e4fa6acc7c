package top.drararen.blackbox.core.env

import java.io.File
import top.drararen.blackbox.BlackBoxCore

/** The sandbox's folders, all below the host's private files directory. */
object BEnvironment {
    private val root: File
        get() = File(BlackBoxCore.getContext().filesDir, "blackbox")

    private val systemDir: File
        get() = File(root, "system")

    /** Creates the folders every service expects. */
    @JvmStatic
    fun load() {
        getPackagesDir().mkdirs()
        File(root, "data/app").mkdirs()
    }

    /** Where each installed package's metadata file (<package>.conf) is kept. */
    @JvmStatic
    fun getPackagesDir(): File = File(systemDir, "packages")

    @JvmStatic
    fun getPackageConf(packageName: String): File = File(getPackagesDir(), "$packageName.conf")

    /** Where the accounts of one sandbox user are kept. */
    @JvmStatic
    fun getAccountsConf(userId: Int): File = File(systemDir, "users/$userId/accounts.conf")

    @JvmStatic
    fun getAppLibDir(packageName: String): File = File(root, "data/app/$packageName/lib")

    @JvmStatic
    fun getDataDir(packageName: String, userId: Int): File = File(root, "data/user/$userId/$packageName")

    @JvmStatic
    fun getDeDataDir(packageName: String, userId: Int): File = File(root, "data/user_de/$userId/$packageName")

    @JvmStatic
    fun getExternalDataDir(packageName: String, userId: Int): File =
        File(root, "storage/emulated/$userId/Android/data/$packageName")
}
