package com.nortevo.arctrl.arm32

import com.zettabridge.core.ZBridge
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Arrays
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class Arm32PackageLibraries(
    private val runtime: Arm32RuntimeFiles,
    val packageName: String,
    private val packageData: File,
) {
    /**
     * Arm32Runtime hands root's path to ZBridge activation, and it exposes proxies as the native
     * library directory.
     */
    val root = File(runtime.files, "plugins/$packageName")
    val proxies = File(root, "proxy")
    private val libraries = File(root, "lib")
    /**
     * unpacked holds names of entries stored uncompressed in an APK, and loaded holds names
     * already returned by redirect.
     */
    private val unpacked = mutableSetOf<String>()
    private val loaded = mutableSetOf<String>()

    fun prepare(apks: List<File>, abi: String) {
        libraries.mkdirs()
        proxies.mkdirs()
        require(runtime.proxyTemplate.isFile) { "Missing ARM32 host proxy" }
        // The template is part of the fingerprint, so a new proxy template also forces a rebuild.
        val version = RuntimeFileOps.fingerprint(apks + runtime.proxyTemplate)
        val marker = File(root, ".prepared-version")
        val rebuild = !marker.isFile || marker.readText() != version
        val expected = mutableSetOf<String>()
        apks.forEach { apk ->
            ZipFile(apk).use { zip ->
                zip.entries().asSequence()
                    .filter { !it.isDirectory && it.name.startsWith("lib/$abi/") && it.name.endsWith(".so") }
                    .forEach { entry ->
                        val name = entry.name.removePrefix("lib/$abi/")
                        // The whole name must match, so an entry such as lib/<abi>/sub/libx.so
                        // leaves "sub/libx.so" and is rejected, which keeps output directly inside
                        // libraries.
                        require(libraryName.matches(name)) { "Invalid ARM32 library name" }
                        expected += name
                        // Entries stored uncompressed may be loaded in place.
                        if (entry.method == ZipEntry.STORED) unpacked += name
                        if (rebuild) {
                            val output = File(libraries, name)
                            RuntimeFileOps.copy(zip.getInputStream(entry), output)
                            ZBridge.fixGuestLibrary(output.path)
                            check(output.setReadOnly())
                            prepareProxy(name)
                        }
                    }
            }
        }
        // Without a rebuild, files on disk stay as they are, and only the in-memory sets were
        // refreshed.
        if (!rebuild) return
        // Deletes .so files left from an earlier build, for example a library that a newer APK no
        // longer ships.
        listOf(libraries, proxies).forEach { directory ->
            directory.listFiles().orEmpty().forEach {
                if (it.name.endsWith(".so") && it.name !in expected) check(it.delete())
            }
        }
        // The marker is written last, so an interrupted prepare leaves it stale or missing and the
        // next call rebuilds.
        RuntimeFileOps.copy(version.byteInputStream(), marker)
    }

    @Throws(IOException::class)
    fun redirect(path: String): String {
        val source = File(path)
        // Files that are not ARM32 ELF come back unchanged, so the caller loads them normally.
        if (!source.isArm32Elf()) return path
        // Canonical paths resolve symlinks and ".." before the prefix check against the app data
        // directory and plugin root.
        val absolute = source.canonicalFile.toPath()
        require(listOf(packageData, root).any { absolute.startsWith(it.canonicalFile.toPath()) }) {
            "ARM32 System.load requires an app-private library"
        }
        require(libraryName.matches(source.name)) { "Invalid ARM32 library name" }
        return runtime.withLock { stageUnpackedLibrary(source) }
    }

    private fun stageUnpackedLibrary(source: File): String {
        val name = source.name
        val target = File(libraries, name)
        // The temp file is created in the target directory, so the later move stays within one
        // directory.
        val pending = File.createTempFile(".unpacked-", ".so", libraries)
        try {
            RuntimeFileOps.copy(FileInputStream(source), pending)
            ZBridge.fixGuestLibrary(pending.path)
            // Replacement happens when the target is missing or empty (length reports 0 for both),
            // or when the library came stored from the APK and has not yet been handed out. Any
            // other case requires identical digests.
            if (target.length() == 0L || (name in unpacked && name !in loaded)) {
                check(pending.setReadOnly())
                Files.move(pending.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                prepareProxy(name)
            } else {
                check(Arrays.equals(RuntimeFileOps.digest(listOf(target)), RuntimeFileOps.digest(listOf(pending)))) {
                    "ARM32 library $name changed; close the sandbox app before replacing it"
                }
            }
        } finally {
            // After a successful move, pending no longer exists, so this delete only cleans up the
            // rejected or failed cases.
            pending.delete()
        }
        // From now on, a later redirect of the same name must match the digest of the staged copy.
        loaded += name
        return File(proxies, name).path
    }

    @Throws(IOException::class)
    private fun prepareProxy(name: String) {
        val target = File(proxies, name)
        RuntimeFileOps.copy(FileInputStream(runtime.proxyTemplate), target)
        check(target.setReadOnly())
    }

    // Checks the ELF magic, 32-bit class, little-endian data and the ARM machine type.
    @Throws(IOException::class)
    private fun File.isArm32Elf(): Boolean {
        if (!isFile) return false
        val header = ByteArray(20)
        val read = FileInputStream(this).use { it.read(header) }
        // Files shorter than the 20 header bytes read fewer bytes and are rejected here.
        if (read != header.size) return false
        return header[0] == 0x7f.toByte()
                && header[1] == 'E'.code.toByte()
                && header[2] == 'L'.code.toByte()
                && header[3] == 'F'.code.toByte()
                && header[4] == 1.toByte()
                && header[5] == 1.toByte()
                && header[18] == 40.toByte()
                && header[19] == 0.toByte()
    }

    companion object {
        private val libraryName = Regex("lib[^/]+\\.so")
    }
}
