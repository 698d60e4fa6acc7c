/*
 * Manages Linux distribution instances under the app's files directory. Each instance is a
 * directory instances/<id> with instance.json metadata and rootfs, home and profiles, and points
 * at a bundle directory bundles/<sha256 of the imported archive>. Importing spools the stream to a
 * file and checks each ZIP member against the manifest's SHA-256 in a staging directory. It then
 * publishes the bundle and writes a new instance that refers to it. Activation relinks rootfs,
 * home and profiles in the files directory and records the ID in active-instance; delete reverses
 * this and drops a bundle no listed instance still uses. Reinstall stages payloads in .reinstall
 * with ready and committed markers, and recoverReinstall finishes or rolls these back;
 * reinstallBuiltin and activate both call it first.
 */
package io.nortevo.arlinux

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.HashSet
import java.util.Locale
import java.util.zip.ZipFile
import org.json.JSONObject

object DistributionInstances {
    /**
     * Set only by activate and held in memory, so until activate runs in this process it reads
     * "anlabwc".
     */
    private var compositor = "anlabwc"

    @JvmStatic
    fun activeCompositor(): String = compositor

    @JvmStatic
    fun activeId(context: Context): String? {
        // Holds the ID that activate writes; the trimmed text is returned without validId, unlike
        // rootfsTarget.
        val active = File(context.filesDir, "active-instance")
        return try {
            if (active.isFile) readText(active).trim() else null
        } catch (_: java.io.IOException) {
            // An unreadable file is treated the same as having no active instance.
            null
        }
    }

    @JvmStatic
    fun list(context: Context): List<String> =
        File(context.filesDir, "instances").listFiles()
            ?.filter {
                // Only real directories with a valid ID and a regular, non-symlink instance.json
                // count, so an instance whose metadata is missing is not listed; delete's
                // shared-bundle check sees only these.
                it.isDirectory && !Files.isSymbolicLink(it.toPath()) && validId(it.name) &&
                    Files.isRegularFile(File(it, "instance.json").toPath(), LinkOption.NOFOLLOW_LINKS)
            }?.map { it.name }?.sorted()
            ?: emptyList()

    /** The user-editable name; the instance ID identifies state on disk. */
    @JvmStatic
    fun displayName(context: Context, id: String): String = try {
        // Any failure (missing file, bad JSON) reaches the catch and yields the raw ID.
        val metadata = metadata(File(context.filesDir, "instances/$id"))
        // A non-blank displayName from rename wins; otherwise name minus a leading "Arlinux " is
        // used, or the ID if name is absent. For example "Arlinux Omarchy" with distributionId
        // "omarchy" becomes "Omarchy", which matches case-insensitively and is replaced by the
        // localized string.
        metadata.optString("displayName").ifBlank {
            val name = metadata.optString("name", id).removePrefix("Arlinux ")
            if (metadata.optString("distributionId") == "omarchy" && name.equals("omarchy", true))
                context.getString(R.string.omarchy_environment_name) else name
        }
    } catch (_: Exception) { id }

