/*
 * Builds and refreshes a guest Linux root filesystem under the app's files directory, then lays
 * out the host-side runtime, launchers and configuration around it. `run` is the only full
 * sequence, and its order matters. `ensureRootfs` must publish the rootfs before anything writes
 * into it. `copyRuntime` must create `bin/arlinux-exec` before `installDesktop` launches the
 * first-boot script through it. No state is kept in memory; every step rereads and rewrites files,
 * so a repeated run keeps what is already installed. The GPU overlay, tar extraction and config
 * writers each guard against partial work: they use marker files, staging directories or temp
 * files moved into place.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import android.util.Log
import androidx.core.graphics.drawable.toBitmap
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

/**
 * Holds no fields besides constants, so every decision is taken from what is on disk at call time.
 */
object RootfsSetup {

    private const val TAG = "Arlinux"
    /**
     * Buffer size in bytes for every stream copy below: 64 * 1024 = 65536.
     */
    private const val COPY_BUF = 64 * 1024

    /**
     * Receives user-facing status text. It is called synchronously as each stage of `run` begins,
     * and also for every `ARLINUX:` line the first-boot script prints.
     */
    fun interface Progress {
        fun onStatus(message: String)
    }

    @JvmStatic
    @Throws(
        IOException::class,
        InterruptedException::class,
        ErrnoException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    /**
     * Each step may throw, which aborts the rest. Because steps skip work already done, calling
     * `run` again after a failure continues from the same disk state.
     */
    fun run(context: Context, progress: Progress) {
        val files: File = context.filesDir
        val rootfs = File(files, "rootfs")
        val assets = GuestAssets(context)
        val product = GuestProduct(assets)
        progress.onStatus(context.getString(R.string.preparing_rootfs))

        ensureRootfs(context, assets, files, rootfs, product, progress)

        val runtime = File(files, "runtime")
        val runtimeTmp = File(runtime, "tmp")
        mkdirQuiet(File(runtimeTmp, "run"))
        try {
            // 0b111_000_000 is octal 0700, so only the owner can enter or modify the runtime
            // directory.
            Os.chmod(runtime.path, 0b111_000_000)
            // 0b1111111_111 is octal 01777: rwx for everyone plus the sticky bit, the usual mode
            // for a shared tmp.
            Os.chmod(runtimeTmp.path, 0b1111111_111)
        } catch (error: ErrnoException) {
            throw IOException("Cannot set runtime directory permissions", error)
        }
        // Links `runtime/tmp/.X11-unix` to `runtime/.X11-unix`, so X sockets found through the
        // guest's /tmp end up in the owner-only runtime directory.
        ensureSymbolicLink(
            File(runtimeTmp, ".X11-unix").toPath(),
            File(runtime, ".X11-unix").toPath(),
        )
        // Each pair is a path inside the rootfs and the host path it must link to. `var/run` is
        // linked here before the directory loop below, so the later `mkdirQuiet` sees a directory
        // through the link (`runtime/tmp/run` was made above) and does nothing.
        for ((path, target) in listOf(
            "proc" to "/proc",
            "" to "",
            "dev" to "/dev",
            "tmp" to runtimeTmp.absolutePath,
            "run" to File(runtimeTmp, "run").absolutePath,
            "var/run" to File(runtimeTmp, "run").absolutePath,
        )) {
            // Throws if the seed already holds a real file or directory at one of these paths,
            // rather than replacing it.
            ensureSymbolicLink(File(rootfs, path).toPath(), File(target).toPath())
        }
        for (path in listOf(
            "var/tmp",
            "arlinux-shared",
            "Download",
            "storage",
            "media/android",
            "var/run",
        )) {
            mkdirQuiet(File(rootfs, path))
        }
        ArlinuxShared.prepare(files)

        copyRuntime(context, files)
        // Dropping the leading '/' recreates the host's absolute files path inside the rootfs. For
        // example `/data/user/0/pkg/files` becomes `rootfs/data/user/0/pkg/files`, so the same
        // path exists for guest processes.
        mkdirQuiet(File(rootfs, files.absolutePath.substring(1)))
        mkdirQuiet(File(rootfs, context.applicationInfo.nativeLibraryDir.substring(1)))
        ensureGpuOverlay(context, assets, rootfs, product, progress)
        GuestTools.install(context, rootfs) { copyHelpers(assets, files, rootfs) }
        extractXkb(assets, files)
        writeResolv(context, rootfs)
        installDesktop(context, files, rootfs, progress)
        installDesktopAccount(files, rootfs)
        SharedStorageAccess.prepareHome(context, ensureDesktopHome(files))
        val style = DistributionInstances.activeStyle(context)
        // Copies the whole directory holding the startup asset. For example `styles/a/start.sh`
        // copies the `styles/a` tree to `files/styles/a`. With no '/', the name itself is copied.
        style?.guestStartupAsset?.let { asset ->
            val startupDirectory = asset.substringBeforeLast('/')
            copyAssetTree(assets, startupDirectory, File(files, startupDirectory))
        }
        writeActiveProfile(assets, files)
        installDesktopReadme(assets, files)
        installHostedLauncher(context, rootfs)
        installCompositorLauncher(context, files, rootfs)
        installSudo(assets, rootfs)
        mkdirQuiet(File(files, "run/xterm/runtime/run"))
    }

    /**
     * Idempotent: a link that already has exactly this target is kept. A link with a different
     * target is replaced. Any other existing entry is an error. The comparison is on the stored
     * path text, not on what it resolves to.
     */
    private fun ensureSymbolicLink(link: Path, target: Path) {
        if (Files.isSymbolicLink(link)) {
            if (Files.readSymbolicLink(link) == target) return
            Files.delete(link)
        } else if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("Guest runtime path must be a symbolic link: $link")
        }
        Files.createSymbolicLink(link, target)
    }

