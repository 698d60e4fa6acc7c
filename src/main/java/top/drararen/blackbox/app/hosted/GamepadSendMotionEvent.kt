/*
 * Adapts a hosted surface view into a MotionEvent callback that forwards every event to
 * sendMotionEvent.
 */
package top.drararen.blackbox.app.hosted

import android.view.MotionEvent

private class GamepadSendMotionEvent(
    private val receiver: HostedSurfaceView,
) : (MotionEvent) -> Unit {
    override fun invoke(event: MotionEvent) = receiver.sendMotionEvent(event)
}
