/*
 * Populates a Linux root filesystem with desktop launchers and icons for Android apps and a few
 * bundled tools. install copies guest scripts from the APK assets, writes a panel entry, removes
 * three fixed paths, and installs the Spark Store, Blender and itch entries. It then writes one
 * entry per user app through writeEntry, taking host launcher activities first and then the
 * BlackBox sandbox's packages. writeEntry records each package in a discovered set shared by both
 * passes. A final sweep deletes any arlinux-android- entry, and its icon, whose package was not
 * recorded in this run.
 */
package io.nortevo.arlinux

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.RemoteException
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.BlackBoxHost
import top.drararen.blackbox.entity.pm.InstalledPackage

object HostedAppDesktopEntries {
    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, rootfs: File) {
        val guestDir = File(rootfs, "usr/lib/arlinux/guest")
        val guestScripts = arrayOf(
            "tray-window.py",
            "desktop-panel.py",
            "desktop-panel-backend.py",
            "desktop_session.py",
            "yibu-launcher.py",
            "shell_tasks.py",
            "steam-entry.sh",
            "running_app.py",
            "browser.py",
            "electron_voice.py",
            "grokbot-voice.py",
            "workbuddy-voice.py",
        )
        // Every run overwrites these scripts with REPLACE_EXISTING. A missing asset makes open
        // throw, which aborts the whole install before any app entries are written.
        for (script in guestScripts) {
            val target = File(guestDir, script)
            Files.createDirectories(target.parentFile!!.toPath())
            context.assets.open("guest/$script").use { input ->
                Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        val entries = File(rootfs, "usr/share/applications")
        val icons = File(rootfs, "usr/share/icons/hicolor/64x64/apps")
        // An existing directory is accepted. The call fails only when the directory is absent and
        // mkdirs also fails.
        if (!entries.isDirectory && !entries.mkdirs()) {
            throw IOException("Cannot create applications directory")
        }
        if (!icons.isDirectory && !icons.mkdirs()) {
            throw IOException("Cannot create icons directory")
        }
        // The bitmap is 64x64 to match the hicolor 64x64 directory. Recycling in finally frees its
        // pixels even when drawing or writing the PNG throws.
        val appIconBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        try {
            val appIcon = context.applicationInfo.loadIcon(context.packageManager)
            appIcon.setBounds(0, 0, 64, 64)
            appIcon.draw(Canvas(appIconBitmap))
            File(icons, "arlinux-apps.png").outputStream().use { output ->
                appIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        } finally {
            appIconBitmap.recycle()
        }
        // Icon=arlinux-apps is a theme name, not a path. It resolves to the arlinux-apps.png just
        // written into the hicolor theme.
        File(entries, "arlinux-apps.desktop").writeText(
            "[Desktop Entry]\n" +
                "Type=Application\n" +
                "Name=Desktop Panel\n" +
                "Name[zh_CN]=桌面面板\n" +
                "Exec=python3 /usr/lib/arlinux/guest/desktop-panel.py\n" +
                "Icon=arlinux-apps\n" +
                "StartupWMClass=org.arlinux.Applications\n" +
                "Terminal=false\n" +
                "Categories=System;\n",
        )
        // deleteIfExists ignores paths that are already absent, so repeated runs do not fail here.
        listOf(
            "usr/bin/arlinux-windows-launcher",
            "usr/share/applications/arlinux-windows-launcher.desktop",
            "usr/share/icons/hicolor/scalable/apps/arlinux-windows-launcher.svg",
        ).forEach { relativePath ->
            Files.deleteIfExists(File(rootfs, relativePath).toPath())
        }
        // These three entries do not use the arlinux-android- prefix, so the stale-entry sweep at
        // the end never removes them. installItch and installBlender copy into the guest and icon
        // directories without creating them, so they must run after those directories are made
        // above.
        installSparkStore(context, rootfs, entries)
        installBlender(context, rootfs, entries)
        installItch(context, rootfs, entries)
        val discovered = HashSet<String>()
        // Only host apps receive this flag. Sandbox entries always pass false, which gives them
        // the "app" window class.
        val detailsEnabled = SystemDisplayConnection.enabled(context)
        val installedApps = context.packageManager.getInstalledApplications(0)
        // A package counts as a system package when FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set.
        // isUserApp uses this set for both passes.
        val systemPackages = installedApps.asSequence()
            .filter { (it.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 }
            .mapTo(HashSet()) { it.packageName }
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launchers = context.packageManager.queryIntentActivities(launcherIntent, 0)
        for (launcher in launchers) {
            val packageName = launcher.activityInfo.packageName
            val appInfo = launcher.activityInfo.applicationInfo
            val fromUserApps = isUserApp(
                context,
                systemPackages,
                ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP,
                appInfo,
            )
            // add returns false for a package with several launcher activities, so only the first
            // activity's label and icon are used.
            if (!fromUserApps || !discovered.add(packageName)) {
                continue
            }
            writeEntry(discovered, entries, icons, packageName,
                launcher.loadLabel(context.packageManager),
                launcher.loadIcon(context.packageManager),
                detailsEnabled,
            )
        }

        val appContext = context.applicationContext
        // The core has to be started before its package manager is requested.
        BlackBoxHost.startCore(appContext)
        val packageManager = BlackBoxCore.getBPackageManager()
        val sandboxApplications: List<InstalledPackage>
        try {
            sandboxApplications = packageManager.getInstalledPackagesAsUser(0)
        } catch (e: RemoteException) {
            Log.w("HostedAppDesktopEntries", "Unable to read sandbox packages", e)
            // Returning here skips the sandbox pass and the stale-entry sweep, so entries written
            // by earlier runs are all kept.
            return
        }
        for (sandboxApplication in sandboxApplications) {
            val packageName = sandboxApplication.packageName
            // A package already written from the host list keeps its host entry, and its sandbox
            // copy is skipped.
            if (packageName == null || packageName in discovered) {
                continue
            }
            val appInfo = packageManager.getApplicationInfo(packageName, 0, 0) ?: continue
            val fromUserApps = isUserApp(
                context,
                systemPackages,
                ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP,
                appInfo,
            )
            // Sandbox packages without a launch intent get no entry, which matches the host pass
            // only accepting launcher activities.
            if (!fromUserApps || packageManager.getLaunchIntentForPackage(packageName, 0) == null) {
                continue
            }
            // The sandbox ApplicationInfo supplies the label and icon, loaded through the host
            // PackageManager.
            writeEntry(discovered, entries, icons, packageName, appInfo.loadLabel(context.packageManager), appInfo.loadIcon(context.packageManager), false)
        }
        // listFiles can return null, for example on an I/O error, and orEmpty turns that into no
        // iterations. Example: arlinux-android-com.example.app.desktop yields the id
        // com.example.app.
        for (file in entries.listFiles({ _, name -> isAppEntry(name) }).orEmpty()) {
            val id = file.name.removePrefix("arlinux-android-").removeSuffix(".desktop")
            if (id !in discovered) {
                Files.deleteIfExists(file.toPath())
                Files.deleteIfExists(File(icons, "arlinux-android-$id.png").toPath())
            }
        }
    }

    private fun isAppEntry(name: String): Boolean {
        return name.startsWith("arlinux-android-") && name.endsWith(".desktop")
    }

    /**
     * Rejects this app's own package, disabled apps, and any package in the host system set. It
     * also rejects any app with one of excludedFlags set. For example, flags containing
     * FLAG_SYSTEM make the masked value nonzero, so the result is false.
     */
    private fun isUserApp(
        context: Context,
        systemPackages: HashSet<String>,
        excludedFlags: Int,
        info: ApplicationInfo,
    ): Boolean {
        return info.packageName != context.packageName &&
            info.enabled &&
            info.packageName !in systemPackages &&
            (info.flags and excludedFlags == 0)
    }

    @Throws(IOException::class)
    private fun writeEntry(
        discovered: HashSet<String>,
        entries: File,
        icons: File,
        packageName: String,
        label: CharSequence,
        icon: Drawable,
        details: Boolean,
    ) {
        // Adding here keeps the set complete for the final sweep. Callers that already added the
        // package see no change.
        discovered += packageName
        val id = "arlinux-android-$packageName"
        // Line breaks become spaces so a label cannot start a new key line in the entry.
        // Backslashes are doubled to match desktop-entry escaping. Example: "A\nB" becomes "A B".
        val safeLabel = label.toString().replace("\n", " ").replace("\r", " ").replace("\\", "\\\\")
        val desktop = buildString {
            append("[Desktop Entry]\n")
            append("Type=Application\n")
            append("Name=").append(safeLabel).append('\n')
            append("Exec=arlinux-app ").append(packageName).append('\n')
            // Unlike the panel entry, the icon is given as an absolute path to the PNG written
            // below.
            append("Icon=/usr/share/icons/hicolor/64x64/apps/").append(id).append(".png\n")
            append("StartupWMClass=io.nortevo.arlinux.")
            // The class is built from io.nortevo.arlinux., then "system" or "app", a dot, and the
            // package name. For example: io.nortevo.arlinux.app.com.example.app.
            append(if (details) "system" else "app").append('.').append(packageName).append('\n')
            append("Terminal=false\n")
            append("Categories=Android;\n")
        }
        File(entries, "$id.desktop").writeText(desktop)
        val iconBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, 64, 64)
        icon.draw(Canvas(iconBitmap))
        try {
            File(icons, "$id.png").outputStream().use { output ->
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
        } finally {
            iconBitmap.recycle()
        }
    }

    @Throws(IOException::class)
    private fun installItch(context: Context, rootfs: File, entries: File) {
        // The guest directory already exists because install copied its scripts there first.
        val launcher = File(rootfs, "usr/lib/arlinux/guest/itch.py")
        context.assets.open("guest/itch.py").use {
            Files.copy(it, launcher.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        context.assets.open("guest/itch.png").use {
            Files.copy(it, File(rootfs, "usr/share/icons/hicolor/64x64/apps/arlinux-itch.png").toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // Terminal=true opens the script in a terminal, so its install output is visible.
        File(entries, "arlinux-itch.desktop").writeText(
            "[Desktop Entry]\n" +
                "Type=Application\n" +
                "Name=itch\n" +
                "Comment=Install itch on first use, then launch\n" +
                "Comment[zh_CN]=首次点击安装 itch，安装完成后启动\n" +
                "Exec=python3 /usr/lib/arlinux/guest/itch.py\n" +
                "Icon=/usr/share/icons/hicolor/64x64/apps/arlinux-itch.png\n" +
                "Terminal=true\n" +
                "Categories=Windows;Game;\n" +
                "StartupNotify=false\n",
        )
    }

    @Throws(IOException::class)
    private fun installBlender(context: Context, rootfs: File, entries: File) {
        val launcher = File(rootfs, "usr/lib/arlinux/guest/blender.sh")
        context.assets.open("guest/blender.sh").use {
            Files.copy(it, launcher.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        val icon = File(rootfs, "usr/share/icons/hicolor/scalable/apps/arlinux-blender.svg")
        Files.createDirectories(icon.parentFile!!.toPath())
        context.assets.open("guest/blender.svg").use {
            Files.copy(it, icon.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        File(entries, "blender.desktop").writeText(
            "[Desktop Entry]\n" +
                "Type=Application\n" +
                "Name=Blender\n" +
                "Comment=Install Blender on first use, then launch\n" +
                "Comment[zh_CN]=首次点击安装 Blender，安装完成后启动\n" +
                "Exec=bash /usr/lib/arlinux/guest/blender.sh %F\n" +
                "Icon=/usr/share/icons/hicolor/scalable/apps/arlinux-blender.svg\n" +
                "Terminal=true\n" +
                "Categories=Graphics;3DGraphics;\n" +
                "StartupNotify=false\n",
        )
    }

    @Throws(IOException::class)
    private fun installSparkStore(context: Context, rootfs: File, entries: File) {
        val launcher = File(rootfs, "usr/bin/arlinux-spark-store")
        val desktop = File(entries, "spark-store.desktop")
        // Without both apt-get and dpkg-query in the rootfs, any launcher and entry already
        // present are removed and nothing else is written.
        if (!File(rootfs, "usr/bin/apt-get").isFile || !File(rootfs, "usr/bin/dpkg-query").isFile) {
            Files.deleteIfExists(desktop.toPath())
            Files.deleteIfExists(launcher.toPath())
            return
        }
        // JSONObject.quote yields a double-quoted, escaped string that Python accepts as a
        // literal. It also turns "/" into "\/", which the replace undoes. Example: a/b becomes
        // "a\/b", then "a/b".
        val socket = JSONObject.quote(File(context.filesDir, "runtime/hosted.sock").absolutePath).replace("\\/", "/")
        // The script sends @spark over the Unix socket and waits up to 20 seconds. It checks only
        // the first recv of up to 4096 bytes and raises unless that reply starts with OK.
        launcher.writeText(
            "#!/usr/bin/env python3\n" +
                "import socket\n" +
                "with socket.socket(socket.AF_UNIX, socket.SOCK_STREAM) as s:\n" +
                " s.settimeout(20)\n" +
                " s.connect($socket)\n" +
                " s.sendall(b'@spark\\n')\n" +
                " reply=s.recv(4096)\n" +
                " if not reply.startswith(b'OK'): raise RuntimeError(reply.decode())\n",
        )
        // The executable bit is set for the owner only, and a false result aborts the install.
        if (!launcher.setExecutable(true, true)) throw IOException("Cannot install store launcher")
        val icon = File(rootfs, "usr/share/icons/hicolor/scalable/apps/spark-store.svg")
        Files.createDirectories(icon.parentFile!!.toPath())
        // Exactly one spark-store-*.svg must exist. Zero matches, several matches, or a null
        // listing all throw.
        val iconAsset = context.assets.list("spark/upstream/assets")
            ?.singleOrNull { it.startsWith("spark-store-") && it.endsWith(".svg") }
            ?: throw IOException("Missing Spark Store icon asset")
        context.assets.open("spark/upstream/assets/$iconAsset").use {
            Files.copy(it, icon.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // The default Name comes from a string resource. The fixed zh and en keys override it for
        // those locales.
        val name = context.getString(R.string.spark_store_name)
        desktop.writeText(
            "[Desktop Entry]\n" +
                "Type=Application\n" +
                "Name=$name\n" +
                "Name[zh]=星火商店\n" +
                "Name[zh_CN]=星火商店\n" +
                "Name[en]=Spark Store\n" +
                "Exec=arlinux-spark-store\n" +
                "Icon=/usr/share/icons/hicolor/scalable/apps/spark-store.svg\n" +
                "Terminal=false\n" +
                "Categories=System;\n" +
                "StartupWMClass=io.nortevo.arlinux.spark\n" +
                "X-ARLinux-Category=linux-apps\n",
        )
    }
}