    /**
     * Writes `runtime/guest-exec.sh`. It loads the D-Bus session address from a file if that file
     * is readable, then execs the guest command with the script's first argument appended.
     */
    private fun installCompositorLauncher(context: Context, files: File, rootfs: File) {
        val command = try {
            AppProfile.load(context).guestCommand(
                context,
                arrayOf(File(rootfs, "bin/sh").absolutePath, ""),
            )
        } catch (error: org.json.JSONException) {
            throw IOException("Cannot read compositor launch profile", error)
        }
        // Inside single quotes a quote is written as `'\''`, so `it's` becomes `'it'\''s'` once
        // wrapped. The same escaping is applied to every command argument below.
        val sessionFile = File(files, "runtime/desktop-session-bus").absolutePath
            .replace("'", "'\\''")
        val script = buildString {
            append("#!/system/bin/sh\n")
            append("unset FONTCONFIG_FILE MAGIC\n")
            append("if [ -r '").append(sessionFile).append("' ]; then\n")
            append("  IFS= read -r DBUS_SESSION_BUS_ADDRESS < '").append(sessionFile).append("'\n")
            append("  export DBUS_SESSION_BUS_ADDRESS\n")
            append("fi\n")
            append("exec")
            for (argument in command) {
                append(" '").append(argument.replace("'", "'\\''")).append("'")
            }
            // Only `$1` is forwarded, double-quoted so it stays one argument even if it contains
            // spaces.
            append(" \"\$1\"\n")
        }
        writeText(File(files, "runtime/guest-exec.sh"), script)
    }

