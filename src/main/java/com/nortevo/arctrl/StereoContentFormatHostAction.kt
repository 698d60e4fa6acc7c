/*
 * Encodes a format as a prefixed action string and decodes it back, returning null for a missing
 * prefix or an unknown name.
 */
package com.nortevo.arctrl

internal object StereoContentFormatHostAction {
    private const val PREFIX = "com.nortevo.arctrl.CONTENT_FORMAT:"

    fun encode(format: StereoContentFormat): String {
        return PREFIX + format.name
    }

    fun decode(action: String): StereoContentFormat? {
        if (!action.startsWith(PREFIX)) {
            return null
        }
        val name = action.removePrefix(PREFIX)
        return StereoContentFormat.entries.find { it.name == name }
    }
}
