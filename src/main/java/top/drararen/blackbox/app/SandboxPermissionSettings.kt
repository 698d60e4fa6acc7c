package top.drararen.blackbox.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import top.drararen.blackbox.BlackBoxCore

/**
 * A guest that opens the system settings page of its own app (e.g. to grant a permission) is
 * shown the host's page: the guest is no app the system knows, its permissions are the host's.
 */
object SandboxPermissionSettings {
    /** The intent for the host's own settings page, or null when the intent is about something else. */
    @JvmStatic
    fun redirect(intent: Intent?, packageName: String, userId: Int): Intent? {
        if (intent?.action != Settings.ACTION_APPLICATION_DETAILS_SETTINGS) return null
        if (intent.data?.schemeSpecificPart != packageName) return null
        return Intent(intent).setData(Uri.fromParts("package", BlackBoxCore.getHostPkg(), null))
    }
}
