/*
 * Hands a KeyEvent to the activity's desktop shortcut handler and returns that handler's Boolean
 * result.
 */
package io.nortevo.arlinux

import android.view.KeyEvent

internal class HostedImeDesktopShortcutFunction(private val activity: ArlinuxActivity) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = activity.handleDesktopShortcut(event)
}
