/*
 * Decides whether an instance has a usable Steam install and keeps a per-instance enabled flag in
 * the steam-entry preferences. enabled and setEnabled both call installed first, so the flag is
 * neither read nor written for an instance that fails these checks.
 */
package io.nortevo.arlinux

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

object SteamEntry {
    @JvmStatic
    fun installed(context: Context, id: String?): Boolean {
        // Null or non-matching ids fail here, which also keeps id from naming a path such as ../x.
        if (id?.matches(Regex("[a-z][a-z0-9-]{0,63}")) != true) return false
        val instances = File(context.filesDir, "instances")
        val instanceDir = File(instances, id)
        if (!File(instanceDir, "rootfs/usr/bin/arlinux-steam").isFile) return false

        val homeSteam = File(instanceDir, "home/.local/share/Steam/steamrtarm64/steam")
        if (homeSteam.isFile) return true

        // A missing file or a target that is not a link throws IOException here, so the instance
        // counts as not installed.
        val root = try {
            Files.readSymbolicLink(File(instanceDir, "home/.steam/root").toPath()).toString()
        } catch (_: IOException) {
            return false
        }
        val sharedSteam = File(context.filesDir, "arlinux-shared/steam")
        // The link text is compared as written, so it must equal one of these three forms exactly.
        return try {
            (
                root == "/arlinux-shared/steam" ||
                    root == sharedSteam.absolutePath ||
                    root == sharedSteam.canonicalPath
                ) &&
                File(sharedSteam, "steamrtarm64/steam").isFile
        } catch (_: IOException) {
            false
        }
    }

    /**
     * id!! cannot fail here, because installed returns true only for a non-null id.
     */
    @JvmStatic
    fun enabled(context: Context, id: String?): Boolean =
        installed(context, id) &&
            context.getSharedPreferences("steam-entry", Context.MODE_PRIVATE).getBoolean(id!!, false)

    @JvmStatic
    fun setEnabled(context: Context, id: String?, enabled: Boolean) {
        if (!installed(context, id)) return
        context.getSharedPreferences("steam-entry", Context.MODE_PRIVATE).edit().putBoolean(id, enabled).apply()
    }
}
