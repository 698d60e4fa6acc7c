/*
 * Rewrites hosts-file text so that one marked block maps a fixed list of host names to supplied
 * addresses. `merge` removes any earlier block and notes which names the other lines already map.
 * It then appends a new block for listed names that have a public IPv4 address and no existing
 * mapping, using `publicIpv4` as the filter. `enabled` is true only for locales whose language
 * code is zh.
 */
package io.nortevo.arlinux

import java.util.Locale

/** Managed hosts-file block that pins Steam and GitHub host names to public IPv4 addresses. */
internal object SteamDnsPolicy {
    /**
     * `merge` recognises a marker only when it matches a whole trimmed line.
     */
    const val BEGIN = "# BEGIN ARLinux Steam DNS"
    const val END = "# END ARLinux Steam DNS"
    @JvmField
    val DOMAINS = arrayOf(
        "release-assets.githubusercontent.com",
        "objects.githubusercontent.com",
        "github.com",
        "api.github.com",
        "github-releases.githubusercontent.com",
        "client-update.akamai.steamstatic.com",
        "client-update.fastly.steamstatic.com",
        "client-update.steamstatic.com",
        "cdn.steamstatic.com",
        "steamcdn-a.akamaihd.net",
        "store.steampowered.com",
        "steamcommunity.com",
        "api.steampowered.com",
        "store.akamai.steamstatic.com",
        "community.akamai.steamstatic.com",
        "cdn.akamai.steamstatic.com",
        "avatars.akamai.steamstatic.com",
        "raw.githubusercontent.com",
        "codeload.github.com",
    )

    @JvmStatic
    fun enabled(locale: Locale) = locale.language == "zh"

    /** True for a dotted-quad unicast address outside private, loopback, link-local and CGNAT ranges. */
    @JvmStatic
    fun publicIpv4(address: String): Boolean {
        val parts = address.split('.')
        // Each part must be one to three digits, so "1.2.3" and "1.2.3.x" fail, while "008" is
        // accepted and parses as 8.
        if (parts.size != 4 || parts.any { !Regex("[0-9]{1,3}").matches(it) }) return false
        val octets = parts.map { it.toInt() }
        if (octets.any { it > 255 }) return false
        val first = octets[0]
        return when {
            // A first octet of 0, or of 224 and above, is rejected here.
            first !in 1..223 || first == 10 || first == 127 -> false
            first == 169 && octets[1] == 254 -> false
            first == 172 && octets[1] in 16..31 -> false
            first == 192 && octets[1] == 168 -> false
            first == 100 && octets[1] in 64..127 -> false
            else -> true
        }
    }

    /**
     * Replaces any previous managed block in [current] with entries for [DOMAINS],
     * skipping names that the remaining lines already map.
     */
    @JvmStatic
    fun merge(current: String, addresses: Map<String, String>): String {
        val retained = StringBuilder()
        val configured = mutableSetOf<String>()
        val lines = current.split('\n')
        // Trailing blank lines are dropped. For example, "a\n\n" splits to ["a","",""], the last
        // non-empty index is 0, and only "a" is kept.
        lines.take(lines.indexOfLast { it.isNotEmpty() } + 1).let { significant ->
        var managed = false
        for (line in significant) {
            val trimmed = line.trim()
            when {
                // Lines from BEGIN through END are discarded, and a BEGIN with no END discards
                // every line after it.
                trimmed == BEGIN -> managed = true
                managed && trimmed == END -> managed = false
                !managed -> {
                    retained.append(line).append('\n')
                    line.substringBefore('#').trim().split(Regex("\\s+")).drop(1).forEach {
                        configured += it.lowercase(Locale.ROOT)
                    }
                }
            }
        }
        }
        val block = StringBuilder()
        for (domain in DOMAINS) {
            val address = addresses[domain]
            if (address != null && domain !in configured && publicIpv4(address)) {
                block.append(address).append(' ').append(domain).append('\n')
            }
        }
        // With no entries, no markers are written, so an old block simply disappears.
        if (block.isNotEmpty()) {
            retained.append(BEGIN).append('\n').append(block).append(END).append('\n')
        }
        return retained.toString()
    }
}
