/*
 * Lists the two display settings as enum constants: brightness and preset.
 */
package com.nortevo.arglass

enum class IvrDisplaySetting {
    BRIGHTNESS,
    PRESET,
}
