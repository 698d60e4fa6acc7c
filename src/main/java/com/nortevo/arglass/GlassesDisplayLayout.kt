/*
 * Lists three display layouts: one 2D layout and two SBS 3D variants.
 */
package com.nortevo.arglass

public enum class GlassesDisplayLayout {
    MONO_2D,
    HALF_SBS_3D,
    FULL_SBS_3D,
}
