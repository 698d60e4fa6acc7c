/*
 * Finds Windows shortcut (.lnk) files in the Wine prefix and mirrors each one as a freedesktop
 * launcher with an extracted icon. entries does the scan, contains rescans and checks membership,
 * and refresh writes launchers and then deletes generated launchers and icons that no longer match
 * a current entry. refresh is synchronized on the object, so two refreshes never interleave their
 * file writes and deletions.
 */
package io.nortevo.arlinux

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal object WindowsInstalledApps {
    data class Entry(val name: String, val shortcut: File)

    fun prefix(files: File): File =
        File(files, "home/.local/share/arlinux/windows-bionic/prefix/pfx")

    private fun entries(files: File): List<Entry> {
        /**
         * Canonical, so the prefix check below compares real paths.
         */
        val prefix = File(prefix(files), "drive_c").canonicalFile
        val users = File(prefix, "users").listFiles().orEmpty().filter(File::isDirectory)
        val roots = buildList {
            add(File(prefix, "ProgramData/Microsoft/Windows/Start Menu/Programs"))
            users.forEach { user ->
                add(File(user, "Desktop"))
                add(File(user, "AppData/Roaming/Microsoft/Windows/Start Menu/Programs"))
            }
        }
        /**
         * Each root is walked at most 8 levels deep without entering symlinked directories, and
         * yields at most 512 shortcuts; missing roots contribute nothing.
         */
        return roots.flatMap { root ->
            if (!root.isDirectory) return@flatMap emptyList()
            root.walkTopDown()
                .maxDepth(8)
                .onEnter { !Files.isSymbolicLink(it.toPath()) }
                .filter {
                    it.isFile &&
                        it.extension.equals("lnk", true) &&
                        it.canonicalPath.startsWith(prefix.path + "/")
                }
                .take(512)
                .map { Entry(it.nameWithoutExtension, it.canonicalFile) }
                .toList()
        }
            .filter { !it.name.contains("uninstall", true) && "卸载" !in it.name }
            .distinctBy { it.name.lowercase() }
            .sortedBy(Entry::name)
    }

    /** Whether [file] is one of the installed shortcuts. */
    fun contains(files: File, file: File): Boolean = entries(files).any { it.shortcut == file.canonicalFile }

    @Synchronized
    fun refresh(files: File): List<Entry> {
        val entries = entries(files)
        val dir = File(files, "home/.local/share/applications")
        // With no launcher directory and nothing to add, the directory is not created.
        if (!dir.isDirectory && entries.isEmpty()) return entries
        dir.mkdirs()
        val active = mutableSetOf<String>()
        // These are the lowercased names of hand-written launchers that use arlinux-windows-app. A
        // shortcut with the same name is skipped and not marked active, so any launcher generated
        // for it earlier is deleted below.
        val manual = File(files, "rootfs/usr/share/applications")
            .listFiles().orEmpty().filter { it.isFile && it.extension == "desktop" }
            .mapNotNull {
                val lines = it.readLines()
                if (lines.none { line -> line.startsWith("Exec=arlinux-windows-app ") }) return@mapNotNull null
                lines.firstOrNull { line -> line.startsWith("Name=") }?.substringAfter("Name=")?.lowercase()
            }
            .toSet()
        entries.forEach { entry ->
            if (entry.name.lowercase() in manual) return@forEach
            // The SHA-256 hex of the shortcut path gives a stable 64-character file name, so the
            // same shortcut always rewrites the same launcher and icon.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(entry.shortcut.path.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val desktop = File(dir, "arlinux-installed-windows-$digest.desktop")
            active += desktop.name
            val icon = WindowsAppIcon.extract(
                prefix(files),
                entry.shortcut,
                File(files, "home/.local/share/icons/arlinux-installed-windows-$digest.png"),
            )
            // If icon extraction yields no file, a generic icon name is used.
            val iconPath = icon?.canonicalPath
                ?.replace("\\", "\\\\")
                ?.replace("\n", "\\n")
                ?.replace("\r", "\\r")
                ?: "application-x-executable"
            // Backslashes are escaped first so the backslashes added later are not doubled. For
            // example, /x/50% $off.lnk becomes "/x/50%% \$off.lnk" including the quotes, because %
            // starts a desktop field code.
            val command = "\"${entry.shortcut.path.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`")
                .replace("%", "%%")}\""
            val next = buildString {
                appendLine("[Desktop Entry]")
                appendLine("Type=Application")
                // Line breaks are flattened so the name cannot inject another key line.
                appendLine("Name=${entry.name.replace("\n", " ").replace("\r", " ")}")
                appendLine("Exec=arlinux-windows $command")
                appendLine("Icon=$iconPath")
                appendLine("Categories=Windows;")
                appendLine("Terminal=false")
            }
            // The file is written only when its content differs, which leaves unchanged launchers
            // untouched.
            if (!desktop.isFile || desktop.readText() != next) {
                // The temp file sits in the same directory so the atomic move stays on one
                // filesystem. The finally delete cleans up after a failed write or move and does
                // nothing after a successful move.
                val temporary = File.createTempFile(".windows-app-", ".tmp", dir)
                try {
                    temporary.writeText(next)
                    Files.move(
                        temporary.toPath(),
                        desktop.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } finally {
                    temporary.delete()
                }
            }
        }
        // Generated launchers not produced in this run are removed, including those now covered by
        // a manual launcher.
        dir.listFiles().orEmpty()
            .filter {
                it.name.startsWith("arlinux-installed-windows-") &&
                    it.extension == "desktop" &&
                    it.name !in active
            }
            .forEach(File::delete)
        // Drop icons of removed entries and any leftover .ico variants.
        File(files, "home/.local/share/icons").listFiles().orEmpty()
            .filter { icon ->
                if (!icon.name.startsWith("arlinux-installed-windows-")) return@filter false
                // For example, arlinux-installed-windows-<hex>.png.source maps to
                // arlinux-installed-windows-<hex>.desktop.
                val desktop = "${icon.name.substringBefore(".png").substringBefore(".ico")}.desktop"
                (desktop !in active || icon.name.contains(".ico")) &&
                    (icon.name.endsWith(".png") || icon.name.endsWith(".png.source") ||
                        icon.name.endsWith(".ico") || icon.name.endsWith(".ico.source"))
            }
            .forEach(File::delete)
        // The result also includes entries that were skipped because of a manual launcher.
        return entries
    }
}
