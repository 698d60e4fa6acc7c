package io.nortevo.arlinux

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.Settings
import java.io.File
import java.nio.file.Files

/**
 * Access to the phone's shared storage ("app folder access"): all-files access on R and later,
 * the storage permissions before. Once granted, the desktop home links the shared folders.
 */
object SharedStorageAccess {
    private const val REQUEST_CODE = 0x5a0

    /** A shared folder as it appears in the desktop home (and as a Wine drive). */
    data class Mount(val name: String, val directory: File)

    @JvmStatic
    fun isGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The all-files app op as Environment.isExternalStorageManager() reads it, without first
            // looking up the primary volume (which a device with no external storage lacks).
            when (context.getSystemService(AppOpsManager::class.java).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName,
            )) {
                AppOpsManager.MODE_ALLOWED -> true
                AppOpsManager.MODE_DEFAULT ->
                    context.checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                else -> false
            }
        } else {
            listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).all {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
        }

    /** Opens the system page that grants access; throws when the device has no such page. */
    @JvmStatic
    fun request(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    .setData(Uri.fromParts("package", activity.packageName, null))
            )
        } else {
            activity.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE,
            )
        }
    }

    /**
     * Links the shared folders into [home] while access is granted and removes those links when
     * it is not. Entries the user made under the same names are left alone.
     */
    @JvmStatic
    fun prepareHome(context: Context, home: File) {
        val granted = isGranted(context)
        for (mount in mounts()) {
            val link = File(home, mount.name).toPath()
            if (Files.isSymbolicLink(link)) {
                if (granted && Files.readSymbolicLink(link) == mount.directory.toPath()) continue
                Files.delete(link)
            } else if (Files.exists(link)) {
                continue
            }
            if (granted) Files.createSymbolicLink(link, mount.directory.toPath())
        }
    }

    /** The shared folders the home links and Wine maps to drives. */
    @JvmStatic
    fun mounts(): List<Mount> {
        val root = Environment.getExternalStorageDirectory()
        return listOf(
            Mount("Downloads", File(root, Environment.DIRECTORY_DOWNLOADS)),
            Mount("Documents", File(root, Environment.DIRECTORY_DOCUMENTS)),
            Mount("Pictures", File(root, Environment.DIRECTORY_PICTURES)),
            Mount("Music", File(root, Environment.DIRECTORY_MUSIC)),
            Mount("Videos", File(root, Environment.DIRECTORY_MOVIES)),
        )
    }
}
