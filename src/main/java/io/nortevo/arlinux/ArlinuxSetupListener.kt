/*
 * Turns setup-screen callbacks into actions on the host activity. Some forward straight to its
 * methods, while others launch document pickers or permission requests whose results return to the
 * activity under request codes 421, 424, 425 or the Wi-Fi Direct code. Several handlers read the
 * host's setupRunning and desktopStarted flags and the class-level sessionOwner, and return early
 * while any of them is set. User choices are written to the "arlinux_settings" preferences. The
 * sandbox APK installer path starts the core on a worker thread and switches back to the UI thread
 * before touching views.
 */
package io.nortevo.arlinux

import android.Manifest
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Display

import com.nortevo.arctrl.miracast.MiracastWifiDirect

import top.drararen.blackbox.BlackBoxHost
import top.drararen.blackbox.app.install.SandboxApkInstaller

/**
 * Routes setup screen interactions into the activity's methods.
 */
internal class ArlinuxSetupListener(private val host: ArlinuxActivity) : SetupScreenController.Listener {
    override fun onStart(
        instanceId: String,
        compositor: String?,
        inputMethod: HostedImeProfile,
        displayId: Int,
        steamEntry: Boolean,
        spatial: Boolean
    ) {
        host.onStartClicked(instanceId, compositor, inputMethod, displayId, steamEntry, spatial)
    }

