/*
 * Points Debian archive URLs in a sources text at a mirror chosen by locale, keeping each archive
 * path and the text after it.
 */
package io.nortevo.arlinux

import java.util.Locale
import kotlin.text.Regex

object LinuxMirrorPolicy {
    // Debian archive URLs on the known hosts; each alternative captures the archive path.
    private val repository =
        Regex(
            """https?://(?:mirrors\.tuna\.tsinghua\.edu\.cn/(debian-security|debian)|deb\.debian\.org/(debian-security|debian)|security\.debian\.org/(debian-security|debian))(?=/|\s|$)""",
        )

    @JvmStatic
    fun select(
        source: String,
        locale: Locale,
    ): String {
        // Only the language is checked, so any zh locale, whatever its region, gets the tsinghua
        // mirror.
        val host = if (locale.language == "zh") "mirrors.tuna.tsinghua.edu.cn" else "deb.debian.org"
        return repository.replace(source) { match ->
            val repository =
                match.groups[1]?.value ?: match.groups[2]?.value
                    ?: match.groups[3]?.value ?: "debian-security"
            "https://$host/$repository"
        }
    }
}
