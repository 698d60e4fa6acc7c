/*
 * Rebuilds the intent to deliver from a shadow intent and its stored original. A copy of the
 * shadow loses its component, package, sender-scope categories and bookkeeping extras, and is then
 * merged onto a copy of the original.
 */
package top.drararen.blackbox.proxy.record

import android.content.Intent
import android.os.Build

object PendingIntentEnvelope {
    const val SENDER_SCOPE_PREFIX = "top.drararen.blackbox.pending.sender."

    fun restore(
        shadow: Intent,
        original: Intent?,
        targetKey: String,
        userKey: String,
    ): Intent? {
        if (original == null) {
            return null
        }

        val source = Intent(shadow)
        source.setComponent(null)
        source.setPackage(null)
        // Categories carrying the sender scope only tag the shadow intent and are stripped here
        val senderCategories = source.categories
            .orEmpty()
            .filter { it.startsWith(SENDER_SCOPE_PREFIX) }
        for (category in senderCategories) {
            source.removeCategory(category)
        }

        val extras = source.extras
        extras?.remove(targetKey)
        extras?.remove(userKey)
        extras?.remove("_B_|_P_foreground_")
        source.replaceExtras(extras?.takeIf { !it.isEmpty })

        return Intent(original).apply {
            // When sender categories were present, the shadow's action, data, type, identifier,
            // categories and flags overwrite the original's. Otherwise fillIn with flags 0 only
            // fills fields the original leaves unset.
            if (senderCategories.isNotEmpty()) {
                action = source.action
                setDataAndType(source.data, source.type)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    identifier = source.identifier
                }
                // Copying to a list first means the category set is not changed while it is being
                // iterated.
                categories?.toList()?.forEach { removeCategory(it) }
                source.categories?.forEach { addCategory(it) }
                flags = source.flags
            }
            fillIn(source, 0)
        }
    }
}
