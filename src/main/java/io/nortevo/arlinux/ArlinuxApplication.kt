/*
 * Sets up each process of the app differently, keyed on the name returned by
 * BlackBoxHost.currentProcessName. BlackBoxHost.attach runs in attachBaseContext, before onCreate.
 * In onCreate, only the main process (whose name equals the package name) starts guest networking
 * and the Steam session service. Every other process, except those ending in the four listed proxy
 * suffixes, starts the core. The Steam entry and stop calls do nothing when the session service is
 * absent.
 */
package io.nortevo.arlinux

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import java.io.File
import top.drararen.blackbox.BlackBoxHost

class ArlinuxApplication : Application() {
    /**
     * Null in every process but the main one, and also when construction threw, so openSteamEntry
     * then returns false.
     */
    private var steamSessions: SteamSessionService? = null

    fun openSteamEntry(): Boolean {
        val sessions = steamSessions ?: return false
        sessions.openEntry()
        return true
    }

    fun stopSteamSession() {
        steamSessions?.stopSession()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        // Only the main process refreshes acceleration, each time the configuration changes,
        // against the rootfs directory under filesDir.
        if (BlackBoxHost.currentProcessName(this) == packageName) {
            NetworkAcceleration.refresh(this, File(filesDir, "rootfs"))
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        BlackBoxHost.attach(this, base)
    }

    override fun onCreate() {
        super.onCreate()
        val processName = BlackBoxHost.currentProcessName(this)
        if (processName == packageName) {
            GuestNetwork.start(this)
            try {
                // A failure is logged and leaves steamSessions null, so application startup
                // continues without Steam support.
                steamSessions = SteamSessionService(this)
            } catch (exception: Exception) {
                Log.e("ArlinuxSteam", "Application network service startup failed", exception)
            }
        }
        // The core starts in every process except the main one and the listed proxy processes.
        val protectedProcess = processName == packageName
            || processName.endsWith(":guest")
            || processName.endsWith(":selection")
            || processName.endsWith(":system_display")
            || processName.endsWith(":usb_display")
        if (!protectedProcess) BlackBoxHost.startCore(this)
    }
}
