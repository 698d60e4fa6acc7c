package io.nortevo.arlinux

import android.graphics.Canvas

/**
 * Draws the control mouse cursor at the given location.
 */
internal class EnterDesktopMouseFunction(private val drawer: DesktopInputView) : (Canvas, Float, Float) -> Unit {
    /**
     * Draws onto the caller's canvas, and keeps no state of its own.
     */
    override fun invoke(canvas: Canvas, x: Float, y: Float) {
        drawer.drawControlMouse(canvas, x, y)
    }
}
