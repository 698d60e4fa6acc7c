/*
 * Adapts a hosted surface view into a KeyEvent callback that forwards every event to sendKeyEvent.
 */
package top.drararen.blackbox.app.hosted

import android.view.KeyEvent

private class GamepadSendKeyEvent(
    private val receiver: HostedSurfaceView,
) : (KeyEvent) -> Unit {
    override fun invoke(event: KeyEvent) {
        receiver.sendKeyEvent(event)
    }
}
