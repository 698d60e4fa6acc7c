/*
 * Maps each display preset to its integer device value, from one to four.
 */
package com.nortevo.arglass

enum class LuciDisplayPreset(val deviceValue: Int) {
    DEFAULT(1),
    EYE_COMFORT(2),
    MOVIE(3),
    GAME(4),
}