    /**
     * Produces two hidden desktop entries, the PNG icon for one of them, and the
     * `usr/bin/arlinux-app` script that hands requests to the packaged opener library over
     * `runtime/hosted.sock`.
     */
    private fun installHostedLauncher(context: Context, rootfs: File) {
        val style = DistributionInstances.activeStyle(context)
        val panelIcon = style?.panelIconAsset?.let {
            File(context.filesDir, it).absolutePath
        } ?: "view-app-grid"
        installHostedDesktopEntry(
            context,
            "org.arlinux.Applications",
            context.getString(R.string.desktop_panel),
            panelIcon,
            "python3 /usr/lib/arlinux/guest/desktop-panel.py",
        )
        val icon = File(context.filesDir, "runtime/icons/arlinux.png")
        mkdirQuiet(icon.parentFile)
        // `checkNotNull` turns a missing drawable into an IllegalStateException before any file is
        // written.
        val drawable = checkNotNull(
            context.getDrawable(R.drawable.ic_largedroid)
        )
        // The icon is always rendered at 108x108 pixels. The bitmap is recycled in `finally`, so
        // even a failed compress releases it.
        val bitmap = drawable.toBitmap(108, 108)
        try {
            FileOutputStream(icon).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            }
        } finally {
            bitmap.recycle()
        }
        installHostedDesktopEntry(
            context,
            "org.arlinux.About",
            context.getString(R.string.desktop_about),
            icon.absolutePath,
            "arlinux-app @shell \"{\\\"operation\\\":\\\"about\\\"}\"",
        )
        // Removes a stale entry if one is present; whether the delete succeeded is ignored.
        File(
            context.filesDir,
            "home/.local/share/applications/org.arlinux.WirelessCast.desktop",
        ).delete()
        val opener = File(context.applicationInfo.nativeLibraryDir, "libarlinux_app_open.so")
        if (!opener.isFile) throw IOException("Missing hosted app launcher")
        val controlSocket = File(context.filesDir, "runtime/hosted.sock").absolutePath
        val launcher = File(rootfs, "usr/bin/arlinux-app")
        HostedAppDesktopEntries.install(context, rootfs)
        // For `--apk`, exactly two arguments are accepted and the path is canonicalised with
        // `realpath -e`, which fails with exit 2 when the file does not exist.
        writeText(
            launcher,
            "#!/bin/sh\n" +
                "if [ \"\${1:-}\" = --apk ]; then\n" +
                "  [ \"\$#\" = 2 ] || { echo 'usage: arlinux-app --apk PATH.apk' >&2; exit 2; }\n" +
                "  apk=\$(realpath -e -- \"\$2\") || exit 2\n" +
                "  set -- --apk \"\$apk\"\n" +
                "fi\n" +
                "exec '${opener.absolutePath}' '$controlSocket" + "",
        )
        // `ownerOnly = true` sets execute permission for the owner only.
        if (!launcher.setExecutable(true, true)) {
            throw IOException("Cannot set hosted launcher mode")
        }
    }

    /**
     * Backslashes in the command are doubled because desktop entry files treat backslash as an
     * escape. The title and icon are written unescaped. `NoDisplay` is the inverse of `visible`,
     * so entries are hidden from menus by default.
     */
    private fun installHostedDesktopEntry(
        context: Context,
        id: String,
        title: String,
        icon: String,
        command: String,
        visible: Boolean = false,
    ) {
        val desktopEntry = File(
            context.filesDir,
            "home/.local/share/applications/$id.desktop",
        )
        mkdirQuiet(desktopEntry.parentFile)
        writeText(
            desktopEntry,
            "[Desktop Entry]\nType=Application\nName=$title\nExec=" +
                command.replace("\\", "\\\\") +
                "\nIcon=$icon\nStartupWMClass=$id\nNoDisplay=${!visible}\nTerminal=false\n",
        )
    }

    /**
     * Adds passwd and group records for the app's own uid and gid unless a record with that id
     * exists. Both files must already exist in the rootfs, or `readText` throws. Home points at
     * the host path `files/home`.
     */
    private fun installDesktopAccount(files: File, rootfs: File) {
        val uid = Os.getuid()
        val gid = Os.getgid()
        val passwd = File(rootfs, "etc/passwd")
        val group = File(rootfs, "etc/group")
        val passwdText = passwd.readText()
        val groupText = group.readText()
        if (!hasAccountId(passwdText, uid)) {
            val entry = "arlinux:x:$uid:$gid:LargeDroid:" +
                File(files, "home").absolutePath + ":/bin/bash\n"
            // A newline is inserted before the entry, so a file that already ended with one gains
            // a blank line; appending twice is prevented only by `hasAccountId`.
            writeText(passwd, "$passwdText\n$entry")
        }
        if (!hasAccountId(groupText, gid)) {
            writeText(group, "$groupText\narlinux:x:$gid:\n")
        }
    }

    private fun hasAccountId(accounts: String, id: Int): Boolean =
        accounts.split(Regex("")).any { record ->
            record.split(*charArrayOf()).let { it.size > 2 && it[2] == id.toString() }
        }

    /**
     * Copies the bundled sudo into the guest. The explicit chmod then sets the full mode,
     * replacing whatever `setExecutable` left.
     */
    private fun installSudo(assets: GuestAssets, rootfs: File) {
        val sudo = File(rootfs, "usr/bin/sudo")
        mkdirQuiet(sudo.parentFile)
        copyAsset(assets, "bionicx/sudo", sudo)
        if (!sudo.setExecutable(true, false)) throw IOException("Cannot set sudo mode")
        try {
            // 0b100_111_101_101 is octal 04755: setuid, owner rwx, group and others r-x.
            Os.chmod(sudo.path, 0b100_111_101_101)
        } catch (error: ErrnoException) {
            throw IOException("Cannot set guest sudo mode", error)
        }
    }

    /**
     * Installs the seed only when the product check fails and the rootfs is absent or empty. It
     * never erases an existing non-empty tree.
     */
    private fun ensureRootfs(
        context: Context,
        assets: GuestAssets,
        files: File,
        rootfs: File,
        product: GuestProduct,
        progress: Progress,
    ) {
        // The seed id is read before any check, so a missing id asset fails even when the rootfs
        // is already installed. The id is used only for the log line.
        val seedId = readAssetText(assets, "rootfs-seed-id").trim()

        if (product.installed(rootfs)) {
            Log.i(TAG, "preserving installed guest rootfs")
            return
        }
        // `list()` returning null makes `null != false` true, so an unlistable directory is
        // refused just like a non-empty one.
        if (rootfs.exists() && rootfs.list()?.isNotEmpty() != false) {
            throw IOException("existing rootfs is incomplete; refusing to erase installed data")
        }
        progress.onStatus(context.getString(R.string.extracting_rootfs))
        val target = DistributionInstances.rootfsTarget(files)
        val staging = File(target.parentFile, "rootfs.extracting")
        // A staging tree left by an interrupted earlier extraction is discarded before starting
        // over.
        if (staging.exists()) deleteTree(staging)
        mkdirQuiet(staging)
        assets.open("").use { zst ->
            NativeZstdInputStream(zst).use { zstd ->
                TarArchiveInputStream(zstd, "UTF-8").use { tar ->
                    extractTar(tar, staging.canonicalFile)
                }
            }
        }
        // The staging tree is validated before publishing, so a broken seed never replaces the
        // target.
        if (!product.installed(staging)) {
            throw IOException("rootfs seed is missing product-required files")
        }
        // delete() only succeeds when an existing target directory is empty.
        if (target.exists() && !target.delete()) {
            throw IOException("cannot replace empty rootfs directory")
        }
        // Renaming within the same parent publishes the whole tree at once. A crash before this
        // leaves only `rootfs.extracting`, which the next run deletes.
        if (!staging.renameTo(target)) throw IOException("cannot publish extracted rootfs")
        Log.i(TAG, "initialized rootfs seed-id=$seedId")
    }

    @JvmStatic
    @Throws(IOException::class)
    fun extractReplacement(bundle: File, target: File) {
        mkdirQuiet(target)
        FileInputStream(File(bundle, "")).use { zst ->
            NativeZstdInputStream(zst).use { zstd ->
                TarArchiveInputStream(zstd, "UTF-8").use { tar ->
                    extractTar(tar, target.canonicalFile)
                }
            }
        }
        try {
            val manifest = JSONObject(FileInputStream(File(bundle, "manifest.json")).use { input ->
                StreamText.read(input)
            })
            val required = manifest.getJSONArray("requiredFiles")
            for (i in 0 until required.length()) {
                if (!File(target, required.getString(i)).isFile) {
                    throw IOException("replacement rootfs is missing ${required.getString(i)}")
                }
            }
        } catch (error: JSONException) {
            throw IOException("Invalid replacement manifest", error)
        }
    }

    private fun isQualcommGpu(): Boolean =
        File("").canRead()

    /**
     * Chooses and installs a Vulkan/GL overlay, skipping the work when the recorded profile,
     * overlay id and selection signature still match. Marker files are written only after a
     * profile is accepted, so an interrupted install leaves no valid record and is redone on the
     * next run.
     */
    private fun ensureGpuOverlay(
        context: Context,
        assets: GuestAssets,
        rootfs: File,
        product: GuestProduct,
        progress: Progress,
    ) {
        val forceSystemDriver = GraphicsSettings.forceSystemDriver(context)
        val detected = if (forceSystemDriver || !isQualcommGpu()) "generic" else "qualcomm"
        val profileFile = File(rootfs, ".arlinux-gpu-profile")
        val overlayRevision = File(rootfs, ".arlinux-gpu-overlay-id")
        val selectionFile = File(rootfs, ".arlinux-gpu-selection")
        val probe = product.values.getProperty("gpuCapabilityProbe")
        // The `gpuCapabilityProbe` property may be absent (no probing) or "1". Any other value is
        // rejected instead of being treated as off.
        if (probe != null && probe != "1") {
            throw IOException("Unsupported GPU capability probe: $probe")
        }
        val capabilityProbe = probe == "1"
        // A fallback to "generic" is tried only when probing is on and a Qualcomm GPU was
        // detected. Otherwise there is exactly one candidate.
        val candidates = if (capabilityProbe && detected == "qualcomm") {
            listOf("qualcomm", "generic")
        } else {
            listOf(detected)
        }
        val overlayIds = candidates.associateWith { readAssetText(assets, "gpu-" + it + "").trim() }
        // The signature changes when the build fingerprint, the force flag or any candidate's
        // overlay id changes. For example, a system update alone forces reinstallation.
        val selectionSignature = buildString {
            append(Build.FINGERPRINT)
            append("\nforceSystemDriver=").append(forceSystemDriver)
            overlayIds.forEach { (profile, id) -> append('\n').append(profile).append('=').append(id) }
        }
        val profileText = if (profileFile.isFile) readFileText(profileFile).trim() else null
        // For a null `profileText`, `in candidates` is false, so the `!!` below is reached only
        // with a non-null value.
        if (
            profileText in candidates &&
            selectionFile.isFile &&
            selectionFile.readText() == selectionSignature &&
            overlayRevision.isFile &&
            overlayIds.getValue(profileText!!) == readFileText(overlayRevision).trim() &&
            gpuInstalled(rootfs, profileText)
        ) {
            Log.i(TAG, "gpu overlay up to date profile=$profileText")
            return
        }
        val rejections = mutableListOf<String>()
        for (profile in candidates) {
            progress.onStatus(context.getString(
                if (profile == "qualcomm") R.string.installing_turnip else R.string.installing_vulkan,
            ))
            // Clears any earlier overlay, including the three marker files, before extracting the
            // next candidate.
            stripGpu(rootfs)

            assets.open("gpu-" + profile + "").use { zst ->
                NativeZstdInputStream(zst).use { zstd ->
                    TarArchiveInputStream(zstd, "UTF-8").use { tar ->
                        extractTar(tar, rootfs.canonicalFile)
                    }
                }
            }
            if (!gpuInstalled(rootfs, profile)) {
                throw IOException("gpu overlay missing after extract: $profile")
            }
            // Without probing, the first candidate is accepted as soon as its files are present.
            val rejection = if (capabilityProbe) probeGpu(context, rootfs, profile) else null
            if (rejection != null) {
                Log.w(TAG, "gpu profile=$profile rejected: $rejection")
                rejections += "$profile: $rejection"
                continue
            }
            writeText(profileFile, profile + "\n")
            writeText(overlayRevision, overlayIds.getValue(profile) + "\n")
            writeText(selectionFile, selectionSignature)
            Log.i(
                TAG,
                "selected gpu profile=$profile probed=$capabilityProbe" + "" + overlayIds.getValue(profile),
            )
            return
        }
        // Reached only when every candidate was rejected by the probe. The message lists one line
        // per profile.
        throw IOException("No usable hardware Vulkan driver:\n" + rejections.joinToString("\n"))
    }

    /**
     * Runs the guest `vulkan-probe` with both Vulkan loader variables pointed at the profile's ICD
     * manifest. Returns null when it exits 0, otherwise a reason containing the start of its
     * output.
     */
    private fun probeGpu(context: Context, rootfs: File, profile: String): String? {
        val base = AppProfile.load(context).guestCommand(
            context,
            arrayOf(File(rootfs, "usr/lib/arlinux/vulkan-probe").absolutePath),
            true,
        )
        val icdName = if (profile == "qualcomm") "freedreno_icd.json" else "hybris_icd.json"
        val icd = File(rootfs, "usr/share/vulkan/icd.d/$icdName").path
        // The `--env` pairs are inserted before `--` so they act as launcher options, not guest
        // arguments. The list from `guestCommand` must contain `--`, since an index of -1 would
        // make `addAll` throw.
        base.addAll(
            base.indexOf("--"),
            listOf("--env", "VK_DRIVER_FILES=$icd", "--env", "VK_ICD_FILENAMES=$icd"),
        )
        // Output goes to a temp file under `runtime`, which avoids draining a pipe while waiting.
        // The file is deleted on every path.
        val output = File.createTempFile("gpu-probe-", ".out", File(context.filesDir, "runtime"))
        val process = try {
            ProcessBuilder(base).redirectErrorStream(true).redirectOutput(output).start()
        } catch (error: Exception) {
            output.delete()
            throw error
        }
        try {
            // After 30 seconds the probe counts as failed, and the `finally` block below kills the
            // process.
            if (!process.waitFor(30, TimeUnit.SECONDS)) return "Vulkan initialization timed out"
            val head = BufferedReader(InputStreamReader(FileInputStream(output), Charsets.UTF_8)).use {
                val buffer = CharArray(16 * 1024)
                // A single read returns at most 16384 chars, possibly fewer, so only the head of
                // the output is kept.
                val count = it.read(buffer)
                if (count < 0) "" else String(buffer, 0, count).trim()
            }
            if (process.exitValue() == 0) {
                Log.i(TAG, "gpu profile=$profile: $head")
                return null
            }
            return "exit=${process.exitValue()}: $head"
        } finally {
            try {
                if (process.isAlive) {
                    process.destroyForcibly()
                    process.waitFor()
                }
            } finally {
                output.delete()
            }
        }
    }

    /**
     * True only when the shared Mesa libraries and `arlinux_icd.json` exist plus one file that
     * depends on the profile.
     */
    private fun gpuInstalled(rootfs: File, profile: String): Boolean =
        listOf(
            "usr/lib/mesa/libGL.so.1",
            "usr/lib/mesa/libEGL.so.1",
            "usr/share/vulkan/icd.d/arlinux_icd.json",
        ).all { File(rootfs, it).isFile } &&
            File(
                rootfs,
                if (profile == "qualcomm") {
                    ""
                } else {
                    "usr/lib/hybris/libhybris-vulkan-icd.so.0"
                },
            ).isFile

    /**
     * Deletion failures are ignored; `gpuInstalled` after extraction is what decides whether the
     * overlay is usable.
     */
    private fun stripGpu(rootfs: File) {
        for (dir in listOf("mesa", "vortek", "gladio", "hybris"))
            deleteTree(File(rootfs, "" + dir))
        for (icd in listOf("freedreno", "vortek", "hybris", "arlinux"))
            File(rootfs, "usr/share/vulkan/icd.d/" + icd + "").let { it.delete() }
        for (file in listOf(
            "usr/bin/mesa-glx-launch.sh",
            ".arlinux-gpu-profile",
            ".arlinux-gpu-overlay-id",
            ".arlinux-gpu-selection",
        ))
            File(rootfs, file).delete()
    }

    /**
     * Extracts every entry under `root`, which must be canonical because `requireResolvedInside`
     * compares real paths against it. Names with a leading '/' or a NUL are skipped. Names that
     * normalise outside the root abort the whole extraction.
     */
    private fun extractTar(tar: TarArchiveInputStream, root: File) {
        val rootPath: Path = root.toPath()
        var entry: TarArchiveEntry?
        while (tar.nextTarEntry.also { entry = it } != null) {
            val e = entry!!
            val name = e.name.removePrefix("./")
            if (name.isEmpty() || name == ".") continue
            if (name.startsWith("/") || name.contains('\u0000')) continue
            val dest = rootPath.resolve(name).normalize()
            if (!dest.startsWith(rootPath)) throw IOException("refusing to extract $name")
            // Checked before and again after creating parent directories. If an earlier entry made
            // `usr/lib` a link to `/lib`, then `usr/lib/x` resolves outside the root and is
            // refused.
            requireResolvedInside(rootPath, dest, name)
            val destFile = dest.toFile()
            mkdirQuiet(destFile.parentFile)
            requireResolvedInside(rootPath, dest, name)
            when {
                e.isSymbolicLink -> {
                    if (destFile.exists()) destFile.delete()
                    try {
                        // The link target is stored verbatim, possibly absolute, because it is
                        // meant to be resolved inside the guest.
                        Files.createSymbolicLink(destFile.toPath(), Paths.get(e.linkName))
                    } catch (ex: Exception) {
                        // A link that cannot be created is logged and skipped.
                        Log.w(TAG, "symlink $name -> ${e.linkName}: ${ex.message}")
                    }
                }
                e.isDirectory -> {
                    // An existing symbolic link keeps its place and its target's mode.
                    if (!Files.isSymbolicLink(dest)) {
                        mkdirQuiet(destFile)
                        // OR-ing 0700 keeps the owner able to add the directory's later entries
                        // even if the archive mode is stricter.
                        applyMode(destFile, e.mode or 0b111_000_000) // ensure owner rwx
                    }
                }
                e.isLink -> {
                    // Hard-link targets are archive paths relative to the root. They are checked
                    // both lexically and through resolved parents before linking.
                    val target = File(root, e.linkName)
                    val targetPath = target.toPath().normalize()
                    if (!targetPath.startsWith(rootPath)) {
                        throw IOException("refusing to link $name -> ${e.linkName}")
                    }
                    requireResolvedInside(rootPath, targetPath, name)
                    if (destFile.exists() || Files.isSymbolicLink(dest)) destFile.delete()
                    try {
                        Files.createLink(destFile.toPath(), targetPath) // hard link
                    } catch (ex: Exception) {
                        // If the hard link cannot be made, a regular-file target is copied
                        // instead. A target that is a symlink or missing leaves no file.
                        if (!Files.isSymbolicLink(targetPath) && target.isFile) {
                            copyFile(target, destFile); applyMode(destFile, e.mode)
                        }
                    }
                }
                e.isFIFO || e.isBlockDevice || e.isCharacterDevice -> { /* skip */ }
                else -> {
                    // An existing symlink at the destination is removed first so the write cannot
                    // follow it. `tar.copyTo` copies only the current entry's bytes.
                    if (Files.isSymbolicLink(dest)) Files.delete(dest)
                    FileOutputStream(destFile).use { out -> tar.copyTo(out, COPY_BUF) }
                    applyMode(destFile, e.mode)
                }
            }
        }
    }

    /**
     * Walks up from the parent to the nearest path that exists without following links, then
     * resolves that path with `toRealPath`. If nothing exists, or the result is outside
     * `rootPath`, it throws.
     */
    private fun requireResolvedInside(rootPath: Path, dest: Path, name: String) {
        var existing: Path? = dest.parent
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.parent
        }
        if (existing == null || !existing.toRealPath().startsWith(rootPath)) {
            throw IOException("refusing to extract $name")
        }
    }

    /**
     * Points `bin/arlinux-exec` at the packaged helper. The link is made under a temporary name
     * and atomically moved over the old one, so the executor path never disappears during
     * replacement.
     */
    private fun copyRuntime(context: Context, files: File) {
        val binDir = File(files, "bin").also { mkdirQuiet(it) }
        val nativeDir = File(context.applicationInfo.nativeLibraryDir)
        val helper = File(nativeDir, "libarlinux_exec.so")
        if (!helper.isFile || !File(nativeDir, "libtawcroot.so").isFile) {
            throw IOException("missing packaged tawcroot runtime in $nativeDir")
        }
        val executor = File(binDir, "arlinux-exec").toPath()
        val staging = File(binDir, "arlinux-exec.new").toPath()
        Files.deleteIfExists(staging)
        Files.createSymbolicLink(staging, helper.toPath())
        Files.move(
            staging,
            executor,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /**
     * Helpers are made executable for all users. Font `.conf` snippets are copied both to the
     * helper directory and to the guest's `conf.d`.
     */
    private fun copyHelpers(assets: GuestAssets, files: File, rootfs: File) {
        val libDir = File(rootfs, "usr/lib/arlinux").also { mkdirQuiet(it) }
        for (name in listOf("teapot-glx", "teapot-egl", "accessibility-session.sh")) {
            val dest = File(libDir, name)
            copyAsset(assets, "arlinux/$name", dest)
            dest.setExecutable(true, false)
        }
        val guestDir = File(libDir, "guest")
        copyAssetTree(assets, "guest", guestDir)
        guestDir.listFiles()?.forEach { if (it.name.endsWith("")) it.setExecutable(true, false) }

        // Bundled fontconfig snippets go to the helper directory and the guest's conf.d.
        val fontsDir = File(libDir, "fonts").also { mkdirQuiet(it) }
        val fontsConf = File(rootfs, "etc/fonts/conf.d").also { mkdirQuiet(it) }
        for (name in assets.list("arlinux/fonts")) {
            if (name.endsWith(".conf")) {
                copyAsset(assets, "arlinux/fonts/$name", File(fontsDir, name))
                copyAsset(assets, "arlinux/fonts/$name", File(fontsConf, name))
            }
        }

        ensureDesktopHome(files)
    }

    /**
     * Besides the XKB keymap, this prepares Hyprland's files when that compositor is active.
     * `magic.mgc` is copied only if absent; `fonts.conf` is overwritten every time.
     */
    private fun extractXkb(assets: GuestAssets, files: File) {
        if (DistributionInstances.activeCompositor() == "hyprland") {
            val hyprland = File(files, "anhyprland").also { it.mkdirs() }
            File(hyprland, "magic.mgc").also {
                if (!it.isFile) copyAsset(assets, "anhyprland/magic.mgc", it)
            }
            copyAsset(assets, "anhyprland/fonts.conf", File(hyprland, "fonts.conf"))
            val configFile = File(hyprland, "hyprland.lua")
            val installedConfig = File(files, "rootfs/usr/lib/arlinux/guest/hyprland.lua")
            // The rootfs copy of `hyprland.lua` takes precedence over the bundled asset.
            val config = if (installedConfig.isFile) {
                installedConfig.readText()
            } else {
                assets.open("anhyprland/hyprland.lua").bufferedReader(Charsets.UTF_8).use {
                    it.readText()
                }
            }
            val packagedWorkspaceModes = File(
                files,
                "rootfs/usr/share/omarchy/default/hypr/workspace-modes.lua",
            )
            // The preload is built only when both the rootfs config and the packaged workspace
            // modes exist. Otherwise the config is written with nothing prepended.
            val workspaceModePreload =
                if (installedConfig.isFile && packagedWorkspaceModes.isFile) {
                    val shellPlugins = File(
                        files,
                        "rootfs/usr/share/omarchy/shell/plugins",
                    )
                    prepareOmarchyBar(File(shellPlugins, "bar/Bar.qml"))
                    prepareOmarchyDock(File(shellPlugins, "dock/Dock.qml"))
                    val sourceText = packagedWorkspaceModes.readText()
                    val rewrittenText = sourceText.replace(
                        "\"/usr/lib/omarchy-hyprland-titlebars/titlebars.so\"",
                        "assert(os.getenv('ARLINUX_OMARCHY_TITLEBARS'))",
                    )
                    val rewrittenWorkspaceModes = File(
                        hyprland,
                        "omarchy-workspace-modes.lua",
                    )
                    // The generated Lua finds this file by stripping a trailing `/runtime` from
                    // `XDG_RUNTIME_DIR`. For example `/x/files/runtime` becomes
                    // `/x/files/anhyprland/omarchy-workspace-modes.lua`, matching
                    // `files/anhyprland`.
                    writeDesktopConfig(rewrittenWorkspaceModes, rewrittenText)
                    "package.preload['default.hypr.workspace-modes'] = " +
                        "assert(loadfile(os.getenv('XDG_RUNTIME_DIR'):gsub('/runtime$', '') .. " +
                        "'/anhyprland/omarchy-workspace-modes.lua'))\n"
                } else {
                    ""
                }
            writeDesktopConfig(configFile, workspaceModePreload + config)
        }
        val xkbRoot = File(files, "")
        if (!File(xkbRoot, "").isFile) copyAssetTree(assets, "", xkbRoot)
        val xkm = File(xkbRoot, "compiled/arlinux-default.xkm")
        // `copyAssetTree` on a leaf asset copies just that one file.
        if (!xkm.isFile) {
            copyAssetTree(assets, "xkb/compiled/arlinux-default.xkm", xkm)
        }
    }

    /**
     * Patches the bar only when both anchor strings are present. Patching removes the
     * `execDetached` anchor, so a second call returns early and changes nothing.
     */
    private fun prepareOmarchyBar(bar: File) {
        if (!bar.isFile) return
        val text = bar.readText()
        if (
            !text.contains("Util.execDetached(\"omarchy-bar sync-glass\")") ||
            !text.contains("  function run(command) {")
        ) {
            return
        }
        // The `Process` replaces a detached spawn. A `sync` call while it runs only sets
        // `pending`, and `onExited` reruns it once, collapsing bursts into at most one queued run.
        val replacement = (
            "\n  Process {\n" +
                "    id: compositorGlassSync\n" +
                "    command: [\"omarchy-bar\", \"sync-glass\"]\n" +
                "    property bool pending: false\n" +
                "\n" +
                "    function sync() {\n" +
                "      if (running) {\n" +
                "        pending = true\n" +
                "        return\n" +
                "      }\n" +
                "      pending = false\n" +
                "      running = true\n" +
                "    }\n" +
                "\n" +
                "    onExited: if (pending) Qt.callLater(sync)\n" +
                "  }\n" +
                "\n" +
                "  function run(command) {\n"
            ).trim(*charArrayOf())
        writeDesktopConfig(
            bar,
            text.replaceFirst(
                "Util.execDetached(\"omarchy-bar sync-glass\")",
                "compositorGlassSync.sync()",
            ).replaceFirst("  function run(command) {", replacement),
        )
    }

    /**
     * Replaces the dock's built-in app grid with the desktop panel script. Removing the `AppGrid`
     * block also makes a second call return early.
     */
    private fun prepareOmarchyDock(dock: File) {
        if (!dock.isFile) return
        val text = dock.readText()
        val appLibrary = "\n  AppGrid {\n    id: appGrid\n    appLibrary: root.appLibrary\n    dock: root\n  }\n"
        if (
            !text.contains(appLibrary) ||
            !text.contains("appGrid.open()") ||
            !text.contains("appGrid.toggle()")
        ) {
            return
        }
        writeDesktopConfig(
            dock,
            text.replaceFirst(
                "appGrid.open()",
                "Util.execDetached(\"python3 /usr/lib/arlinux/guest/desktop-panel.py --toggle\")",
            ).replaceFirst("appGrid.toggle()", "root.openApps()")
                .replaceFirst(appLibrary, "\n"),
        )
    }

    /**
     * Unchanged contents are left untouched. Otherwise a temp file in the same directory is
     * renamed over the target, so readers see either the old or the new file. `finally` removes
     * the temp file only when the move did not happen.
     */
    private fun writeDesktopConfig(target: File, contents: String) {
        if (target.isFile && target.readText() == contents) return
        val directory = target.parentFile!!
        val staged = Files.createTempFile(directory.toPath(), ".config-", ".tmp")
        try {
            Files.write(staged, contents.toByteArray(Charsets.UTF_8))
            Files.move(
                staged,
                target.toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            Files.deleteIfExists(staged)
        }
    }

    /**
     * Synchronized on the object, like the overload it calls. The lock is reentrant, so the nested
     * call does not block.
     */
    @JvmStatic
    @Throws(IOException::class)
    @Synchronized
    fun writeResolv(context: Context, rootfs: File) {
        writeResolv(rootfs, AppProfile.dnsServers(context))
        NetworkAcceleration.refresh(context, rootfs)
    }

    @JvmStatic
    @Throws(IOException::class)
    @Synchronized
    fun writeResolv(rootfs: File, dns: List<String>) {
        val servers = dns.ifEmpty { listOf("8.8.8.8", "1.1.1.1") }
        val resolv = File(rootfs.canonicalFile, "etc/resolv.conf")
        mkdirQuiet(resolv.parentFile)
        val staged = Files.createTempFile(resolv.parentFile!!.toPath(), ".resolv-", ".tmp")
        try {
            Files.write(
                staged,
                ("" + servers.joinToString("") { "nameserver $it\n" }).toByteArray(Charsets.UTF_8),
            )
            Files.move(
                staged,
                resolv.toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            Files.deleteIfExists(staged)
        }
        // `hosts` is written only when missing or empty, so existing entries are kept.
        val hosts = File(rootfs, "etc/hosts")
        if (!hosts.isFile || hosts.length() == 0L) {
            writeText(hosts, "127.0.0.1 localhost\n::1 localhost\n")
        }
    }

    // ---- desktop packages --------------------------------------------------

    private fun installDesktop(
        context: Context, files: File, rootfs: File, progress: Progress,
    ) {
        // Runs the guest's `first-boot.sh` through `arlinux-exec` with an explicit environment,
        // since the guest inherits nothing set up for it otherwise.
        progress.onStatus(context.getString(R.string.preparing_desktop_packages))
        val root = rootfs.absolutePath
        val dns = AppProfile.dnsServers(context).ifEmpty { listOf("8.8.8.8", "1.1.1.1") }
        val cmd = mutableListOf(
            File(files, "bin/arlinux-exec").absolutePath, "--root", "", root,
        )
        for (line in listOf(
            "BIONICX_ROOTFS=$root",
            "BIONICX_FILES=${files.absolutePath}",
            "BIONICX_TMPDIR=" +
                File(files, "runtime/tmp").absolutePath,
            "LD_LIBRARY_PATH=/usr/lib/mesa",
            "TERM=dumb",
            "ARLINUX_LANGUAGE=" + context.resources.configuration.locales[0].language,
            "BIONICX_DNS_SERVERS=${dns.joinToString(",")}",
            "FONTCONFIG_PATH=$root/etc/fonts",
            "FONTCONFIG_FILE=fonts.conf",
            "FONTCONFIG_SYSROOT=$root",
            "PATH=/usr/sbin:/usr/bin:/sbin:/bin",
            "HOME=${ensureDesktopHome(files).path}",
            "TMPDIR=/tmp",
        )) addEnv(cmd, line)
        cmd.addAll(listOf("--", "/bin/sh", "/usr/lib/arlinux/guest/first-boot.sh"))
        var restarts = 0
        // Exit code 75 asks for a rerun. With the counter, runs 1 and 2 may return 75. A third 75
        // makes `restarts` 3, which is above 2, so it throws; at most three runs happen.
        while (runGuestProgress(cmd, progress, "first-boot") == 75) {
            if (++restarts > 2) throw IOException("first-boot requested too many runtime restarts")
            progress.onStatus(context.getString(R.string.continuing_initialization))
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startPackageTransaction(context: Context, arguments: List<String>): Process {
        val files = context.filesDir
        val rootfs = File(files, "rootfs")
        if (!File(rootfs, "usr/bin/pacman").isFile) {
            throw IOException("The active distribution does not contain pacman")
        }
        val root = rootfs.absolutePath
        val cmd = mutableListOf(File(files, "bin/arlinux-exec").absolutePath, "--root", "", root)
        listOf(
            "BIONICX_ROOTFS=$root",
            "BIONICX_FILES=${files.absolutePath}",
            "BIONICX_TMPDIR=" + File(files, "runtime/tmp").absolutePath,
            "LD_LIBRARY_PATH=/usr/lib/mesa",
            "BIONICX_DNS_SERVERS=${AppProfile.dnsServers(context).joinToString(",")}",
            "PATH=/usr/sbin:/usr/bin:/sbin:/bin",
            "HOME=${ensureDesktopHome(files).path}",
            "TERM=dumb",
            "TMPDIR=/tmp",
        ).forEach { addEnv(cmd, it) }
        // The inline script passes its positional parameters to pacman, stops the gpg daemons it
        // may have started, and exits with pacman's status. The caller's arguments are appended
        // last.
        cmd.addAll(listOf(
            "--", "/bin/bash", "",
            "pacman \"$@\"; result=$?; " +
                "gpgconf --homedir /etc/pacman.d/gnupg --kill all >/dev/null 2>&1 || true; " +
                "exit \"\$result\"",
            "arlinux-pacman",
        ))
        cmd.addAll(arguments)
        return ProcessBuilder(cmd).redirectErrorStream(true).start()
    }

    @Throws(IOException::class)
    private fun runGuestProgress(cmd: List<String>, progress: Progress, what: String): Int {
        val p = ProcessBuilder(cmd)
            .redirectErrorStream(true)
            .start()
        val tail = StringBuilder()
        p.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                Log.i(TAG, line)
                tail.append(line).append('\n')
                if (tail.length > 8192) tail.delete(0, tail.length - 8192)
                // Lines prefixed with `ARLINUX:` carry status messages.
                if (line.startsWith("ARLINUX:")) progress.onStatus(line.substring(8))
            }
        }
        val rc = p.waitFor()
        // Returns only 0 or 75; any other exit code throws with the output tail.
        if (rc != 0 && rc != 75) throw IOException("$what failed ($rc):\n$tail")
        return rc
    }

    private fun writeActiveProfile(assets: GuestAssets, files: File) {
        val dstDir = File(files, "profiles").also { mkdirQuiet(it) }
        val dst = File(dstDir, "active.json")
        // An existing active profile is never overwritten.
        if (!dst.isFile) copyAsset(assets, "profile.json", dst)
    }

    private fun installDesktopReadme(assets: GuestAssets, files: File) {
        val dstDir = ensureDesktopHome(files)
        val dst = File(dstDir, "README.txt")
        if (!dst.exists()) copyAsset(assets, "guest/README.txt", dst)
        val bashrc = File(dstDir, ".bashrc")
        // The `$-` test returns early for non-interactive shells, so the README is printed only in
        // interactive bash sessions.
        if (!bashrc.exists()) writeText(bashrc,
            "case \$- in *i*) ;; *) return ;; esac\n" +
            "if [ -f \"\$HOME/README.txt\" ]; then\n" +
            "    cat \"\$HOME/README.txt\"\n" +
            "fi\n")
    }

    private fun addEnv(cmd: MutableList<String>, assignment: String) {
        cmd.add("--env"); cmd.add(assignment)
    }

    /**
     * An asset name with no children is treated as a file. Otherwise the tree is mirrored
     * recursively under `dst`.
     */
    private fun copyAssetTree(assets: GuestAssets, src: String, dst: File) {
        val children = assets.list(src)
        if (children.isEmpty()) { mkdirQuiet(dst.parentFile); copyAsset(assets, src, dst); return }
        mkdirQuiet(dst)
        for (child in children) copyAssetTree(assets, "$src/$child", File(dst, child))
    }

    @Throws(IOException::class)
    private fun copyAsset(assets: GuestAssets, src: String, dst: File) {
        mkdirQuiet(dst.parentFile)
        assets.open(src).use { input ->
            FileOutputStream(dst).use { output -> input.copyTo(output, COPY_BUF) }
        }
    }

    private fun copyFile(src: File, dst: File) {
        mkdirQuiet(dst.parentFile)
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output -> input.copyTo(output, COPY_BUF) }
        }
    }

    @Throws(IOException::class)
    private fun readAssetText(assets: GuestAssets, src: String): String =
        assets.open(src).use(::readStreamText)

    @Throws(IOException::class)
    private fun readFileText(file: File): String =
        FileInputStream(file).use(::readStreamText)

    private fun readStreamText(input: InputStream): String =
        input.bufferedReader(Charsets.UTF_8).readText()

    @Throws(IOException::class)
    private fun writeText(file: File, text: String) { file.writeText(text, Charsets.UTF_8) }

    /**
     * Maps a Unix mode onto Java's owner/everyone flags. `ownerOnly` is true when the "other" bit
     * is clear. For 0644: readable for all, writable for the owner only, and `setExecutable(false,
     * true)` clears owner execute. Group bits cannot be set separately.
     */
    private fun applyMode(dest: File, mode: Int) {
        dest.setReadable(mode and 0b100_100_100 != 0, mode and 0b000_000_100 == 0)
        dest.setWritable(mode and 0b010_010_010 != 0, mode and 0b000_000_010 == 0)
        dest.setExecutable(mode and 0b001_001_001 != 0, mode and 0b000_000_001 == 0)
    }

    private fun ensureDesktopHome(files: File): File = AppProfile.desktopHome(files).also(::mkdirQuiet)

    @Throws(IOException::class)
    private fun mkdirQuiet(dir: File?) {
        if (dir != null && !dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw IOException("$dir")
        }
    }

    /**
     * Symlinks are deleted as links and never followed, so only the tree itself is removed. Failed
     * deletes are ignored.
     */
    private fun deleteTree(file: File) {
        if (Files.isSymbolicLink(file.toPath())) { file.delete(); return }
        file.listFiles()?.forEach(::deleteTree)
        file.delete()
    }
}
