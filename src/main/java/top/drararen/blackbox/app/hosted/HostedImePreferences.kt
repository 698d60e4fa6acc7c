package top.drararen.blackbox.app.hosted

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import java.io.File

import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.env.BEnvironment

/**
 * The keyboard presentation (floating or docked) a hosted input method starts with, kept in the
 * keyboard's own default preferences under FLOATING. preparePackage writes it into the sandboxed
 * package's data before the keyboard starts, prepareService writes it from inside the keyboard's
 * process (whose preferences file is named after that process), and presentationMatches reads it
 * back to tell whether a running keyboard still has the wanted presentation.
 */
object HostedImePreferences {
    private const val FLOATING = "floating_keyboard"

    fun preparePackage(packageName: String, floating: Boolean) {
        check(sandboxed(packageName, null).edit().putBoolean(FLOATING, floating).commit()) {
            "Cannot prepare $packageName preferences"
        }
    }

    fun prepareService(context: Context, floating: Boolean) {
        val preferences = context.getSharedPreferences(name(context.packageName, Application.getProcessName()), Context.MODE_PRIVATE)
        check(preferences.edit().putBoolean(FLOATING, floating).commit()) { "Cannot prepare keyboard preferences" }
    }

    /** A keyboard that never recorded its presentation does not match. */
    fun presentationMatches(packageName: String, floating: Boolean, processName: String?): Boolean {
        val preferences = sandboxed(packageName, processName)
        return preferences.contains(FLOATING) && preferences.getBoolean(FLOATING, !floating) == floating
    }

    /** Multi-process mode rereads a file the keyboard's process has changed since. */
    @Suppress("DEPRECATION")
    private fun sandboxed(packageName: String, processName: String?): SharedPreferences =
        BlackBoxCore.getContext().getSharedPreferences(
            File(BEnvironment.getDataDir(packageName, 0), "shared_prefs/${name(packageName, processName)}.xml"),
            Context.MODE_MULTI_PROCESS,
        )

    /** The package's default preferences, or those of one of its other processes ("pkg:ime" gives "pkg_ime"). */
    private fun name(packageName: String, processName: String?) =
        "${(processName ?: packageName).replace(':', '_')}_preferences"
}
