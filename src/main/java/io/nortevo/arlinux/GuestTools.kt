/*
 * Imports Guest Tools zip archives into an app-private cache named by SHA-256, checks them, and
 * copies their files into a distribution root filesystem. importArchive extracts an archive into a
 * staging directory and validates its manifest and entries. It then moves the result to
 * guest-tools/<hash>. fromApk and defaultIdentity copy archives out of an APK or the app's assets
 * and pass them to importArchive. verify re-hashes a cached directory against its manifest before
 * selectDefault, defaultIdentity or install relies on it. When the rootfs marker differs, install
 * copies the manifest's files with their modes, then updates the marker and instance.json through
 * temp files and atomic moves.
 */
package io.nortevo.arlinux

import android.content.Context
import android.system.Os
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipFile
import org.json.JSONObject

object GuestTools {
    private fun sha(file: File): String = file.inputStream().use(::sha)
    /**
     * Reads the stream in 64 KiB chunks and returns the lowercase hex SHA-256 digest, 64
     * characters long, which is the form every identity check here compares against.
     */
    private fun sha(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Masking with 255 turns a signed byte such as -1 into 255, so it prints as "ff" rather
        // than a negative number.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    /**
     * Accepts only relative names under usr/ or etc/xdg/ whose segments are non-empty and are
     * neither . nor .. and returns the file under root. For example, usr/bin/x passes while
     * usr//x, usr/../etc and usr/a:b are rejected.
     */
    private fun checked(root: File, name: String): File {
        require(
            (name.startsWith("usr/") || name.startsWith("etc/xdg/")) &&
                    name.split('/').none { it.isEmpty() || it == "." || it == ".." } &&
                    '\\' !in name && ':' !in name && '\u0000' !in name
        ) { "Unsafe Guest Tools path" }
        val target = File(root, name)
        // The canonical path resolves symlinks that already exist under root, so a link leading
        // outside fails here. The appended separator stops a sibling such as root-x from matching
        // as a prefix.
        require(target.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
            "Guest Tools path escapes destination"
        }
        return target
    }

    private fun verify(directory: File): JSONObject {
        val archive = File(directory, "original.zip")
        // Only hash-named cache directories hold original.zip. The archive checks therefore run
        // for those directories and are skipped for "<hash>.staging", which importArchive verifies
        // before copying the archive in.
        if (directory.name.matches(Regex("[0-9a-f]{64}"))) {
            require(sha(archive) == directory.name) { "Guest Tools archive cache checksum mismatch" }
            // The cached manifest must be byte-identical to the one inside the archive, so an
            // edited manifest cannot vouch for edited files.
            ZipFile(archive).use { zip ->
                val entry = requireNotNull(zip.getEntry("manifest.json"))
                require(
                    zip.getInputStream(entry)
                        .use { it.readBytes() }
                        .contentEquals(File(directory, "manifest.json").readBytes())
                ) { "Guest Tools cached manifest differs" }
            }
        }
        val manifest = manifest(directory)
        val files = manifest.getJSONObject("files")
        // Each listed file must exist, since sha opens it. Files present on disk but not listed
        // are not examined.
        files.keys().forEach { name ->
            val entry = files.getJSONObject(name)
            // Only modes 0644 and 0755 are accepted.
            require(entry.getInt("mode") in setOf(0x1a4, 0x1ed)) { "Invalid Guest Tools mode" }
            require(sha(checked(directory, name)) == entry.getString("sha256")) {
                "Guest Tools cache checksum mismatch"
            }
        }
        return manifest
    }

    /**
     * getInt and getString throw when a key is missing or mistyped, so an incomplete manifest
     * fails the same way as an unsupported one.
     */
    private fun manifest(directory: File): JSONObject {
        val manifest = JSONObject(File(directory, "manifest.json").readText())
        require(
            manifest.getInt("format") == 1 && manifest.getInt("api") == 1 &&
                    manifest.getString("product") == "arlinux-guest-tools"
        ) { "Unsupported ARLinux Guest Tools" }
        return manifest
    }

    /**
     * Synchronized on the object, so two imports of the same hash cannot share a staging
     * directory. The return value is always expected.
     */
    @Synchronized
    fun importArchive(context: Context, archive: File, expected: String): String {
        require(expected.matches(Regex("[0-9a-f]{64}")) && sha(archive) == expected) {
            "Guest Tools archive checksum mismatch"
        }
        val destination = File(context.filesDir, "guest-tools/$expected")
        // An existing cache is re-verified rather than extracted again.
        if (destination.isDirectory) return verify(destination).let { expected }
        val staging = File(destination.parentFile, "$expected.staging")
        // Removes any staging left by an earlier failed import before starting fresh.
        DistributionInstances.deleteTree(staging)
        check(staging.mkdirs()) { "Cannot stage Guest Tools" }
        try {
            ZipFile(archive).use { zip ->
                val manifestEntry = requireNotNull(zip.getEntry("manifest.json"))
                // The declared size is checked first. The loop below also counts the bytes
                // actually read, because the stream may not match the declared size.
                require(manifestEntry.size in 1..1048576) { "Invalid Guest Tools manifest size" }
                zip.getInputStream(manifestEntry).use { input ->
                    File(staging, "manifest.json").outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var copied = 0
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            require(copied <= 1048576) { "Guest Tools manifest exceeds size limit" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                val files = manifest(staging).getJSONObject("files")
                // The archive must hold the manifest plus one entry per listed file. Together with
                // the duplicate check and files.has, this leaves no room for extra entries or
                // missing files.
                require(zip.size() == files.length() + 1) { "Unexpected Guest Tools archive entries" }
                val seen = mutableSetOf<String>()
                var total = 0L
                zip.entries().asSequence().forEach { entry ->
                    require(seen.add(entry.name)) { "Duplicate Guest Tools archive entry" }
                    if (entry.name == "manifest.json") return@forEach
                    require(!entry.isDirectory && files.has(entry.name) && entry.size in 0L..16777216L) {
                        "Invalid Guest Tools archive entry"
                    }
                    val target = checked(staging, entry.name)
                    target.parentFile!!.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        target.outputStream().use { output ->
                            var copied = 0L
                            val buffer = ByteArray(65536)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                copied += read
                                total += read
                                // Bytes are counted against the entry's declared size, and the
                                // total across all entries is capped at 64 MiB. An entry declaring
                                // 100 bytes that inflates to 101 fails here, while one yielding 99
                                // fails the truncation check below.
                                require(copied <= entry.size && total <= 67108864L) {
                                    "Guest Tools archive exceeds size limit"
                                }
                                output.write(buffer, 0, read)
                            }
                            require(copied == entry.size) { "Truncated Guest Tools entry" }
                        }
                    }
                }
            }
            // Hashes every extracted file against the manifest's sha256 values while the files are
            // still in staging.
            verify(staging)
            // original.zip is added only after verification, so the cached directory satisfies the
            // archive checks that verify applies to hash-named directories.
            Files.copy(archive.toPath(), File(staging, "original.zip").toPath())
            // The atomic move means guest-tools/<hash> appears only once it is complete.
            Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } catch (error: Throwable) {
            // Any Throwable, including Errors, removes staging before being rethrown.
            DistributionInstances.deleteTree(staging)
            throw error
        }
        DistributionInstances.deleteTree(staging)
        return expected
    }

    /**
     * Re-hashes the cached archive, so the caller receives the file only while its content still
     * matches identity.
     */
    fun archive(context: Context, identity: String): File {
        require(identity.matches(Regex("[0-9a-f]{64}")))
        val file = File(context.filesDir, "guest-tools/$identity/original.zip")
        require(sha(file) == identity) { "Guest Tools archive cache checksum mismatch" }
        return file
    }

    /**
     * Returns null when the APK has no assets/guest-tools.zip. Otherwise the asset is copied to a
     * cache temp file under the same declared-size checks used by importArchive.
     */
    fun fromApk(context: Context, zip: ZipFile): String? {
        val entry = zip.getEntry("assets/guest-tools.zip") ?: return null
        require(!entry.isDirectory && entry.size in 1..67108864L) { "Invalid APK Guest Tools asset" }
        val temporary = File.createTempFile("guest-tools-", ".zip", context.cacheDir)
        try {
            zip.getInputStream(entry).use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        require(copied <= entry.size) { "APK Guest Tools exceeds size limit" }
                        output.write(buffer, 0, read)
                    }
                    require(copied == entry.size) { "Truncated APK Guest Tools" }
                }
            }
            // The expected hash is computed from the copy itself, so this import checks structure
            // and manifest rather than a known identity. The finally block deletes the temp file
            // whether the import succeeds or fails.
            return importArchive(context, temporary, sha(temporary))
        } finally {
            temporary.delete()
        }
    }

    /**
     * The selected file is written only after verify accepts the cache. It is replaced through a
     * .tmp file and an atomic move, so it holds either the old identity or the new one.
     */
    fun selectDefault(context: Context, identity: String) {
        require(identity.matches(Regex("[0-9a-f]{64}")))
        verify(File(context.filesDir, "guest-tools/$identity"))
        val selected = File(context.filesDir, "guest-tools/selected")
        val temporary = File("${selected.path}.tmp")
        temporary.writeText(identity)
        Files.move(
            temporary.toPath(), selected.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
        )
    }

    fun defaultIdentity(context: Context): String {
        // The asset is opened twice, once to hash it and once to copy it. importArchive then
        // re-hashes the copy against this identity.
        val identity = context.assets.open("guest-tools.zip").use(::sha)
        val existing = File(context.filesDir, "guest-tools/$identity")
        if (existing.isDirectory) return verify(existing).let { identity }
        val temporary = File.createTempFile("guest-tools-", ".zip", context.cacheDir)
        try {
            context.assets.open("guest-tools.zip").use { input ->
                temporary.outputStream().use { input.copyTo(it) }
            }
            return importArchive(context, temporary, identity)
        } finally {
            temporary.delete()
        }
    }

    fun install(context: Context, rootfs: File, installDistributionHelpers: () -> Unit) {
        val destination = DistributionInstances.rootfsTarget(context.filesDir)
        // instance.json sits beside the rootfs target and is parsed before any copying, so a
        // missing or malformed file fails early.
        val instanceRoot = destination.parentFile!!; val instance = File(instanceRoot, "instance.json")
        val json = JSONObject(instance.readText())
        val identity = defaultIdentity(context)
        val directory = File(context.filesDir, "guest-tools/$identity")
        val marker = File(rootfs, ".arlinux-guest-tools")
        val value = "2\n$identity"
        // The marker holds "2", a newline and the identity. Only an exact match skips verification
        // and copying.
        if (!marker.isFile || marker.readText() != value) {
            val manifest = verify(directory)
            val files = manifest.getJSONObject("files")
            // Helpers run after verify accepts the cache and before any tool file is written.
            installDistributionHelpers()
            files.keys().forEach { name ->
                val target = checked(rootfs, name)
                target.parentFile!!.mkdirs()
                // Each file is copied beside its target, given its manifest mode, then swapped in
                // atomically, so a target never holds a partly written file.
                val temporary = File("${target.path}.guest-tools-new")
                Files.copy(
                    checked(directory, name).toPath(), temporary.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                )
                Os.chmod(temporary.path, files.getJSONObject(name).getInt("mode"))
                Files.move(
                    temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
                )
            }
            // The marker is written last, so an interrupted install copies everything again on the
            // next call.
            val temporary = File("${marker.path}.tmp"); temporary.writeText(value)
            Files.move(
                temporary.toPath(), marker.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
        }
        // instance.json is rewritten, through a temp file and atomic move, only when the recorded
        // identity differs.
        if (json.optString("guestTools") != identity) {
            json.put("guestTools", identity)
            val temporary = File("${instance.path}.tmp"); temporary.writeText(json.toString())
            Files.move(
                temporary.toPath(), instance.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
            )
        }
    }
}
