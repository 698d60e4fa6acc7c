/*
 * Packs one app instance into a zstd-compressed tar snapshot and unpacks such a snapshot into a
 * new instance. Export writes a JSON manifest as the first member, then the instance tree under
 * "instance/", its bundle under "bundle/", an optional Guest Tools archive and an empty "shared/"
 * directory. Import reads the manifest, checks every member name and writes the members into a
 * fresh staging directory. While it writes, it rewrites the source device's paths and user string
 * in text files and link targets. It then verifies the bundle and moves the pieces into place; the
 * staging directory is deleted on success and on failure.
 */
package io.nortevo.arlinux

import android.content.Context
import android.net.Uri
import android.system.ErrnoException
import android.system.Os
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.json.JSONObject

/**
 * Stateless; every call works only on its own arguments and local collections, so separate exports
 * and imports share no data here.
 */
object InstanceTransfer {
    /**
     * Receives human-readable status lines; export and import call it after each regular file is
     * written.
     */
    fun interface Progress {
        fun update(message: String)
    }

    /**
     * Name of the manifest member; import rejects any archive whose first member is not this file.
     */
    private const val MANIFEST = "arlinux-instance.json"

    /**
     * Builds the manifest from instance.json and the running app, then streams all members into
     * the document at uri. If anything fails after the document is opened, it deletes the partial
     * document and rethrows the original error.
     */
    @JvmStatic
    fun exportTo(context: Context, id: String, uri: Uri, progress: Progress) {
        val instance = DistributionInstances.checkedInstance(context, id)
        ArlinuxShared.prepare(context.filesDir, instance)
        val definition = instance.toPath().resolve("instance.json")
        val bundle = JSONObject(readUtf8(definition)).getString("bundle")
        if (!bundle.matches(Regex(""))) {
            throw IOException("invalid bundle")
        }
        // filesPath, nativePath and user let the importing side map this device's absolute paths
        // and user string onto its own.
        val manifest = JSONObject()
            .put("format", "arlinux-instance")
            .put("version", 1)
            .put("instanceId", id)
            .put("filesPath", context.filesDir.absolutePath)
            .put("nativePath", context.applicationInfo.nativeLibraryDir)
            .put("user", user())
            .put("steamEntry", SteamEntry.enabled(context, id))
            .put("bundle", bundle)
            .put("sharedStorage", "external")
        // Null from the content resolver is turned into an IOException here, before the try block,
        // so no delete is attempted for a document that was never opened.
        val destination = context.contentResolver.openOutputStream(uri, "")
            ?: throw IOException("cannot open export destination")
        // An existing BufferedOutputStream is reused as is; any other stream gets a 1 MiB buffer.
        val output = destination as? BufferedOutputStream
            ?: BufferedOutputStream(destination, 1024 * 1024)
        try {
            // Closing the tar stream through use also closes the zstd stream and the destination
            // beneath it.
            TarArchiveOutputStream(NativeZstdOutputStream(output)).use { tar ->
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                val bytes = manifest.toString().toByteArray(Charsets.UTF_8)
                // The entry size has to be set before any bytes are written; the manifest is small
                // enough for import's 64 KiB limit only if its JSON stays under that size.
                tar.putArchiveEntry(TarArchiveEntry(MANIFEST).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
                // The instance's own "shared" subtree is left out here; only the empty "shared/"
                // directory at the end of the archive stands for it.
                pack(tar, instance.toPath(), "instance", progress, instance = true)
                pack(
                    tar,
                    File(context.filesDir, "bundles/$bundle").toPath(),
                    "bundle",
                    progress,
                    instance = false,
                )
                // instance.json is read a second time here only to learn whether a Guest Tools
                // archive has to be included.
                val profile = JSONObject(readUtf8(definition))
                val guestToolsPath = profile.optString("guestTools")
                if (guestToolsPath.isNotEmpty()) {
                    val archive = GuestTools.archive(context, guestToolsPath)
                    tar.putArchiveEntry(
                        TarArchiveEntry("guest-tools/original.zip")
                            .apply { size = archive.length() },
                    )
                    archive.inputStream().use { input -> input.copyTo(tar) }
                    tar.closeArchiveEntry()
                }
                // Import requires a top-level "shared" directory, and this empty entry is what
                // creates it.
                tar.putArchiveEntry(TarArchiveEntry("shared/"))
                tar.closeArchiveEntry()
                tar.finish()
            }
        } catch (error: Exception) {
            // Cleanup errors are swallowed so the caller sees the failure that stopped the export,
            // not the failed delete.
            try {
                context.contentResolver.delete(uri, null, null)
            } catch (_: Exception) {
            }
            throw error
        }
    }

    /**
     * Walks source depth first and writes one tar entry per directory, regular file and symbolic
     * link, naming each by prefix plus its path relative to source. The root directory itself
     * becomes "prefix/". Symbolic links are recorded, not followed.
     */
    private fun pack(
        tar: TarArchiveOutputStream,
        source: java.nio.file.Path,
        prefix: String,
        progress: Progress,
        instance: Boolean,
    ) {
        // A missing instance or bundle directory aborts the whole export instead of producing a
        // snapshot without it.
        if (!Files.isDirectory(source)) {
            throw IOException("missing snapshot source: $prefix")
        }
        // Running byte count for progress; it starts at zero on every call, so each prefix reports
        // its own total.
        var bytes = 0L
        // Maps "device:inode" of multiply linked files to the first member name written for that
        // inode.
        val links = HashMap<String, String>()
        Files.walkFileTree(
            source,
            object : SimpleFileVisitor<java.nio.file.Path>() {
                override fun preVisitDirectory(
                    directory: java.nio.file.Path,
                    attributes: BasicFileAttributes,
                ): FileVisitResult {
                    val relative = source.relativize(directory).toString()
                    // The relative path of the root is empty, so the root is never skipped.
                    // Everything under "shared" and under any directory whose name begins with
                    // ".reinstall" is excluded, but only when packing the instance.
                    if (instance && (relative == "shared" || relative.startsWith(".reinstall"))) {
                        return FileVisitResult.SKIP_SUBTREE
                    }
                    add(directory, attributes)
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(
                    path: java.nio.file.Path,
                    attributes: BasicFileAttributes,
                ): FileVisitResult {
                    add(path, attributes)
                    return FileVisitResult.CONTINUE
                }

                private fun add(path: java.nio.file.Path, attributes: BasicFileAttributes) {
                    fun name(): String {
                        val relative = source.relativize(path).toString()
                            .replace(File.separatorChar, '/')
                        return if (relative.isEmpty()) prefix else "$prefix/$relative"
                    }
                    // Volatile members and sockets, FIFOs and device nodes are dropped without an
                    // entry.
                    if (volatileMember(name()) ||
                        !attributes.isDirectory &&
                        !attributes.isRegularFile &&
                        !attributes.isSymbolicLink
                    ) {
                        return
                    }
                    // The symlink test comes first because attributes describe the link itself,
                    // not its target.
                    val fileType =
                        when {
                            attributes.isSymbolicLink -> TarConstants.LF_SYMLINK
                            attributes.isDirectory -> TarConstants.LF_DIR
                            else -> TarConstants.LF_NORMAL
                        }
                    val memberName = name() + if (attributes.isDirectory) "/" else ""
                    var entry = TarArchiveEntry(memberName, fileType).apply {
                        if (attributes.isSymbolicLink) {
                            linkName = Files.readSymbolicLink(path).toString()
                        }
                        if (attributes.isRegularFile) size = attributes.size()
                    }
                    // lstat supplies the permission bits, link count and inode identity, which
                    // BasicFileAttributes does not expose; its errno is rethrown as an IOException
                    // so the walk stops.
                    val stat = try {
                        Os.lstat(path.toString())
                    } catch (error: ErrnoException) {
                        throw IOException(error)
                    }
                    val mode = stat.st_mode
                    // Only regular files with more than one link are tracked. The first path seen
                    // keeps its data, and each later path for the same inode becomes an LF_LINK
                    // entry whose linkName is that first member name.
                    if (attributes.isRegularFile && stat.st_nlink > 1) {
                        val identity = "${stat.st_dev}:${stat.st_ino}"
                        val first = links.putIfAbsent(identity, name())
                        if (first != null) {
                            // Later occurrences of the same inode are stored as hard links without data.
                            entry = TarArchiveEntry(name(), TarConstants.LF_LINK).apply {
                                linkName = first
                            }
                        }
                    }
                    // 0xfff keeps the permission, setuid, setgid and sticky bits and drops the
                    // file-type bits of st_mode.
                    entry.mode = mode and 0xfff
                    entry.setModTime(attributes.lastModifiedTime().toMillis())
                    tar.putArchiveEntry(entry)
                    // Hard-link entries carry no data, so content is copied only for regular files
                    // that were not turned into links.
                    if (attributes.isRegularFile && !entry.isLink) {
                        Files.newInputStream(path).use { input ->
                            bytes += input.copyTo(tar, 1024 * 1024)
                        }
                        // Reports whole MiB packed so far for this prefix; for example, after
                        // 5,500,000 bytes the message is "instance: 5".
                        progress.update("$prefix: ${bytes / 1048576}")
                    }
                    tar.closeArchiveEntry()
                }
            },
        )
    }

    /**
     * Checks only the first four bytes against a fixed signature. A file shorter than four bytes
     * gets -1 from read and is reported as not a snapshot.
     */
    @JvmStatic
    fun isSnapshot(file: File): Boolean {
        file.inputStream().use { input ->
            return input.read() == 0x28 &&
                input.read() == 0xb5 &&
                input.read() == 0x2f &&
                input.read() == 0xfd
        }
    }

    /**
     * Wraps the file in a 1 MiB buffer and delegates to the stream overload, closing the file when
     * done.
     */
    @JvmStatic
    fun importFrom(context: Context, archive: File, progress: Progress): String =
        archive.inputStream().buffered(1024 * 1024).use { input ->
            importFrom(context, input, progress)
        }

    /**
     * Unpacks into a new directory under filesDir and returns the resulting instance ID. The
     * staging directory is removed whether the import succeeds or fails; on success its useful
     * contents have already been moved out.
     */
    @JvmStatic
    fun importFrom(context: Context, source: InputStream, progress: Progress): String {
        val root = context.filesDir
        // createDirectory fails if the path exists, so each import starts with an empty staging
        // directory of its own.
        val stage = Files.createDirectory(
            File(root, "instance-import-${UUID.randomUUID()}").toPath(),
        )
        // Throwable is caught so that even errors raised by the native zstd stream remove the
        // staging directory before they propagate.
        val id = try {
            NativeZstdInputStream(source).use { zstd ->
                TarArchiveInputStream(zstd, "UTF-8").use { tar ->
                    importSnapshot(context, zstd, tar, root, stage, progress)
                }
            }
        } catch (error: Throwable) {
            DistributionInstances.deleteTree(stage.toFile())
            throw error
        }
        DistributionInstances.deleteTree(stage.toFile())
        return id
    }

    /**
     * Runs the whole import in one ordered pass. The manifest is validated and replacement pairs
     * are built before any member is written. Regular files and directories are written as they
     * arrive, while links are collected. Links are created only after all members have been read;
     * directory modes are set after that, then the result is verified and moved into place.
     */
    private fun importSnapshot(
        context: Context,
        zstd: NativeZstdInputStream,
        tar: TarArchiveInputStream,
        root: File,
        stage: java.nio.file.Path,
        progress: Progress,
    ): String {
        // The manifest must be the very first member, a regular file, and at most 64 KiB; anything
        // else ends the import before staging holds any data.
        val manifestEntry = tar.nextTarEntry
        if (manifestEntry == null ||
            manifestEntry.name != MANIFEST ||
            !manifestEntry.isFile ||
            manifestEntry.size > 64 * 1024
        ) {
            throw IOException("invalid instance manifest")
        }
        val manifest = JSONObject(readEntry(tar, 64 * 1024).toString(Charsets.UTF_8))
        if (manifest.getString("format") != "arlinux-instance" ||
            manifest.getInt("version") != 1
        ) {
            throw IOException("unsupported instance snapshot")
        }
        val sourceId = manifest.getString("instanceId")
        if (!sourceId.matches(Regex(""))) {
            throw IOException("invalid instance ID")
        }
        // An existing instance with the same ID is never overwritten; for example, if
        // instances/alpha exists, the import becomes something like "imported-3f2a9c1b".
        val id =
            if (File(root, "instances/$sourceId").exists()) {
                "imported-${UUID.randomUUID().toString().take(8)}"
            } else {
                sourceId
            }
        val sourceFiles = manifest.getString("filesPath")
        // Accepts only the two usual app files layouts, such as "/data/data/pkg/files" or
        // "/data/user/0/pkg/files".
        if (!sourceFiles.matches(Regex("/data/(user/[0-9]+|data)/[a-zA-Z0-9_.]+/files"))) {
            throw IOException("invalid source files path")
        }
        val stagedInstance = File(root, "instances/$id").absolutePath
        val shared = File(root, "arlinux-shared").absolutePath
        // Order matters: the most specific source prefixes come first. For example, with source
        // files "/data/user/0/p/files" and ID "alpha", the text
        // "/data/user/0/p/files/instances/alpha/shared/x" matches the first key and becomes this
        // device's arlinux-shared path plus "/x" before the shorter keys are tried.
        val replacements = linkedMapOf(
            "$sourceFiles/instances/$sourceId/shared" to shared,
            "$sourceFiles/instances/$sourceId" to stagedInstance,
            "$sourceFiles/shared" to shared,
            "$sourceFiles/arlinux-shared" to shared,
            sourceFiles to root.absolutePath,
        )
        val nativePath = manifest.getString("nativePath")
        if (!nativePath.startsWith("/data/app/")) {
            throw IOException("invalid source native path")
        }
        // Added after the path pairs, so the native library directory and then the user string are
        // substituted last.
        replacements[nativePath] = context.applicationInfo.nativeLibraryDir
        val sourceUser = manifest.getString("user")
        val targetUser = user()
        if (!sourceUser.matches(Regex(""))) {
            throw IOException("invalid source user")
        }
        // The user string is also applied to member names below, through plain replace calls, so
        // every occurrence in a name changes, not only whole path components.
        replacements[sourceUser] = targetUser
        val seen = hashSetOf<String>()
        val links = mutableListOf<TarArchiveEntry>()
        val directories = mutableListOf<TarArchiveEntry>()
        var imported = 0L
        // Reads members until the tar stream reports no further entry.
        while (true) {
            val entry = tar.nextTarEntry ?: break
            val name = entry.name
            checkName(name)
            if (volatileMember(name)) continue
            // The user-string replacement happens before the duplicate check and the staging
            // check, so both apply to the final destination path.
            val destinationName = name.replace(sourceUser, targetUser)
            // Trailing slashes are removed first, so "instance/a" and "instance/a/" count as the
            // same path and the second one fails.
            if (!seen.add(destinationName.removeSuffix("/"))) {
                throw IOException("duplicate archive path")
            }
            val destination = stage.resolve(destinationName).normalize()
            // After normalization, any name that would land outside stage is rejected, even though
            // checkName already refuses "." and "..".
            if (!destination.startsWith(stage)) throw IOException("unsafe archive path")
            when {
                // Symbolic and hard links are only remembered here; creating them now could
                // redirect later writes through a link taken from the archive.
                entry.isSymbolicLink || entry.isLink -> links += entry
                entry.isDirectory -> {
                    Files.createDirectories(destination)
                    directories += entry
                }
                entry.isFile -> {
                    Files.createDirectories(destination.parent)
                    // CREATE_NEW refuses to overwrite anything already in staging; copyTo returns
                    // the number of bytes copied, which is compared with the header size next.
                    val written = Files.newOutputStream(
                        destination,
                        StandardOpenOption.CREATE_NEW,
                    ).use { output ->
                        tar.copyTo(output, 1024 * 1024)
                    }
                    if (written != entry.size) throw IOException("snapshot checksum mismatch")
                    // Bundle and Guest Tools files are never rewritten, because the bundle is
                    // later checked against its SHA-256 list. Files over 16 MiB are left as
                    // written.
                    if (!name.startsWith("bundle/") &&
                        !name.startsWith("guest-tools/") &&
                        written <= 16 * 1024 * 1024
                    ) {
                        relocateText(destination, replacements)
                    }
                    try {
                        // Keeps the rwx bits for owner, group and others (octal 777). A stored
                        // mode of zero falls back to owner read and write (octal 600).
                        Os.chmod(
                            destination.toString(),
                            (entry.mode and 0x1ff).takeIf { it != 0 } ?: 0x180,
                        )
                    } catch (error: ErrnoException) {
                        throw IOException(error)
                    }
                    Files.setLastModifiedTime(
                        destination,
                        FileTime.fromMillis(entry.modTime.time),
                    )
                    imported += written
                    progress.update("Import: ${imported / 1048576}")
                }
                else -> throw IOException("unsupported archive file type")
            }
        }
        // Runs after every regular file and directory exists, so hard-link targets can be checked
        // and linked.
        for (entry in links) {
            val destination = stage.resolve(
                entry.name.replace(sourceUser, targetUser),
            ).normalize()
            // Refuses to create a link beneath a directory that is itself a symbolic link inside
            // stage.
            checkAncestors(destination, stage, "symlink archive ancestor")
            Files.createDirectories(destination.parent)
            val link = entry.linkName
            // Link targets longer than 16 KiB are refused before any name check or replacement.
            if (link.length > 16 * 1024) throw IOException("oversized link")
            if (entry.isLink) {
                checkName(link)
                val target = stage.resolve(link.replace(sourceUser, targetUser)).normalize()
                checkAncestors(target, stage, "symlink hard link ancestor")
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw IOException("invalid hard link target")
                }
                // Where the filesystem cannot create a hard link, the target is copied with its
                // attributes instead, so the file exists either way.
                try {
                    Files.createLink(destination, target)
                } catch (_: IOException) {
                    Files.copy(target, destination, StandardCopyOption.COPY_ATTRIBUTES)
                }
            } else {
                // Symbolic link targets go through the same path and user replacements as text
                // files, but are otherwise not checked and may point anywhere.
                val relocated = link.replace(replacements)
                Files.createSymbolicLink(
                    destination,
                    java.nio.file.Paths.get(relocated),
                )
            }
        }
        // Drain the rest of the compressed stream.
        while (zstd.read() != -1) {
        }
        // Directories were recorded parent first, so the reversed list handles children before
        // their parents. Owner rwx (octal 700) is always added so that the later moves and the
        // staging cleanup can still enter and delete them.
        for (entry in directories.asReversed()) {
            val directory = stage.resolve(entry.name.replace(sourceUser, targetUser))
            Os.chmod(
                directory.toString(),
                (entry.mode and 0x1ff) or 0x1c0,
            )
            Files.setLastModifiedTime(
                directory,
                FileTime.fromMillis(entry.modTime.time),
            )
        }
        // A snapshot without instance/instance.json as a regular file is rejected before anything
        // leaves staging.
        val instance = stage.resolve("instance")
        if (!Files.isRegularFile(
                instance.resolve("instance.json"),
                LinkOption.NOFOLLOW_LINKS,
            )
        ) {
            throw IOException("invalid instance metadata")
        }
        val profile = JSONObject(readUtf8(instance.resolve("instance.json")))
        val guestToolsPath = profile.optString("guestTools")
        // The Guest Tools archive must exist as a regular, non-linked file whenever the profile
        // names a Guest Tools path.
        if (guestToolsPath.isNotEmpty()) {
            val archive = stage.resolve("guest-tools/original.zip")
            checkAncestors(archive, stage, "symlink Guest Tools archive ancestor")
            if (!Files.isRegularFile(archive, LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("missing Guest Tools archive")
            }
            GuestTools.importArchive(
                context,
                archive.toFile(),
                guestToolsPath,
            )
        }
        val bundle = profile.getString("bundle")
        if (!bundle.matches(Regex("")) ||
            bundle != manifest.getString("bundle")
        ) {
            throw IOException("invalid bundle identity")
        }
        // Verifies the staged bundle even when a bundle with this name already exists on the
        // device and the staged copy will be discarded.
        verifyBundle(stage.resolve("bundle"))
        // rootfs and home may be absent from the snapshot and are then created empty; if present,
        // each must be a real directory.
        for (name in listOf("rootfs", "home")) {
            val directory = instance.resolve(name)
            if (Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
                if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                    throw IOException("invalid instance directory")
                }
            } else {
                Files.createDirectories(directory)
            }
        }
        if (!Files.isDirectory(
                stage.resolve("shared"),
                LinkOption.NOFOLLOW_LINKS,
            )
        ) {
            throw IOException("incomplete instance snapshot")
        }
        // The archive's top-level "shared" directory becomes the instance's own "shared"
        // directory, which export had skipped.
        Files.move(stage.resolve("shared"), instance.resolve("shared"))
        val targetBundle = File(root, "bundles/$bundle").toPath()
        Files.createDirectories(targetBundle.parent)
        // An existing bundle of the same name is kept; the staged copy stays in stage and is
        // deleted with it.
        if (!Files.exists(targetBundle)) {
            Files.move(stage.resolve("bundle"), targetBundle)
        }
        Files.createDirectories(File(root, "instances").toPath())
        // The instance directory is moved into place last, after all checks have passed.
        Files.move(instance, File(root, "instances/$id").toPath())
        SteamEntry.setEnabled(context, id, manifest.optBoolean("steamEntry"))
        return id
    }

    /**
     * Walks from destination's parent up to and including stage and fails with message if any
     * directory along the way is a symbolic link.
     */
    private fun checkAncestors(
        destination: java.nio.file.Path,
        stage: java.nio.file.Path,
        message: String,
    ) {
        var parent = destination.parent
        while (parent != null && parent.startsWith(stage)) {
            if (Files.isSymbolicLink(parent)) throw IOException(message)
            parent = parent.parent
        }
    }

    /**
     * Reads input to its end into memory. Reaching exactly limit bytes is allowed, but one more
     * byte throws. For example, with a limit of 65536, a 65537-byte entry fails on the read that
     * crosses the limit.
     */
    private fun readEntry(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) return output.toByteArray()
            if (output.size() + read > limit) throw IOException("entry exceeds limit")
            output.write(buffer, 0, read)
        }
    }

    /**
     * Accepts only relative names under the four snapshot top-level names and throws otherwise.
     * The first test rejects absolute names, backslashes, NUL characters and empty components
     * written as "//".
     */
    private fun checkName(name: String) {
        if (name.startsWith("/") ||
            name.contains('\\') ||
            name.contains('\u0000') ||
            name.contains("//")
        ) {
            throw IOException("unsafe archive name")
        }
        // The first part must be one of the four top-level names. A single-part name is allowed
        // only when it ends with "/", as "shared/" does.
        val parts = name.trimEnd(*charArrayOf()).split(*charArrayOf())
        if (parts.size < 2 && !name.endsWith("/") ||
            parts[0] !in setOf("instance", "bundle", "shared", "guest-tools")
        ) {
            throw IOException("unexpected snapshot member")
        }
        if (parts.any { it == ".." || it == "." }) {
            throw IOException("unsafe archive component")
        }
    }

    /**
     * Members that export leaves out and import skips; they are matched by member name only.
     */
    private fun volatileMember(name: String): Boolean =
        name.startsWith("instance/rootfs/.tawcroot-") ||
            name == "instance/tawcroot" ||
            name.startsWith("instance/tawcroot/")

    // Substitutes through numbered placeholders so replaced values are not rewritten again. Each is
    // wrapped in NUL characters, which no relocated text (relocateText skips files holding one) or
    // link target holds, so no digit of the text is taken for a placeholder.
    private fun String.replace(replacements: Map<String, String>): String {
        // Works in two passes. First every old value becomes its numbered placeholder, in map
        // order, and pairs whose old and new values are equal are skipped. Then each placeholder
        // becomes its new value. Because new values are inserted only in the second pass, a later
        // key can never match text that an earlier pair produced.
        val placeholders = linkedMapOf<String, String>()
        var index = 0
        var result = this
        for ((old, new) in replacements) {
            if (old == new) continue
            val placeholder = "\u0000$index\u0000"
            result = result.replace(old, placeholder)
            placeholders[placeholder] = new
            index++
        }
        placeholders.forEach { (placeholder, new) ->
            result = result.replace(placeholder, new)
        }
        return result
    }

    /**
     * Rewrites a staged file in place only when it contains no NUL byte, decodes as valid UTF-8
     * and changes after substitution. Binary and undecodable files are left untouched.
     */
    private fun relocateText(path: java.nio.file.Path, replacements: Map<String, String>) {
        val original = Files.readAllBytes(path)
        if (original.any { it.toInt() == 0 }) return
        val text = try {
            Charsets.UTF_8
                .newDecoder()
                .decode(ByteBuffer.wrap(original))
                .toString()
        } catch (_: CharacterCodingException) {
            return
        }
        // A second set of pairs with every "/" turned into two backslash characters, so paths
        // stored in that escaped form are relocated too; for example, "/data/x" becomes a key
        // whose slashes are each replaced by two backslashes.
        val escaped = replacements.mapKeys { (old, _) ->
            old.replace("/", "\\\\")
        }.mapValues { (_, new) ->
            new.replace("/", "\\\\")
        }
        // The plain replacements run first, then the escaped ones on their result.
        val relocated = text.replace(replacements).replace(escaped)
        if (text != relocated) Files.write(path, relocated.toByteArray(Charsets.UTF_8))
    }

    /**
     * Requires manifest.json with protocol 4 and checks only the files it lists. Each listed path
     * must pass the snapshot name check, exist as a regular file, and have a SHA-256 that matches
     * the listed hex value. Files present but not listed are not checked.
     */
    private fun verifyBundle(root: java.nio.file.Path) {
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) ||
            !Files.isRegularFile(root.resolve("manifest.json"), LinkOption.NOFOLLOW_LINKS)
        ) {
            throw IOException("invalid bundle metadata")
        }
        val manifest = JSONObject(readUtf8(root.resolve("manifest.json")))
        if (manifest.getInt("protocol") != 4) {
            throw IOException("unsupported bundle protocol")
        }
        val files = manifest.getJSONObject("files")
        for (relative in files.keys()) {
            checkName("bundle/$relative")
            val file = root.resolve(relative)
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("missing bundle file")
            }
            // Each file is hashed in 1 MiB chunks, so large bundle files are never held in memory
            // whole.
            val digest = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(file).use { input ->
                val buffer = ByteArray(1024 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each digest byte is masked to 0..255, formatted and joined into one string, which is
            // compared with the manifest value as is.
            val actual = digest.digest().joinToString("") {
                "".format(Locale.ROOT, it.toInt() and 0xff)
            }
            if (actual != files.getString(relative)) {
                throw IOException("bundle checksum mismatch")
            }
        }
    }

    /**
     * Decodes at most 1 MiB; a larger file makes readEntry throw.
     */
    private fun readUtf8(path: java.nio.file.Path): String =
        Files.newInputStream(path).use { String(readEntry(it, 1024 * 1024), Charsets.UTF_8) }

    /**
     * Concatenates two numbers derived from the calling UID, with no separator. For example, UID
     * 1010123 gives "1" and "123", so the result is "1123".
     */
    private fun user(): String {
        val uid = android.os.Process.myUid()
        return "${uid / 100000}${uid % 100000 - 10000}"
    }
}
