/*
 * Gathers content from older shared-directory layouts into one app-owned directory, DIRECTORY
 * under the canonical files directory, and returns it. There are at most two sources. One is a
 * legacy "shared" entry: if it is a symlink, it must point to instances/<id>/shared, and otherwise
 * it is used as it is. The other is the given instance's own shared directory. The first existing
 * source is renamed whole; later ones are merged child by child, with name clashes diverted to a
 * recovery subfolder. The method is synchronized, so two calls never interleave their moves.
 */
package io.nortevo.arlinux

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

object ArlinuxShared {
    const val DIRECTORY = "arlinux-shared"

    /** Creates the stable shared directory and migrates the former app- or legacy symlink targets. */
    @Synchronized
    @Throws(IOException::class)
    fun prepare(filesDirectory: File, instance: File? = null): File {
        // Canonicalizing resolves links in the files directory's own path, so the comparison
        // against instances below uses real paths.
        val root = filesDirectory.canonicalFile
        val shared = File(root, DIRECTORY).toPath()
        if (Files.isSymbolicLink(shared)) throw IOException("$DIRECTORY must be an app-owned directory")
        val legacy = File(root, "shared").toPath()
        // The linked set keeps the legacy source first and drops the instance path when the legacy
        // link already points at the same directory.
        val targets = linkedSetOf<java.nio.file.Path>()
        when {
            Files.isSymbolicLink(legacy) -> {
                // A relative link target is resolved against the link's directory, and normalize
                // strips "..", before the location check.
                val target = legacy.parent.resolve(Files.readSymbolicLink(legacy)).normalize()
                val instances = File(root, "instances").toPath()
                // Example: instances/my-box/shared passes. instances/My_Box/shared fails the id
                // pattern, and instances/a/b/shared fails because its grandparent is not
                // instances.
                if (target.parent?.parent != instances || target.fileName.toString() != "shared" ||
                    !Regex("[a-z][a-z0-9-]{0,63}").matches(target.parent.fileName.toString()) ||
                    Files.isSymbolicLink(target.parent)
                ) throw IOException("invalid legacy shared target")
                targets.add(target)
            }
            // A legacy entry that is not a link is itself the source; if it is a plain file, the
            // directory check below throws.
            Files.exists(legacy, LinkOption.NOFOLLOW_LINKS) -> targets.add(legacy)
        }
        // The instance's own shared directory is migrated too.
        instance?.let { targets.add(File(it.canonicalFile, "shared").toPath()) }
        for (target in targets) {
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) continue
            if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) throw IOException("invalid legacy shared directory")
            if (!Files.exists(shared, LinkOption.NOFOLLOW_LINKS)) {
                // While no shared directory exists, the whole source becomes it in one rename, so
                // its children need no merging.
                Files.move(target, shared, StandardCopyOption.ATOMIC_MOVE)
                continue
            }
            for (child in target.toFile().listFiles() ?: throw IOException("cannot read legacy shared directory")) {
                var destination = shared.resolve(child.name)
                if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                    // Name clashes go to a per-instance recovery directory.
                    val recovery = shared.resolve("recovered-instances").resolve(target.parent.fileName.toString())
                    if (Files.isSymbolicLink(recovery.parent) || Files.isSymbolicLink(recovery)) {
                        throw IOException("invalid shared recovery directory")
                    }
                    Files.createDirectories(recovery)
                    destination = recovery.resolve(child.name)
                    var generation = 1
                    // Example: if notes is taken in recovery, notes.1 is tried, then notes.2,
                    // until a free name is found.
                    while (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                        destination = recovery.resolve("${child.name}.$generation")
                        generation++
                    }
                }
                Files.move(child.toPath(), destination, StandardCopyOption.ATOMIC_MOVE)
            }
            // Deleting a directory needs it empty, which holds once every child has moved.
            Files.delete(target)
        }
        // Creates the directory when no source existed; it is a no-op when a move already made it.
        Files.createDirectories(shared)
        // Drop the legacy symlink only after all content has moved.
        if (Files.isSymbolicLink(legacy)) Files.delete(legacy)
        return shared.toFile()
    }
}
