/*
 * Maps host directories onto Wine drive letters by keeping symbolic links in a prefix's dosdevices
 * directory, and records which letters belong to shared-storage mounts in a JSON state file.
 * driveForDirectory makes sure c: and z: exist, then reuses a letter already linked to the
 * directory or claims the first free one. refresh first unlinks recorded letters whose directory
 * is no longer mounted, then assigns a letter to each current mount, and rewrites the state file
 * only when the mapping changed. Both methods lock the object, so link changes and state writes
 * don't interleave.
 */
package io.nortevo.arlinux

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

import org.json.JSONObject

object WindowsStorage {
    @Synchronized
    fun driveForDirectory(prefix: File, directory: File): String {
        val dosDevices = File(prefix, "dosdevices").toPath()
        Files.createDirectories(dosDevices)
        Files.createDirectories(File(prefix, "drive_c").toPath())
        // The c: target is relative, so it resolves against dosdevices to the prefix's drive_c; an
        // existing entry, even a dangling link, is left untouched.
        listOf("c:" to "../drive_c", "z:" to "/").forEach { (drive, target) ->
            val path = dosDevices.resolve(drive)
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(path, File(target).toPath())
            }
        }
        // Candidate drive letters d: through y:
        for (code in 0x64..0x79) {
            val letter = code.toChar()
            val drive = dosDevices.resolve("$letter:")
            when {
                Files.isSymbolicLink(drive) -> {
                    // A link is reused only when its canonical target equals directory as given,
                    // so a non-canonical directory never matches and gets a second letter.
                    if (drive.toFile().canonicalFile != directory) continue
                }
                // A plain file or directory occupying the letter makes it unusable.
                Files.exists(drive, LinkOption.NOFOLLOW_LINKS) -> continue
                else -> Files.createSymbolicLink(drive, directory.toPath())
            }
            return letter.uppercaseChar().toString()
        }
        throw IOException("No free Wine drive for application directory")
    }

    @Synchronized
    fun refresh(prefix: File, mounts: List<SharedStorageAccess.Mount>) {
        val state = File(prefix, "arlinux-storage-drives.json")
        val previous = if (state.isFile) JSONObject(state.readText()) else JSONObject()
        val managedTargets = mounts.map { it.directory.path }.toSet()
        val keys = previous.keys()
        while (keys.hasNext()) {
            val drive = keys.next()
            // A bad key throws before later links are examined, though earlier ones may already be
            // deleted.
            require(drive.matches(Regex("[d-y]"))) { "Invalid shared-storage drive" }
            val target = previous.getString(drive)
            val link = File(prefix, "dosdevices/$drive:").toPath()
            // Deleting only a link that still points at the recorded target leaves letters that
            // were repointed meanwhile alone.
            if (target !in managedTargets && Files.isSymbolicLink(link) && link.toFile().canonicalPath == target) {
                Files.delete(link)
            }
        }
        val updated = JSONObject()
        mounts.forEach { mount ->
            val drive = driveForDirectory(prefix, mount.directory).lowercase()
            updated.put(drive, mount.directory.path)
        }
        if (updated.toString() != previous.toString()) {
            // Creating the temp file inside the prefix keeps the atomic move on one filesystem;
            // the finally delete cleans up after a failed move and does nothing after a successful
            // one.
            val temp = File.createTempFile(".storage-drives-", ".json", prefix)
            try {
                temp.writeText(updated.toString())
                Files.move(
                    temp.toPath(),
                    state.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                temp.delete()
            }
        }
    }
}
