/*
 * Builds the host name lists for Steam and GitHub acceleration and rewrites hosts-file text so
 * resolved addresses sit in one marked block. GITHUB_ROUTES maps each GitHub host to a mirror per
 * numbered route, and DOMAINS collects every managed host name. merge combines DOMAINS, publicIpv4
 * and the BEGIN and END markers to drop the old block and append a fresh one. The object holds no
 * mutable state, so calls may come in any order.
 */
package io.nortevo.arlinux

import java.util.Locale

object NetworkAccelerationPolicy {
    val STEAM_DOMAINS = arrayOf(
        "store.steampowered.com",
        "steamcommunity.com",
        "www.steamcommunity.com",
        "api.steampowered.com",
        "store.akamai.steamstatic.com",
        "community.akamai.steamstatic.com",
        "cdn.akamai.steamstatic.com",
        "avatars.akamai.steamstatic.com",
        "client-update.steamstatic.com",
        "client-update.fastly.steamstatic.com",
        "client-update.akamai.steamstatic.com",
        "cdn.steamstatic.com")

    val CDN_DOMAINS = arrayOf("opencode.ai")

    /** One host-to-mirror map per route; each route number selects its own mirror hosts. */
    val GITHUB_ROUTES = listOf("", "", "", "").mapIndexed { index, proxy ->
        val number = index + 1
        // Each route map keeps insertion order and has the same keys; only the mirror values
        // change, e.g. index 1 gives number 2 and so the 2-prefixed API, codeload and content
        // mirrors.
        linkedMapOf<String, String>().apply {
            this["github.com"] = proxy
            this["api.github.com"] = "$number.ghapi.steam302.xyz"
            this["codeload.github.com"] = "$number.ghcodel.steam302.xyz"
            listOf(
                "release-assets.githubusercontent.com",
                "objects.githubusercontent.com",
                "raw.githubusercontent.com",
                "media.githubusercontent.com",
            ).forEach { this[it] = "$number.ghcontent.steam302.xyz" }
        }
    }

    val DOMAINS =
        (CDN_DOMAINS.toList() +
         GITHUB_ROUTES.first().keys +
         STEAM_DOMAINS.toList() +
         listOf("github-releases.githubusercontent.com", "")).distinct()

    @JvmStatic fun enabled(locale: Locale) = locale.language == ""

    @JvmStatic fun publicIpv4(address: String): Boolean {
        val parts = address.split(*charArrayOf())
        if (parts.size != 4 || !parts.all { it.matches(Regex("[0-9]{1,3}")) }) return false
        val value = parts.map { it.toInt() }
        if (value.any { it > 255 }) return false
        val first = value[0]
        // Rejects a first octet of 0 or of 224 and above, plus the private, loopback, link-local
        // and shared ranges; e.g. 172 with a second octet of 20 fails, while 172 with 32 passes.
        return !(first < 1 || first >= 224 || first == 10 || first == 127 ||
            first == 169 && value[1] == 254 ||
            first == 172 && value[1] in 16..31 ||
            first == 192 && value[1] == 168 ||
            first == 100 && value[1] in 64..127)
    }

    /**
     * Replaces only the Steam section previously managed by ArLinux. Any user-authored hosts
     * entry for the same domain takes precedence and is never overwritten.
     */
    @JvmStatic
    fun merge(current: String, addresses: Map<String, String>): String {
        val kept = StringBuilder()
        // Copies each line outside the managed block into kept and records the lowercased host
        // names on that line, skipping the leading address token and anything after #.
        val existing = buildSet {
            var managed = false
            current.split(*charArrayOf()).dropLastWhile(String::isEmpty).forEach { line ->
                val trimmed = line.trim()
                when {
                    // Marker lines are never copied, so the old block disappears entirely; an END
                    // with no open block is kept like any other line.
                    trimmed == BEGIN -> managed = true
                    managed && trimmed == END -> managed = false
                    !managed -> {
                        kept.append(line).append('\n')
                        line.substringBefore('#').trim().split(Regex(""))
                            .drop(1).forEach { add(it.lowercase(Locale.ROOT)) }
                    }
                }
            }
        }
        val merged = StringBuilder()
        DOMAINS.filterNot(CDN_DOMAINS::contains).forEach { domain ->
            val address = addresses[domain]
            if (address != null && domain !in existing && publicIpv4(address)) {
                merged.append(address).append(' ').append(domain).append('\n')
            }
        }
        // With nothing to write no markers are emitted, so merging an empty map simply removes the
        // old block.
        if (merged.isNotEmpty()) {
            kept.append(BEGIN).append('\n').append(merged).append(END).append('\n')
        }
        return kept.toString()
    }

    const val BEGIN = "# BEGIN ARLinux Steam DNS"
    const val END = "# END ARLinux Steam DNS"
    const val RELEASE_PROXY = "https://gh-proxy.com/"
}
