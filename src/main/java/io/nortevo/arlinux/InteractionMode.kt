/*
 * Lists input modes; every mode except TOUCHPAD counts as direct touch.
 */
package io.nortevo.arlinux

enum class InteractionMode {
    TOUCHPAD,
    TOUCHSCREEN,
    GAMEPAD,
    SHOOTER;

    val isDirectTouch: Boolean get() = this != TOUCHPAD
}
