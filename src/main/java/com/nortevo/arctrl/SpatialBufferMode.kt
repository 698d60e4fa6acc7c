/*
 * Chooses single or double buffering, either forced or decided by device manufacturer, and parses
 * stored settings including an older boolean flag.
 */
package com.nortevo.arctrl

internal enum class SpatialBufferMode {
    DEFAULT,
    SINGLE,
    DOUBLE,
    ;

    fun usesSingleBuffer(manufacturer: String?): Boolean {
        return when (this) {
            DEFAULT -> manufacturer.equals("XREAL", ignoreCase = true)
            SINGLE -> true
            DOUBLE -> false
        }
    }

    companion object {
        fun fromName(value: String?, legacySingleBuffer: Boolean? = null): SpatialBufferMode {
            return when {
                // A present name wins over the legacy flag; an unknown name falls back to DEFAULT.
                value != null -> entries.find { it.name == value } ?: DEFAULT
                legacySingleBuffer == true -> SINGLE
                legacySingleBuffer == false -> DOUBLE
                else -> DEFAULT
            }
        }
    }
}