    override fun onImport() {
        val request = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(
                    "application/zip",
                    "application/zstd",
                    "application/x-zstd",
                    "application/octet-stream"
                )
            )
        host.startActivityForResult(request, 421)
    }

    override fun onDownloadOmarchy() {
        val downloading = host.installEnvironment(
            R.string.downloading_omarchy,
            R.string.omarchy_install_failed
        ) { status -> DownloadableEnvironment.installOmarchy(host.applicationContext, status) }
        // Only a non-null result is stored, so a null return leaves any earlier omarchyDownload
        // untouched.
        if (downloading != null) host.omarchyDownload = downloading
    }

    override fun onInstallAndroidApk() {
        // setupRunning is set before the thread starts, so a second tap during startup returns
        // here.
        if (host.setupRunning || host.desktopStarted) return
        host.setupRunning = true
        host.setupUi!!.setBusy(true)
        Thread({
            // runCatching keeps a startCore failure on the worker thread so getOrThrow can rethrow
            // it on the UI thread, where the catch block reports it.
            val result = runCatching { BlackBoxHost.startCore(host.applicationContext) }
            host.runOnUiThread {
                host.setupRunning = false
                // setupRunning is cleared before this check, so the flag never stays set when the
                // activity has already gone and the view updates are skipped.
                if (host.isFinishing || host.isDestroyed) return@runOnUiThread
                host.setupUi!!.setBusy(false)
                try {
                    result.getOrThrow()
                    // Pins the installer to the default display rather than whichever display the
                    // activity currently occupies.
                    val options = ActivityOptions.makeBasic()
                        .setLaunchDisplayId(Display.DEFAULT_DISPLAY)
                        .toBundle()
                    host.startActivity(SandboxApkInstaller.intent(host), options)
                } catch (exception: Exception) {
                    Log.e("Arlinux", "Cannot open sandbox APK installer", exception)
                    host.setupUi!!.setStatus(host.getString(
                        R.string.android_apk_install_failed,
                        exception.message
                    ))
                }
            }
        }, "arlinux-apk-installer").start()
    }

    override fun onUninstallSandboxApp(packageName: String) {
        host.refreshSandboxApps(packageName)
    }

    override fun onManageFilePermission() {
        // On API 30 and above this always goes through SharedStorageAccess.request; on older
        // releases it does so only until access is granted, and after that it opens app settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || !SharedStorageAccess.isGranted(host)) {
            SharedStorageAccess.request(host)
        } else {
            host.openAppPermissionSettings()
        }
    }

    override fun onManageSystemAppPermission() {
        // Toggles the stored setting rather than only enabling it; the safe call skips the refresh
        // when there is no setup UI.
        SystemDisplayConnection.setEnabled(host, !SystemDisplayConnection.enabled(host))
        host.setupUi?.refreshPermissions()
    }

    override fun onManageKeyboardPermission() {
        host.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    override fun onRotateScreen() = host.setScreenRotated(!DesktopOrientation.rotated(host))

    override fun onManageVoicePermission() {
        val preferences = host.getSharedPreferences("arlinux_settings", android.content.Context.MODE_PRIVATE)
        val alreadyRequested = preferences.getBoolean("setupMicrophoneRequested", false)
        // Settings open when the permission is granted, or when it was requested before and the
        // system no longer offers a rationale, which after a prior request means the dialog will
        // not show again. Otherwise the flag is saved and a request goes out under code 425.
        if (host.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED ||
            (alreadyRequested &&
                !host.shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO))
        ) {
            host.openAppPermissionSettings()
        } else {
            preferences.edit().putBoolean("setupMicrophoneRequested", true).apply()
            host.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 425)
        }
    }

    override fun onExportInstance(instanceId: String) {
        if (host.setupRunning || host.desktopStarted || ArlinuxActivity.sessionOwner != null) return
        AlertDialog.Builder(host)
            .setTitle(R.string.export_instance)
            .setMessage(R.string.export_instance_notice)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.export_instance) { _, _ ->
                host.exportInstanceId = instanceId
                // exportInstanceId is set before the picker opens so the code-424 result can tell
                // which instance to write; instance "abc" suggests "abc.arlinux-instance.tar.zst".
                val request = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, "$instanceId.arlinux-instance.tar.zst")
                host.startActivityForResult(request, 424)
            }
            .show()
    }

    override fun onDeleteInstance(instanceId: String) = host.deleteInstance(instanceId)

    override fun onRenameInstance(instanceId: String, name: String) {
        if (host.setupRunning || host.desktopStarted || ArlinuxActivity.sessionOwner != null) return
        // The list refreshes and the instance is reselected only after the rename succeeds; any
        // exception is logged and shown in the status line instead.
        try {
            DistributionInstances.rename(host, instanceId, name)
            host.refreshInstances()
            host.setupUi!!.selectInstance(instanceId)
        } catch (exception: Exception) {
            Log.e("Arlinux", "instance rename failed", exception)
            host.setupUi!!.setStatus(
                host.getString(R.string.rename_instance_failed, exception.message)
            )
        }
    }

    override fun onReinstallInstance(instanceId: String) = host.reinstallInstance(instanceId)

    override fun onOpenDeveloperOptions() = host.openDeveloperOptions()

    override fun onAuthorizeUsbDisplay(device: String) {
        // When usbScreens is null, nothing happens.
        host.usbScreens?.requestPermission(device)
    }

    override fun onManageWifiDirectPermission() {
        val permission = MiracastWifiDirect.requiredPermission(host)
        if (MiracastWifiDirect.isAllowed(host)) {
            host.openAppPermissionSettings()
            return
        }
        // When fine location is required, coarse location is requested in the same call, because
        // Android 12 and later grant fine location only that way.
        val permissions = if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, permission)
        } else {
            arrayOf(permission)
        }
        host.requestPermissions(permissions, MiracastWifiDirect.PERMISSION_REQUEST)
    }

    override fun onInputMethodSelected(inputMethod: HostedImeProfile) {
        // Stores the profile name along with a flag recording that the user picked it.
        host.getSharedPreferences("arlinux_settings", android.content.Context.MODE_PRIVATE)
            .edit()
            .putString("input_method", inputMethod.name)
            .putBoolean("input_method_user_selected", true)
            .apply()
    }

    override fun onInstallInputMethod(inputMethod: HostedImeProfile) {
        inputMethod.openStore(host)
    }

    override fun onInteractionModeSelected(mode: InteractionMode) {
        // The touchscreen flag is derived from the mode, and both values are persisted together.
        host.interactionMode = mode
        host.touchscreen = mode.isDirectTouch
        host.getSharedPreferences("arlinux_settings", android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean("touchscreen", host.touchscreen)
            .putString("interactionMode", mode.name)
            .apply()
    }
}
