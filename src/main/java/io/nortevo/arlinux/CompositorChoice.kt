package io.nortevo.arlinux

import androidx.annotation.StringRes

// Entries of the compositor selector: a label resource and the compositor
// value for each, where DEFAULT has no value (null).
private enum class CompositorChoice(@StringRes val labelRes: Int, val value: String?) {
    DEFAULT(R.string.compositor_default, null),
    ANLABWC(R.string.compositor_anlabwc, "anlabwc"),
    /**
     * The stored value is "hyprland", not the entry name, so matching must use it.
     */
    ANHYPRLAND(R.string.compositor_anhyprland, "hyprland"),
}
