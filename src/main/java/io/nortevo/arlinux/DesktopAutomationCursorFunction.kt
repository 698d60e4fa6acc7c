/*
 * Returns the activity's native cursor position as one Long.
 */
package io.nortevo.arlinux

internal class DesktopAutomationCursorFunction : () -> Long {
    override fun invoke(): Long = ArlinuxActivity.nativeCursorPosition()
}
