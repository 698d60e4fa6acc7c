package io.nortevo.arlinux

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Wine drive letters for the folders Windows programs run from and the shared folders. */
class WindowsStorageTest {
    @get:Rule val temporary = TemporaryFolder()

    private fun link(prefix: File, drive: String) = File(prefix, "dosdevices/$drive:").toPath()

    @Test
    fun foldersKeepTheirLetterAndTakenLettersAreSkipped() {
        val prefix = temporary.newFolder("pfx")
        val first = temporary.newFolder("apps", "one").canonicalFile
        val second = temporary.newFolder("apps", "two").canonicalFile
        assertEquals("D", WindowsStorage.driveForDirectory(prefix, first))
        assertEquals("/", Files.readSymbolicLink(link(prefix, "z")).toString())
        assertTrue(File(prefix, "drive_c").isDirectory)
        assertEquals("D", WindowsStorage.driveForDirectory(prefix, first))
        // A letter held by something that is not a link stays with its owner.
        Files.createDirectory(link(prefix, "e"))
        assertEquals("F", WindowsStorage.driveForDirectory(prefix, second))
    }

    @Test
    fun sharedFoldersFollowTheGrantedMounts() {
        val prefix = temporary.newFolder("pfx")
        val downloads = temporary.newFolder("storage", "Download").canonicalFile
        val music = temporary.newFolder("storage", "Music").canonicalFile
        WindowsStorage.refresh(prefix, listOf(
            SharedStorageAccess.Mount("Downloads", downloads),
            SharedStorageAccess.Mount("Music", music),
        ))
        val state = JSONObject(File(prefix, "arlinux-storage-drives.json").readText())
        assertEquals(downloads.path, state.getString("d"))
        assertEquals(music.path, state.getString("e"))
        // A folder no longer shared loses its drive; the other keeps its letter.
        WindowsStorage.refresh(prefix, listOf(SharedStorageAccess.Mount("Downloads", downloads)))
        assertFalse(Files.exists(link(prefix, "e"), java.nio.file.LinkOption.NOFOLLOW_LINKS))
        assertEquals(downloads.toPath(), Files.readSymbolicLink(link(prefix, "d")))
        assertEquals(setOf("d"), JSONObject(File(prefix, "arlinux-storage-drives.json").readText()).keys().asSequence().toSet())
    }
}
