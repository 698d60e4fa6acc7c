/*
 * Translates remote-stream input callbacks into local pointer, touch, key, text and gamepad calls,
 * delivered through the constructor's function parameters. Each handler drops input unless the
 * sink is open and ready() returns true. Gamepad connection changes are the exception: they are
 * tracked whenever the sink is not closed. Held mouse buttons, held keys with their down times,
 * and connected controllers are remembered, so duplicates are filtered and close() can release
 * each of them. Gamepad state is forwarded only for a controller whose connection was reported
 * first.
 */
package io.nortevo.arlinux

import android.graphics.PointF
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import dev.lizardbyte.sunshine.android.SunshineInputSink
import dev.lizardbyte.sunshine.android.WindowsKeyMap
import kotlin.ranges.coerceIn

internal class DesktopWirelessInput(
  private val position: (fx: Float, fy: Float, clamp: Boolean) -> PointF?,
  private val rotated: () -> Boolean,
  private val pointer: (x: Float, y: Float, buttons: Int, mask: Int) -> Unit,
  private val relativePointer: (dx: Float, dy: Float) -> Unit,
  private val pointerButton: (button: Int, pressed: Int) -> Unit,
  private val axis: (hDistance: Float, vDistance: Float) -> Unit,
  private val touch: (id: Int, action: Int, x: Float, y: Float) -> Unit,
  private val cancelTouches: () -> Unit,
  private val key: (KeyEvent) -> Unit,
  private val unicode: (codePoint: Int) -> Unit,
  private val padConnection: (controller: Int, connected: Boolean) -> Unit,
  private val padState: (controller: Int, buttons: Int, axes: IntArray) -> Unit,
  private val ready: () -> Boolean,
) : SunshineInputSink, AutoCloseable {
  /**
   * Set once by close(); after that, every handler returns without calling anything.
   */
  private var closed = false
  /**
   * Evdev button codes currently pressed, so a repeated press, or a release of an unpressed
   * button, is ignored.
   */
  private val buttons = linkedSetOf<Int>()
  /**
   * Maps each held Android key code to its down time; insertion order decides the order in which
   * close() sends the ups.
   */
  private val keys = linkedMapOf<Int, Long>()
  private val pads = linkedSetOf<Int>()

  private fun active() = !closed && ready()

  override fun onTouch(
    eventType: Int,
    rotation: Int,
    pointerId: Int,
    x: Float,
    y: Float,
    pressure: Float,
    major: Float,
    minor: Float,
  ) {
    if (!active()) return
    // Type 7 drops every active touch at once, rather than a single pointer.
    if (eventType == 7) {
      cancelTouches()
      return
    }
    val action =
      when (eventType) {
        1 -> MotionEvent.ACTION_DOWN
        2 -> MotionEvent.ACTION_UP
        3 -> MotionEvent.ACTION_MOVE
        4 -> MotionEvent.ACTION_CANCEL
        else -> return
      }
    // Cancel carries no coordinates, so it skips the position lookup.
    if (action == MotionEvent.ACTION_CANCEL) {
      touch(pointerId, action, 0f, 0f)
      return
    }
    // Clamping is off only for down, and a null position drops the event; moves and ups are
    // clamped.
    position(x, y, action != MotionEvent.ACTION_DOWN)?.let { touch(pointerId, action, it.x, it.y) }
  }

  override fun onAbsoluteMouse(x: Float, y: Float, width: Float, height: Float) {
    // Coordinates become fractions of the sender's surface; a zero size would divide by zero, so
    // such events are dropped.
    if (!active() || width <= 0 || height <= 0) return
    position(x / width, y / height, true)?.let { pointer(it.x, it.y, 0, -1) }
  }

  override fun onRelativeMouse(dx: Int, dy: Int) {
    if (!active()) return
    // Rotate the deltas when the display is rotated.
    if (rotated()) relativePointer(dy.toFloat(), -dx.toFloat()) else relativePointer(dx.toFloat(), dy.toFloat())
  }

  override fun onMouseButton(button: Int, release: Boolean) {
    if (!active()) return
    // Linux evdev button codes: BTN_LEFT, BTN_MIDDLE, BTN_RIGHT, BTN_SIDE, BTN_EXTRA.
    val code =
      when (button) {
        1 -> DesktopInputView.BTN_LEFT
        2 -> DesktopInputView.BTN_MIDDLE
        3 -> DesktopInputView.BTN_RIGHT
        4 -> 275
        5 -> 276
        else -> return
      }
    // add and remove report whether the set changed, so only real transitions reach pointerButton.
    val changed = if (release) buttons.remove(code) else buttons.add(code)
    if (changed) pointerButton(code, if (release) 0 else 1)
  }

  /**
   * One vertical tick of 1 with no horizontal movement becomes a vertical distance of -0.4 and a
   * horizontal distance of 0.
   */
  override fun onMouseScroll(vertical: Int, horizontal: Int) {
    // Wheel ticks are negated and scaled before being forwarded.
    if (active()) axis(-horizontal * 0.4f, -vertical * 0.4f)
  }

  override fun onKeyboard(windowsKeyCode: Int, release: Boolean, flags: Int) {
    if (!active()) return
    // Windows codes with no Android mapping are dropped.
    val code = WindowsKeyMap.toAndroidKeyCode(windowsKeyCode).takeIf { it != KeyEvent.KEYCODE_UNKNOWN } ?: return
    val now = SystemClock.uptimeMillis()
    // Preserve the original down timestamp for the matching up.
    val downTime =
      if (release) {
        // An up with no recorded down is ignored.
        keys.remove(code) ?: return
      } else {
        // A repeated down while the key is held is swallowed, keeping the first down time.
        if (keys.putIfAbsent(code, now) != null) return
        now
      }
    keyEvent(code, release, downTime, now)
  }

  private fun keyEvent(code: Int, release: Boolean, downTime: Long, now: Long) {
    // Meta state comes from the keys held at send time. A modifier's own down already includes its
    // flag, because it was stored first, while its up, removed first, does not.
    val meta =
      keys.keys.fold(0) { acc, heldCode ->
        acc or when (heldCode) {
          KeyEvent.KEYCODE_CTRL_LEFT -> KeyEvent.META_CTRL_LEFT_ON
          KeyEvent.KEYCODE_CTRL_RIGHT -> KeyEvent.META_CTRL_RIGHT_ON
          KeyEvent.KEYCODE_ALT_LEFT -> KeyEvent.META_ALT_LEFT_ON
          KeyEvent.KEYCODE_ALT_RIGHT -> KeyEvent.META_ALT_RIGHT_ON
          KeyEvent.KEYCODE_SHIFT_LEFT -> KeyEvent.META_SHIFT_LEFT_ON
          KeyEvent.KEYCODE_SHIFT_RIGHT -> KeyEvent.META_SHIFT_RIGHT_ON
          KeyEvent.KEYCODE_META_LEFT -> KeyEvent.META_META_LEFT_ON
          KeyEvent.KEYCODE_META_RIGHT -> KeyEvent.META_META_RIGHT_ON
          else -> 0
        }
      }
    key(KeyEvent(downTime, now, if (release) KeyEvent.ACTION_UP else KeyEvent.ACTION_DOWN, code, 0, KeyEvent.normalizeMetaState(meta)))
  }

  override fun onUnicode(text: String) {
    if (!active()) return
    text.codePoints().forEach { unicode(it) }
  }

  override fun onGamepadConnection(controller: Int, connected: Boolean) {
    if (closed) return
    val changed = if (connected) pads.add(controller) else pads.remove(controller)
    if (changed) padConnection(controller, connected)
  }

  override fun onGamepad(
    controller: Int,
    buttons: Int,
    lt: Int,
    rt: Int,
    lsX: Int,
    lsY: Int,
    rsX: Int,
    rsY: Int,
  ) {
    // State for a controller not announced through onGamepadConnection is dropped. As a worked
    // example, a trigger value of 128 scales to 128 * 32767 / 255 = 16447.
    if (!active() || controller !in pads) return
    // Bit i of packed is set when buttons contains GAMEPAD_BUTTONS[i]; for example, buttons
    // containing 0x1000 yields bit 0, so packed is 1.
    val packed = GAMEPAD_BUTTONS.withIndex().fold(0) { acc, (bit, moonlight) -> if (buttons and moonlight != 0) acc or (1 shl bit) else acc }
    // Y axes are negated and clamped, triggers are scaled to 0..32767, and the
    // d-pad buttons become two -1/0/1 hat axes.
    padState(
      controller,
      packed,
      intArrayOf(
        lsX,
        (-lsY).coerceIn(-32768, 32767),
        lt.coerceIn(0, 255) * 32767 / 255,
        rsX,
        (-rsY).coerceIn(-32768, 32767),
        rt.coerceIn(0, 255) * 32767 / 255,
        (if (buttons and 0x0008 != 0) 1 else 0) - (if (buttons and 0x0004 != 0) 1 else 0),
        (if (buttons and 0x0002 != 0) 1 else 0) - (if (buttons and 0x0001 != 0) 1 else 0),
      ),
    )
  }

  /**
   * Releases everything still held, in the order touches, buttons, keys, pads; a second call does
   * nothing.
   */
  override fun close() {
    if (closed) return
    closed = true
    cancelTouches()
    buttons.forEach { pointerButton(it, 0) }
    buttons.clear()
    val now = SystemClock.uptimeMillis()
    val iterator = keys.iterator()
    while (iterator.hasNext()) {
      val (code, downTime) = iterator.next()
      // Removing each key before sending its up makes that event's meta state reflect only the
      // keys still held.
      iterator.remove()
      keyEvent(code, true, downTime, now)
    }
    pads.forEach { padConnection(it, false) }
    pads.clear()
  }

  private companion object {
    /**
     * Indexed by output bit position, so the array order defines the packed layout sent to
     * padState.
     */
    val GAMEPAD_BUTTONS =
      intArrayOf(
        0x1000,
        0x2000,
        0x4000,
        0x8000,
        0x0100,
        0x0200,
        0x0020,
        0x0010,
        0x0400,
        0x0040,
        0x0080,
      )
  }
}