    @JvmStatic
    fun rename(context: Context, id: String, name: String) {
        // Validation runs on the trimmed text, so "  Work  " is stored as "Work"; an empty result,
        // more than 80 characters or any control character throws IllegalArgumentException.
        val trimmed = name.trim()
        require(
            trimmed.isNotEmpty() && trimmed.length <= 80 &&
                trimmed.none(Char::isISOControl)
        ) { "invalid instance name" }
        val instance = checkedInstance(context, id)
        val metadata = metadata(instance).put("displayName", trimmed)
        // The full metadata goes to a sibling temp file that then atomically replaces
        // instance.json, so readers see the old or new JSON and never a partial write.
        val next = File(instance, ".instance-name.tmp")
        try {
            writeText(next, metadata.toString())
            Files.move(
                next.toPath(), File(instance, "instance.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move this is a no-op; after a failure it removes the leftover
            // temp file.
            Files.deleteIfExists(next.toPath())
        }
    }
    @JvmStatic
    fun canReinstall(context: Context, id: String): Boolean = try {
        // True only when the recorded distributionId maps to a DesktopStyle; any failure reading
        // metadata gives false instead of throwing.
        DesktopStyle.fromId(metadata(checkedInstance(context, id))
            .optString("distributionId")) != null
    } catch (_: Exception) { false }

    /** Resolve the style from the selection first, then from the instance. */
    fun styleForSelection(context: Context, selection: String): DesktopStyle? =
        DesktopStyle.fromSelection(selection)
            ?: run {
                // Reached only when the selection is not a style; then it must name an existing
                // instance or checkedInstance throws IOException.
                val instance = checkedInstance(context, selection)
                DesktopStyle.fromId(metadata(instance).optString("distributionId"))
            }

    @JvmStatic
    fun checkedInstance(context: Context, id: String?): File {
        // The ID is checked before any path is built, so values such as "../x" or "Abc" never
        // reach File.
        if (id == null || !validId(id)) throw java.io.IOException("invalid instance ID")
        val instance = File(context.filesDir, "instances/$id")
        // A symlinked instance directory is reported as not found, the same as a missing one.
        if (!instance.isDirectory || Files.isSymbolicLink(instance.toPath())) {
            throw java.io.IOException("instance not found")
        }
        return instance
    }

    @JvmStatic
    fun reinstallBuiltin(context: Context, id: String) {
        val instance = checkedInstance(context, id)
        // Settles any earlier interrupted reinstall first; otherwise a leftover .reinstall would
        // make the mkdir below fail.
        recoverReinstall(context, instance)
        val style = DesktopStyle.fromId(metadata(instance).optString("distributionId"))
        if (!canReinstall(context, id)) throw java.io.IOException(
            "Only built-in desktop instances can use the shared image")
        // A fresh import of the built-in default serves as a source of rootfs and profile only;
        // the finally block deletes it whatever happens.
        val temporaryId = createDefault(context)
        val temporary = checkedInstance(context, temporaryId)
        val transaction = File(instance, ".reinstall")
        try {
            val replacement = metadata(temporary)
            // The replacement must be the shared "yibu" base; the old style is applied to this
            // metadata copy and a custom display name is carried over.
            if (replacement.getString("distributionId") != "yibu")
                throw java.io.IOException("Built-in bundle does not match the shared Linux base")
            style?.configure(replacement)
            metadata(instance).optString("displayName").takeIf(String::isNotBlank)
                ?.let { replacement.put("displayName", it) }
            val bundle = File(context.filesDir, "bundles/${replacement.getString("bundle")}")
            // Extraction targets the temporary instance, so a failed extraction leaves the
            // reinstalled instance untouched.
            RootfsSetup.extractReplacement(bundle, File(temporary, "rootfs"))
            val profiles = File(temporary, "profiles")
            if (!profiles.mkdir()) throw java.io.IOException("cannot prepare replacement profile")
            bundle.resolve("profile.json").inputStream().use {
                val profile = StreamText.read(it)
                // The bundle's profile.json, passed through the style when there is one, becomes
                // profiles/active.json.
                writeText(File(profiles, "active.json"), style?.profile(profile) ?: profile)
            }
            // A backup of instance.json and both new payloads are placed in .reinstall before the
            // ready marker, so recovery only rolls back once everything it needs is present.
            if (!transaction.mkdir()) throw java.io.IOException("cannot stage reinstallation")
            Files.copy(File(instance, "instance.json").toPath(),
                File(transaction, "instance.json").toPath())
            Files.move(File(temporary, "rootfs").toPath(),
                File(transaction, "new-rootfs").toPath())
            Files.move(profiles.toPath(), File(transaction, "new-profiles").toPath())
            writeText(File(transaction, "ready"), "1\n")

            // For each payload the current directory, if any, becomes old-<payload> and
            // new-<payload> takes its place; recoverReinstall handles a stop between these moves.
            listOf("rootfs", "profiles").forEach { payload ->
                val current = File(instance, payload)
                if (Files.exists(current.toPath(), LinkOption.NOFOLLOW_LINKS))
                    Files.move(current.toPath(),
                        File(transaction, "old-$payload").toPath())
                Files.move(File(transaction, "new-$payload").toPath(), current.toPath())
            }
            // The new metadata atomically replaces instance.json before committed is written; once
            // committed exists, recovery only discards the transaction, old payloads included.
            val newMetadata = File(transaction, "next-instance.json")
            writeText(newMetadata, replacement.toString())
            Files.move(
                newMetadata.toPath(), File(instance, "instance.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            writeText(File(transaction, "committed"), "1\n")
        } finally {
            // Runs on success too: with committed present it just deletes .reinstall; after ready
            // without committed it restores old payloads and the backed-up instance.json; before
            // ready it removes the partial staging.
            try {
                recoverReinstall(context, instance)
            } finally {
                delete(context, temporaryId)
            }
        }
    }

    /**
     * With ready but no committed, each old-<payload> is moved back, and whatever sat in its place
     * is moved aside to new-<payload> or deleted if a new copy already exists. With no old copy, a
     * present payload can only be the new one, so it is moved aside. The backed-up instance.json
     * is then restored.
     */
    private fun recoverReinstall(context: Context, instance: File) {
        // A cleanup directory left by an interrupted earlier recovery is removed first, since the
        // move below does not replace an existing target.
        deleteTree(File(instance, ".reinstall-cleanup"))
        val transaction = File(instance, ".reinstall")
        if (!transaction.isDirectory) return
        if (File(transaction, "ready").isFile && !File(transaction, "committed").isFile) {
            listOf("rootfs", "profiles").forEach { payload ->
                val old = File(transaction, "old-$payload")
                val current = File(instance, payload)
                val replacement = File(transaction, "new-$payload")
                if (Files.exists(old.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    if (Files.exists(current.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        if (replacement.exists()) deleteTree(current)
                        else Files.move(current.toPath(), replacement.toPath())
                    }
                    Files.move(old.toPath(), current.toPath())
                } else if (!replacement.exists() &&
                    Files.exists(current.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(current.toPath(), replacement.toPath())
                }
            }
            Files.copy(File(transaction, "instance.json").toPath(),
                File(instance, "instance.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING)
        }
        // Renaming before deleting makes .reinstall vanish in one step, so a stop during the
        // recursive delete cannot leave a partial directory that looks like a ready transaction.
        val cleanup = File(instance, ".reinstall-cleanup")
        Files.move(transaction.toPath(), cleanup.toPath())
        deleteTree(cleanup)
    }

    @JvmStatic
    @Synchronized
    fun delete(context: Context, id: String?) {
        if (id == null || !validId(id)) throw java.io.IOException("invalid instance ID")
        val root = context.filesDir
        val instance = File(root, "instances/$id")
        if (!instance.isDirectory || Files.isSymbolicLink(instance.toPath())) {
            throw java.io.IOException("instance not found")
        }
        // The bundle hash is read before anything is removed and must be 64 lowercase hex digits
        // before it goes into a path; an instance without instance.json is deleted without
        // touching bundles.
        val bundle = if (File(instance, "instance.json").isFile)
            metadata(instance).getString("bundle") else null
        if (bundle != null && !validHash(bundle)) {
            throw java.io.IOException("invalid instance bundle")
        }
        ArlinuxShared.prepare(root, instance)
        val active = id == activeId(context)
        // All three links are checked before any is removed: each must be absent or a symlink to
        // this instance's own subdirectory, else the delete aborts with nothing changed.
        if (active) {
            listOf("rootfs", "home", "profiles").forEach { name ->
                val path = File(root, name).toPath()
                if (Files.isSymbolicLink(path)) {
                    if (Files.readSymbolicLink(path) != File(instance, name).toPath()) {
                        throw java.io.IOException("active $name points to another instance")
                    }
                } else if (Files.exists(path)) {
                    throw java.io.IOException("active $name is not an instance link")
                }
            }
            listOf("rootfs", "home", "profiles").forEach { name ->
                val path = File(root, name).toPath()
                if (Files.isSymbolicLink(path)) Files.delete(path)
            }
            Files.delete(File(root, "active-instance").toPath())
        }
        (instance.listFiles() ?: throw java.io.IOException("cannot list instance files"))
            .forEach { if (it.name != "instance.json") deleteTree(it) }
        deleteTree(instance)
        if (bundle == null) return
        // Bundles are shared by digest, so the directory is removed only when no remaining listed
        // instance records the same bundle.
        val shared = list(context).any { candidate ->
            val candidateInstance = File(root, "instances/$candidate")
            !File(candidateInstance, "instance.json").isFile ||
                bundle == metadata(candidateInstance).optString("bundle")
        }
        if (!shared) deleteTree(File(root, "bundles/$bundle"))
    }

    /** Import a zstd-compressed instance snapshot, or otherwise a distribution bundle. */
    @JvmStatic
    fun importBundle(context: Context, uri: Uri): String =
        importBundle(context, uri) {}

    @JvmStatic
    fun importBundle(
        context: Context, uri: Uri, progress: InstanceTransfer.Progress
    ): String {
        // A null stream from the resolver becomes an IOException.
        val raw = context.contentResolver.openInputStream(uri)
            ?: throw java.io.IOException("cannot open selected bundle")
        // mark and reset below need a buffered stream; a 1 MiB buffer is added only when the
        // caller's stream is not already buffered.
        val input = if (raw is BufferedInputStream) raw
            else BufferedInputStream(raw, 1 shl 20)

        return input.use {
            // The first four bytes are compared with the zstd frame magic number and the stream is
            // rewound, so either importer reads from the start; only the snapshot path gets the
            // progress callback.
            input.mark(4)
            val zstd = input.read() == 0x28 && input.read() == 0xb5 &&
                input.read() == 0x2f && input.read() == 0xfd
            input.reset()
            if (zstd) {
                InstanceTransfer.importFrom(context, input, progress)
            } else {
                importBundle(context, input)
            }
        }
    }

    /**
     * Each call imports the packaged default.zip as a new instance; the bundle digest is the same
     * every time, so repeated calls share one bundle directory but get distinct IDs.
     */
    @JvmStatic
    fun createDefault(context: Context): String =
        defaultSource(context).use { importBundle(context, it) }

    private fun defaultSource(context: Context): java.io.InputStream =
        context.assets.open("default.zip")

    /** Create another installed profile from the shared built-in Yibu image. */
    fun createBuiltin(context: Context, style: DesktopStyle): String =
        asStyle(context, createDefault(context), style)

    /**
     * Turns a freshly imported "yibu" instance into the given style in place: metadata is
     * rewritten and the directory renamed to <style id>-<8 UUID characters>, after which sourceId
     * no longer exists. YIBU returns the source unchanged.
     */
    internal fun asStyle(
        context: Context, sourceId: String, style: DesktopStyle
    ): String {
        val source = checkedInstance(context, sourceId)
        val metadata = metadata(source)
        if (metadata.getString("distributionId") != "yibu") {
            throw IllegalArgumentException("Desktop style requires the shared built-in bundle")
        }
        if (style == DesktopStyle.YIBU) return sourceId
        style.configure(metadata)
        val id = "${style.id}-${java.util.UUID.randomUUID().toString().take(8)}"
        writeText(File(source, "instance.json"), metadata.toString())
        Files.move(source.toPath(), File(context.filesDir, "instances/$id").toPath())
        return id
    }

    fun activeStyle(context: Context): DesktopStyle? =
        activeDistributionId(context)?.let { DesktopStyle.fromId(it) }

    /** The distribution identity recorded in the active instance. */
    fun activeDistributionId(context: Context): String? =
        activeId(context)?.let {
            // Unlike activeId, any failure to validate or read the active instance is rethrown as
            // IOException with its cause; no active instance yields null.
            try {
                metadata(checkedInstance(context, it)).optString("distributionId")
            } catch (error: Exception) {
                throw java.io.IOException("invalid active instance", error)
            }
        }

    private fun importBundle(
        context: Context,
        source: InputStream,
        allowApk: Boolean = true,
        toolsOverride: String? = null,
    ): String {
        val root = context.filesDir
        // ZipFile and isSnapshot need a file rather than a stream, so the input is spooled to a
        // uniquely named file that the finally block removes on success or failure.
        val spooled = File(root, "bundle-import-${java.util.UUID.randomUUID()}.zip")
        try {
            spooled.outputStream().use { source.copyTo(it, bufferSize = 1 shl 20) }
            return if (InstanceTransfer.isSnapshot(spooled)) {
                InstanceTransfer.importFrom(context, spooled) {}
            } else {
                importDistributionZip(context, spooled, allowApk, toolsOverride)
            }
        } finally {
            spooled.delete()
        }
    }

    /**
     * Verify a distribution ZIP (or, with [allowApk], the distribution inside
     * an APK) and create an instance from it.
     */
    internal fun importDistributionZip(
        context: Context, archive: File, allowApk: Boolean = false,
        toolsOverride: String? = null,
    ): String {
        val root = context.filesDir
        // The digest of the whole archive names the bundle, so importing identical bytes twice
        // targets the same bundles/<digest> directory.
        val digest = sha256(archive)
        val bundle = File(root, "bundles/$digest")
        val staging = File(root, "bundles/$digest.staging")
        // Clears staging left by an earlier failed import of the same archive.
        deleteTree(staging)
        if (!staging.mkdirs()) throw java.io.IOException("cannot stage bundle")
        try {
            val identity = ZipFile(archive).use { zip ->
                if (zip.getEntry("manifest.json") == null && allowApk &&
                    zip.getEntry("AndroidManifest.xml") != null) {
                    // APK case, chosen only without manifest.json: the inner default.zip is
                    // imported with allowApk false, so a nested APK is refused, and the tools
                    // identity from the outer APK overrides the default.
                    val inner = zip.getEntry("assets/default.zip")
                    if (inner == null || inner.isDirectory)
                        throw java.io.IOException("APK does not contain an LargeDroid distribution")
                    // The outer archive's staging is dropped because the inner archive is hashed
                    // and staged under its own digest.
                    deleteTree(staging)
                    val toolsIdentity = GuestTools.fromApk(context, zip)
                    return zip.getInputStream(inner).use {
                        importBundle(context, it, allowApk = false, toolsOverride = toolsIdentity)
                    }
                }
                val manifestEntry = zip.getEntry("manifest.json")
                    ?: throw java.io.IOException("manifest.json missing")
                val manifest = zip.getInputStream(manifestEntry).use {
                    JSONObject(StreamText.read(it))
                }
                // Only protocol 4 manifests without hostPackage are accepted.
                if (manifest.getInt("protocol") != 4 || manifest.has("hostPackage")) {
                    throw java.io.IOException("unsupported rootfs protocol")
                }
                // Guest tools are recorded only when the manifest declares guestToolsApi, which
                // must be 1; an identity from an enclosing APK is preferred over the default.
                val requestedTools = if (!manifest.has("guestToolsApi")) null else {
                    if (manifest.getInt("guestToolsApi") != 1)
                        throw IllegalArgumentException("Unsupported Guest Tools API")
                    toolsOverride ?: GuestTools.defaultIdentity(context)
                }
                val id = manifest.getString("distributionId")
                val name = manifest.getString("name")
                val compositor = manifest.getString("compositor")
                // The compositor set here matches the one activate enforces.
                if (!validId(id) || compositor !in setOf("anlabwc", "hyprland")) {
                    throw java.io.IOException("invalid distribution identity")
                }
                val members = manifest.getJSONObject("files")
                listOf(
                    "rootfs.tar.zst", "rootfs-seed-id", "gpu-qualcomm.tar.zst",
                    "gpu-qualcomm-id", "gpu-generic.tar.zst", "gpu-generic-id",
                    "profile.json", "guest.properties", "bionicx/sudo"
                )
                .forEach {
                    if (!members.has(it)) throw java.io.IOException("missing rootfs payload: $it")
                }
                // With the duplicate and membership checks below, this makes the archive hold
                // exactly the listed files plus manifest.json; a files map of 9 entries requires
                // 10 ZIP entries.
                if (zip.size() != members.length() + 1) {
                    throw java.io.IOException("unexpected bundle members")
                }
                val seen = HashSet<String>()
                zip.entries().asSequence().forEach { entry ->
                    if (!seen.add(entry.name)) {
                        throw java.io.IOException("duplicate bundle member: ${entry.name}")
                    }
                    if (entry.name == "manifest.json") return@forEach
                    // Rejects directories, absolute names, backslashes, empty segments, ".."
                    // segments and names not in the files map.
                    if (entry.isDirectory || entry.name.startsWith("/") ||
                        entry.name.contains('\\') || !members.has(entry.name) ||
                        entry.name.contains("//") || entry.name.split('/').contains("..")) {
                        throw java.io.IOException("unsafe bundle member: ${entry.name}")
                    }
                    val target = File(staging, entry.name)
                    // The resolved target must lie strictly below the staging directory, with the
                    // separator included so that a sibling such as "<digest>.staging2" does not
                    // match.
                    if (!target.canonicalPath.startsWith("${staging.canonicalPath}${File.separator}")) {
                        throw java.io.IOException("bundle path escapes staging")
                    }
                    target.parentFile.let { parent ->
                        if (!parent.isDirectory && !parent.mkdirs()) {
                            throw java.io.IOException("cannot create bundle directory")
                        }
                    }
                    // Each member is hashed while it is copied, so the bytes checked are the bytes
                    // written; a mismatch reaches the outer catch, which deletes staging.
                    val verifiedDigest = MessageDigest.getInstance("SHA-256")
                    zip.getInputStream(entry).use { input ->
                        target.outputStream().use { output ->
                            val buffer = ByteArray(1 shl 20)
                            while (true) {
                                val length = input.read(buffer)
                                if (length == -1) break
                                verifiedDigest.update(buffer, 0, length)
                                output.write(buffer, 0, length)
                            }
                        }
                    }
                    // Manifest values must be lowercase hex, as produced by hex().
                    if (verifiedDigest.digest().hex() != members.getString(entry.name)) {
                        throw java.io.IOException("bundle checksum mismatch: ${entry.name}")
                    }
                }
                // The manifest is stored as re-serialized parsed JSON rather than copied byte for
                // byte.
                writeText(File(staging, "manifest.json"), manifest.toString())
                // If the digest was imported before, the existing bundle is reused and this
                // staging discarded; otherwise a single rename publishes it.
                if (bundle.exists()) {
                    deleteTree(staging)
                } else if (!staging.renameTo(bundle)) {
                    deleteTree(staging)
                    throw java.io.IOException("cannot publish verified bundle")
                }
                // Index 3 is null when the manifest requests no guest tools.
                listOf(id, name, compositor, requestedTools)
            }
            // Instance IDs take the form <distributionId>-<8 UUID characters>, for example
            // "yibu-1a2b3c4d", so several instances can share one distribution.
            val id = "${identity[0]}-${java.util.UUID.randomUUID().toString().take(8)}"
            val instance = File(root, "instances/$id")
            // Only instance.json is written here; activate creates home and profiles, while rootfs
            // is left to other code.
            if (!instance.mkdirs()) throw java.io.IOException("cannot create instance")
            val metadata = JSONObject()
                .put("distributionId", identity[0])
                .put("name", identity[1])
                .put("compositor", identity[2])
                .put("bundle", digest)
            if (identity[3] != null) {
                metadata.put("guestTools", identity[3])
            }
            writeText(File(instance, "instance.json"), metadata.toString())
            return id
        } catch (error: Exception) {
            deleteTree(staging)
            throw error
        }
    }

    @JvmStatic
    @Synchronized
    fun activate(context: Context, id: String, compositorOverride: String?) {
        if (!validId(id)) throw java.io.IOException("invalid instance ID")
        val root = context.filesDir
        val instance = File(root, "instances/$id")
        // An interrupted reinstall is settled before the links point at this instance.
        recoverReinstall(context, instance)
        ArlinuxShared.prepare(root, instance)
        val metadata = metadata(instance)
        val bundle = File(root, "bundles/${metadata.getString("bundle")}")
        if (!bundle.isDirectory) throw java.io.IOException("instance bundle missing")
        // An override wins over the metadata's compositor; both must be in the same two-value set.
        val selected = compositorOverride ?: metadata.getString("compositor")
        if (selected !in setOf("anlabwc", "hyprland")) {
            throw java.io.IOException("invalid compositor")
        }
        // An existing symlink is replaced, but a real file or directory with that name stops
        // activation.
        listOf("rootfs", "home", "profiles").forEach { name ->
            val link = File(root, name).toPath()
            val target = File(instance, name).toPath()
            if (Files.isSymbolicLink(link)) Files.delete(link)
            else if (Files.exists(link)) {
                throw java.io.IOException("existing $name prevents instance activation")
            }
            // The rootfs link may point at a directory that does not exist yet.
            if (name != "rootfs") Files.createDirectories(target)
            Files.createSymbolicLink(link, target)
        }
        // The in-memory compositor and active-instance are updated only after all three links are
        // in place.
        compositor = selected
        writeText(File(root, "active-instance"), id)
    }

    /** The bundle directory of the active instance. */
    @JvmStatic
    fun activeBundle(context: Context): File {
        val root = context.filesDir
        val active = File(root, "active-instance")
        if (!active.isFile) {
            throw java.io.IOException("import and select a distribution first")
        }
        // Any failure to read the metadata or its bundle field becomes an IOException with the
        // cause attached.
        return try {
            val metadata = metadata(File(root, "instances/${readText(active).trim()}"))
            File(root, "bundles/${metadata.getString("bundle")}")
        } catch (error: Exception) {
            throw java.io.IOException("invalid active distribution", error)
        }
    }

    /**
     * Return the full rootfs path for the active instance by reading the
     * instance ID from the active-instance file.
     */
    @JvmStatic
    fun rootfsTarget(files: File): File {
        // Takes the files directory rather than a Context; the ID is validated but the rootfs
        // directory is not checked for existence.
        val active = File(files, "active-instance")
        if (!active.isFile) throw java.io.IOException("no active instance")
        val id = readText(active).trim()
        if (!validId(id)) {
            throw java.io.IOException("invalid instance ID")
        }
        return File(files, "instances/$id/rootfs")
    }

    @JvmStatic
    fun deleteTree(file: File) {
        // A missing path is a no-op; a symlink is deleted as an entry because the walk does not
        // follow links.
        val path = file.toPath()
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(directory: Path, attributes: BasicFileAttributes)
                : FileVisitResult {
                // Owner read, write and execute are added before entering each directory so its
                // entries can be listed and removed.
                Files.getPosixFilePermissions(directory).apply {
                    add(PosixFilePermission.OWNER_READ)
                    add(PosixFilePermission.OWNER_WRITE)
                    add(PosixFilePermission.OWNER_EXECUTE)
                }.let { Files.setPosixFilePermissions(directory, it) }
                return FileVisitResult.CONTINUE
            }
            override fun visitFile(entry: Path, attributes: BasicFileAttributes): FileVisitResult {
                Files.delete(entry)
                return FileVisitResult.CONTINUE
            }
            override fun postVisitDirectory(directory: Path, error: java.io.IOException?)
                : FileVisitResult {
                // An error raised while listing a directory's entries is rethrown, stopping the
                // walk.
                error?.let { throw it }
                Files.delete(directory)
                return FileVisitResult.CONTINUE
            }
        })
    }

    private fun metadata(instance: File): JSONObject =
        JSONObject(readText(File(instance, "instance.json")))

    private fun writeText(file: File, value: String) {
        file.parentFile?.let { parent ->
            if (!parent.isDirectory && !parent.mkdirs())
                throw java.io.IOException("cannot create $parent")
        }
        file.writeText(value, Charsets.UTF_8)
    }

    private fun readText(file: File): String = file.inputStream().use(StreamText::read)

    /**
     * IDs are 1 to 64 characters: a lowercase letter followed by lowercase letters, digits or
     * hyphens.
     */
    private fun validId(id: String) = id.matches(Regex("[a-z][a-z0-9-]{0,63}"))
    /**
     * Matches the 64-character lowercase output of sha256.
     */
    private fun validHash(hash: String) = hash.matches(Regex("[0-9a-f]{64}"))

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val length = input.read(buffer)
                if (length == -1) break
                digest.update(buffer, 0, length)
            }
        }
        return digest.digest().hex()
    }

    /**
     * Masking with 255 keeps negative bytes as two digits, e.g. -1 becomes "ff" and 10 becomes
     * "0a".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 255) }
}
