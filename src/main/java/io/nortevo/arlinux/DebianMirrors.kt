/*
 * Reports which Debian mirror an instance's APT sources use and, given a selection, points those
 * sources at the chosen host. apply first checks that os-release names Debian, then rewrites
 * recognised repository URLs in memory while it collects the known mirrors it finds. Changed files
 * are written only when a selection is given. Each one is replaced through a temporary file, and
 * earlier writes are rolled back if a later one fails.
 */
package io.nortevo.arlinux

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class DebianMirrors(context: Context) {
    /**
     * Canonical so that files read or written can be checked to stay inside the instance.
     */
    private val root = DistributionInstances.rootfsTarget(context.filesDir).canonicalFile
    /**
     * Keys are the selection names apply accepts and reports, and values are the hosts matched and
     * substituted.
     */
    private val hosts = linkedMapOf(
        "official" to "deb.debian.org",
        "tuna" to "mirrors.tuna.tsinghua.edu.cn",
        "ustc" to "mirrors.ustc.edu.cn",
    )
    private val urls = Regex("""https?://[^\s#]+""")

    fun apply(selection: String? = null): JSONObject {
        val release = listOf(File(root, "usr/lib/os-release"), File(root, ""))
            .firstOrNull { it.isFile && it.canonicalFile.toPath().startsWith(root.toPath()) }
        val isDebian = release?.readLines()
            ?.any { it.trim() in listOf("ID=debian", "ID=\"debian\"", "ID='debian'") } == true
        if (!isDebian) {
            // A request to switch a non-Debian instance fails instead of quietly reporting it
            // unavailable.
            require(selection == null) { "This instance is not Debian" }
            return JSONObject().put("available", false)
        }
        val selectedHost = selection?.let { requireNotNull(hosts[it]) { "Unknown Debian mirror" } }
        val apt = File(root, "")
        val candidates = listOf(File(apt, "sources.list")) +
            File(apt, "sources.list.d").listFiles()
                ?.filter { it.extension in setOf("sources", "list") }
                .orEmpty()
        val endpoints = linkedSetOf<String>()
        val rewritten = linkedMapOf<File, Pair<String, String>>()
        for (file in candidates.filter(File::isFile)) {
            require(file.canonicalFile.toPath().startsWith(root.toPath())) { "Repository file escapes the instance" }
            val original = file.readText()
            val updated = original.splitToSequence(*charArrayOf()).joinToString("\n") { line ->
                if ((if (file.extension == "sources") line.trimStart().startsWith("", true) else Regex("").containsMatchIn(line))) {
                    // Only the text before '#' is rewritten, and the comment tail is appended
                    // unchanged.
                    val content = line.substringBefore('#')
                    content.replace(urls) { match ->
                        val url = URI(match.value)
                        // A known mirror host maps to its key, while security.debian.org and
                        // country hosts such as ftp.de.debian.org count as official.
                        val mirror = hosts.entries.firstOrNull { it.value == url.host }?.key
                            ?: "official".takeIf { url.host == "security.debian.org" }
                            ?: "official".takeIf { Regex("""ftp\.[a-z]{2}\.debian\.org""").matches(url.host.orEmpty()) }
                        if (mirror != null && url.path.trimEnd(*charArrayOf()) in setOf("/debian", "/debian-security")) {
                            endpoints.add(mirror)
                            selectedHost?.let { "https://$it${url.rawPath}" } ?: match.value
                        } else match.value
                    } + line.substring(content.length)
                } else line
            }
            // Keeps the original text so the file can be restored if a later write fails.
            if (updated != original) rewritten[file] = original to updated
        }
        if (selection != null) {
            // A selection needs at least one recognised endpoint, otherwise nothing is written.
            check(endpoints.isNotEmpty()) { "No supported Debian repository endpoints found" }
            val changed = arrayListOf<File>()
            try {
                rewritten.forEach { (file, value) ->
                    write(file, value.second)
                    changed.add(file)
                }
            } catch (error: Exception) {
                // Restore the files already rewritten before reporting the failure
                changed.asReversed().forEach { file ->
                    try {
                        write(file, rewritten.getValue(file).first)
                    } catch (rollback: Exception) {
                        error.addSuppressed(rollback)
                    }
                }
                throw IOException("Cannot update Debian mirrors", error)
            }
        }
        // The requested name, else the one mirror found, else "custom", so sources using both
        // official and tuna report custom.
        return JSONObject().put("available", true)
            .put("selected", selection ?: endpoints.singleOrNull() ?: "custom")
    }

    private fun write(file: File, text: String) {
        // Created beside the target so the atomic move stays on one filesystem, with the target's
        // permissions copied.
        val temporary = Files.createTempFile(file.parentFile!!.toPath(), ".arlinux-mirror-", ".tmp")
        try {
            Files.setPosixFilePermissions(temporary, Files.getPosixFilePermissions(file.toPath()))
            Files.write(temporary, text.toByteArray(Charsets.UTF_8))
            Files.move(temporary, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temporary path is gone, so this only cleans up after a
            // failure.
            Files.deleteIfExists(temporary)
        }
    }
}
