/*
 * Builds a remote control view with three parts: a keyboard container at the top, a touch pad hint
 * filling the middle, and a 64 dp controls strip at the bottom. Gyroscope readings go to a
 * LaserTargetMapper, which reports an aimed point (x, y) in output fractions starting at the
 * centre, 0.5. With no finger down, that point moves the pointer. With a finger on the pad, a
 * single contact is held, and both the aim and finger motion shift it. Finger motion is scaled to
 * output pixels, and moves are sent only after the touch slop is passed, so a tap lifts where it
 * was pressed. Without a gyroscope, dragging moves the cursor.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.nortevo.arctrl.LaserTargetMapper

class DesktopRemote(
    context: Context,
    private val outputSize: () -> Point,
    private val pointer: (Float, Float) -> Unit,
    private val cursor: (Float, Float) -> Unit,
    private val touch: (Int, Float, Float) -> Unit,
) : LinearLayout(context), SensorEventListener {
    val keyboard = FrameLayout(context).apply { clipChildren = true; clipToPadding = true }
    val controls = FrameLayout(context)
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val gyro = sensors?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    /**
     * Id of the pointer holding the contact, or -1 when no contact is active.
     */
    private var finger = -1
    private var x = .5f; private var y = .5f
    private var touchX = .5f; private var touchY = .5f
    /**
     * Contact position at press time, used as the lift point for a tap that never passed the slop.
     */
    private var pressX = .5f; private var pressY = .5f
    /**
     * Last raw finger position in view pixels, used to get per-event deltas.
     */
    private var lastX = 0f; private var lastY = 0f
    /**
     * Squared slop in output pixels, computed at each press.
     */
    private var touchSlopSquared = 0f
    private var dragging = false
    private var tracking = false
    private val targetMapper = LaserTargetMapper({ targetX, targetY ->
        val active = finger >= 0
        // While a finger is down, the aimed point drags the contact along with it.
        if (active) {
            touchX += targetX - x
            touchY += targetY - y
        }
        x = targetX; y = targetY
        // The cursor always follows the aim; the pointer moves only when no contact is held.
        if (active) moveContact() else pointer(x, y)
        cursor(x, y)
    }, {}).apply { movementScale = PointerSpeed.read(context) / 100f }

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF0B121A.toInt())
        // The hint takes all of the weight, so it fills whatever space the keyboard and controls
        // leave.
        addView(keyboard, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        val hint = TextView(context).apply {
            setText(if (gyro != null) R.string.remote_touch_hint else R.string.remote_no_gyro)
            textSize = 17f
            setTextColor(0xFFB4C9D6.toInt())
            gravity = Gravity.CENTER
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding); setBackgroundColor(0xFF15212D.toInt())
            isClickable = true
            // handleTouch always returns true, so the hint keeps receiving every event of the
            // gesture.
            setOnTouchListener { view, event -> handleTouch(view, event) }
        }
        addView(hint, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT,
            (64 * resources.displayMetrics.density).toInt()))
    }

    fun setPointerSpeed(multiplier: Float) {
        targetMapper.movementScale = multiplier
    }

    fun start() {
        if (tracking) return
        tracking = true
        targetMapper.start()
        gyro?.let { sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        // Any contact is cancelled before tracking stops, so the output never keeps a finger stuck
        // down.
        endTouch(MotionEvent.ACTION_CANCEL)
        tracking = false
        sensors?.unregisterListener(this)
        targetMapper.stop()
    }

    fun recenter() {
        endTouch(MotionEvent.ACTION_CANCEL)
        // The contact is cancelled first, because recalibrating moves the aim out from under it.
        targetMapper.resetCalibration()
    }

    private fun endTouch(action: Int) {
        if (finger < 0) return
        // If the slop was never passed, the contact ends at the press point, so a tap does not
        // slide.
        touch(action, contactX(), contactY())
        // After the contact ends, the pointer jumps back to the aimed point.
        finger = -1; pointer(x, y); cursor(x, y)
    }

    private fun handleTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the first finger is tracked; extra fingers are ignored until it lifts.
                finger = event.getPointerId(0)
                lastX = event.x; lastY = event.y
                touchX = x; touchY = y; pressX = touchX; pressY = touchY; dragging = false
                val size = outputSize()
                // Scale maps view pixels to output pixels on the shorter sides, e.g. output
                // 1920×1080 and pad 540×800 give 1080/540 = 2, so a system slop of 8 px becomes 16
                // output px and 256 squared.
                val scale = minOf(size.x, size.y).toFloat() / minOf(view.width, view.height)
                    .coerceAtLeast(1)
                val slop = ViewConfiguration.get(context).scaledTouchSlop * scale
                touchSlopSquared = slop * slop
                // The contact goes down at the current aimed point, not where the finger lands.
                touch(MotionEvent.ACTION_DOWN, x, y)
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(finger)
                if (index >= 0) moveFinger(view, event.getX(index), event.getY(index))
            }
            // A lift counts only for the tracked finger; its final position is applied before the
            // up is sent.
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> if (event.getPointerId(event.actionIndex) == finger) {
                moveFinger(view, event.getX(event.actionIndex), event.getY(event.actionIndex))
                endTouch(MotionEvent.ACTION_UP)
            }
            MotionEvent.ACTION_CANCEL -> endTouch(MotionEvent.ACTION_CANCEL)
        }
        return true
    }

    private fun moveFinger(view: View, nextX: Float, nextY: Float) {
        val dx = nextX - lastX; val dy = nextY - lastY
        lastX = nextX; lastY = nextY
        // Events with no movement send nothing.
        if (dx == 0f && dy == 0f) return
        val output = outputSize()
        val scale = minOf(output.x, output.y).toFloat() /
            minOf(view.width, view.height).coerceAtLeast(1)
        // Deltas become output fractions, e.g. with scale 2 a 10 px finger move on a 1920-wide
        // output adds 10·2/1920 ≈ 0.0104 to touchX, which is 20 output pixels.
        touchX += dx * scale / output.x.coerceAtLeast(1)
        touchY += dy * scale / output.y.coerceAtLeast(1)
        moveContact()
    }

    private fun contactX() = if (dragging) touchX else pressX
    private fun contactY() = if (dragging) touchY else pressY

    private fun moveContact() {
        val output = outputSize()
        val dx = (touchX - pressX) * output.x
        val dy = (touchY - pressY) * output.y
        // Until the contact has moved past the slop in output pixels, moves are held back; after
        // that every move is sent.
        if (!dragging && dx * dx + dy * dy <= touchSlopSquared) return
        dragging = true
        touch(MotionEvent.ACTION_MOVE, touchX, touchY)
        // With no gyroscope, finger drags also steer the aim, clamped to 0..1.
        if (gyro == null) { x = touchX.coerceIn(0f, 1f); y = touchY.coerceIn(0f, 1f)
            cursor(x, y) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!tracking) return
        // getOrElse fills missing axes with 0 if an event carries fewer than three values.
        targetMapper.updateFromGyroscope(
            event.values.getOrElse(0) { 0f },
            event.values.getOrElse(1) { 0f },
            event.values.getOrElse(2) { 0f },
            event.timestamp,
        )
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
