/*
 * Turns Android finger, mouse and captured-pointer input into pointer, touch, key and scroll calls
 * on a remote desktop through Listener, and draws that desktop's cursor into a DesktopCursorLayer.
 * desktopBounds is the rectangle of the view that shows the desktop, and pointerX/pointerY hold
 * the local cursor in view pixels inside it, resynced from listener.cursorPosition when possible.
 * Finger events pass through routeFinger, which splits pointers between the taskbar, overlays,
 * hosted targets and either direct touches or the touchpad; mouse events go through sendMouse
 * (absolute) or capturedMouse (relative). lastButtons and lastButtonsRelative record held buttons
 * so releaseMouseButtons can let them go on focus loss, capture changes or recentering. Mode
 * switches such as overlays or touchscreen call checkInteractionIdle first and throw while any
 * finger is still down.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.view.InputDevice
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View

/**
 * touchscreen decides whether application fingers become direct desktop touches or drive the
 * touchpad; it changes later only through setTouchscreen, which requires an idle view.
 */
class DesktopInputView(
    context: Context,
    private var touchscreen: Boolean,
    private val listener: Listener
) : View(context) {
    /**
     * Receives every output of this view; desktopSize is the remote desktop in pixels and scales
     * all view coordinates. In the calls here, pressed is 1 for a press, 0 for a release and -1
     * for a plain move, which is always sent with button 0.
     */
    interface Listener {
        fun desktopSize(): Point
        fun pointerLocked(): Boolean
        fun remotePointerActive(): Boolean
        fun sendPointer(x: Float, y: Float, button: Int, pressed: Int)
        fun sendRelativePointer(dx: Float, dy: Float, button: Int, pressed: Int)
        fun sendAxis(dx: Float, dy: Float)
        fun sendTouch(id: Int, action: Int, x: Float, y: Float)
        fun sendHostedTouch(event: MotionEvent)
        fun isHostedTouchTarget(x: Float, y: Float): Boolean
        fun isTaskbarTarget(x: Float, y: Float): Boolean
        /**
         * Decoded by CursorImage.from: index 1 and 2 are width and height, 3 and 4 the hotspot,
         * and ARGB pixels start at index 5.
         */
        fun cursorImage(): IntArray?
        fun cursorState(): Long
        /**
         * syncCursorPosition reads this in view pixels and clamps it into desktopBounds.
         */
        fun cursorPosition(): PointF?
        fun sendKey(evdev: Int, pressed: Boolean)
        fun sendUnicode(codepoint: Int)
    }
    /**
     * Maps overlay space to view space; in a portrait view it rotates by 90 degrees so overlays
     * are always laid out and drawn landscape.
     */
    private val overlayToView = android.graphics.Matrix()
    /**
     * Inverse of overlayToView, applied to finger events before overlays route them.
     */
    private val viewToOverlay = android.graphics.Matrix()
    private var gamepadOverlay: GamepadOverlay? = null
    private var shooterOverlay: ShooterOverlay? = null
    /**
     * While true the shooter overlay is neither drawn nor routed to, so fingers fall through to
     * the gamepad overlay or normal touch.
     */
    private var shooterNavigation = false
    /**
     * Bitmask of pointer ids, as 1 shl id, whose gesture began on the taskbar; pointers 0 and 2
     * there give 0b101.
     */
    private var taskbarTouchIds = 0
    /**
     * Down times for the synthesized taskbar and application events, taken when the first pointer
     * of each group lands.
     */
    private var taskbarDownTime = 0L
    private var applicationDownTime = 0L
    /**
     * Hides the rendered cursor unless a mouse is available; the setter re-renders at once.
     */
    var phoneBlackout = false
    set(value) {
        field = value
        renderCursor()
    }
    /**
     * The callbacks re-render the cursor when the remote appearance version changed, then resync
     * position and phone controls; redraw; report whether any button is held; and release all held
     * buttons.
     */
    private val mouseCapture = DesktopPointerCapture(
        context,
        this,
        {
            if (refreshCursorAppearance()) {
                renderCursor()
                invalidate()
            }
            syncCursorPosition()
            updatePhoneControlMouse()
        },
        {
            renderCursor()
            invalidate()
        },
        { lastButtons != 0 },
        ::releaseMouseButtons
    )
    /**
     * When set, updatePhoneControlMouse hands it the local pointer and its answer decides whether
     * mouse buttons and scrolls go to the controls instead of the desktop.
     */
    var phoneControls: DesktopChromeWindow? = null
    internal var cursorLayer: DesktopCursorLayer? = null
    /**
     * Set when a button press starts over the phone controls; until every button is up again,
     * button changes and wheel scrolls go to the controls only.
     */
    private var mouseHeldByControls = false
    val mouseAvailable: Boolean get() = mouseCapture.available
    fun attachExternalMouse(view: View) = mouseCapture.attachExternal(view)
    fun detachExternalMouse(view: View) = mouseCapture.detachExternal(view)
    /**
     * Direct and keyboard touches use separate streams so each keeps its own contact state; both
     * accept only points inside desktopBounds.
     */
    private val directTouches = DesktopTouchStream(
        { x, y -> desktopBounds.contains(x, y) }, listener::sendTouch
    )
    private val keyboardTouches = DesktopTouchStream(
        { x, y -> desktopBounds.contains(x, y) }, listener::sendTouch
    )
    /**
     * Converts view pixels to desktop pixels; with bounds left 100 and width 800 and a desktop
     * 1600 wide, x 500 becomes (400 × 1600) / 800 = 800. Width and height are raised to 1 so empty
     * bounds do not divide by zero.
     */
    fun desktopCoordinates(x: Float, y: Float): PointF {
        val desktop = listener.desktopSize()
        return PointF(
            (x - desktopBounds.left) * desktop.x / desktopBounds.width().coerceAtLeast(1f),
            (y - desktopBounds.top) * desktop.y / desktopBounds.height().coerceAtLeast(1f)
        )
    }

    fun keyboardTouch(event: MotionEvent) = keyboardTouches.dispatch(event)

    /**
     * Coordinates passed here are already in desktop pixels and go to sendMouse unchanged;
     * relative-mouse events take the captured path, and hover exits are consumed without a move.
     */
    fun externalMouse(event: MotionEvent, x: Float, y: Float): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) return capturedMouse(event)
        if (event.actionMasked != MotionEvent.ACTION_HOVER_EXIT) sendMouse(event, PointF(x, y))
        return true
    }

    /**
     * Reports the local pointer only while this view holds pointer capture, the controls' anchor
     * shares this view's parent, the desktop pointer is not locked and the pointer has been
     * placed; otherwise the controls get null. The controls' return value is treated as "pointer
     * is over the controls".
     */
    private fun updatePhoneControlMouse(): Boolean {
        val controls = phoneControls ?: return false
        val position = if (hasPointerCapture() && controls.anchor.parent === parent && !listener.pointerLocked())
            PointF(pointerX, pointerY).takeIf { pointerInitialized } else null
        return controls.updateMouse(position)
    }

    /**
     * PointerSpeed.read is divided by 100, so a stored 100 gives a scale of 1; the scale
     * multiplies captured mouse deltas and the setter also forwards it to the touchpad.
     */
    var pointerSpeed = PointerSpeed.read(context) / 100f
    set(value) {
        field = value
        touchpad.movementScale = value
    }
    private val cursorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFAFAFA.toInt()
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
    }
    private val cursorOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xE6202228.toInt()
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val cursorPath = Path()
    private val desktopBounds = RectF()
    private var cursorImage: CursorImage? = null
    private var cursorShape = CURSOR_DEFAULT
    @Volatile
    internal var cursorAppearanceVersion = -1L
        private set
    /**
     * begin first tries to adopt the remote cursor position and, if it cannot, sends a move at the
     * local pointer so both sides agree before the gesture. Absolute moves step the local pointer,
     * clamp it and send it; relative moves are scaled from view to desktop pixels.
     */
    private val touchpad = DesktopTouchpad(
        context,
        object : DesktopTouchpad.Output {
            override fun begin(): Boolean =
                syncCursorPosition().also { synced ->
                    if (!synced) dispatchPointer(pointerX, pointerY, 0, -1)
                }
            override fun move(dx: Float, dy: Float, relative: Boolean) {
                if (relative) sendPreviewRelativePointer(dx, dy, 0, -1)
                else {
                    pointerX = clampX(pointerX + dx)
                    pointerY = clampY(pointerY + dy)
                    dispatchPointer(pointerX, pointerY, 0, -1)
                }
                invalidate()
            }
            override fun button(button: Int, pressed: Int, relative: Boolean) {
                if (relative) listener.sendRelativePointer(0f, 0f, button, pressed)
                else dispatchPointer(pointerX, pointerY, button, pressed)
            }
            override fun scroll(dx: Float, dy: Float) = listener.sendAxis(dx, dy)
        },
        { performHapticFeedback(it) }
    )
    /**
     * Local cursor in view pixels, kept inside desktopBounds by clampX and clampY.
     */
    private var pointerX = 0f
    private var pointerY = 0f
    private var pointerInitialized = false

    // Current mouse button state, keyed by the Android MotionEvent button mask.
    private var lastButtons = 0
    /**
     * True once buttons have been driven through the captured, relative path; releaseMouseButtons
     * then sends relative releases instead of absolute ones at lastMousePosition.
     */
    private var lastButtonsRelative = false
    /**
     * Bitmask of pointer ids, as 1 shl id, that went down on a hosted touch target.
     */
    private var hostedTouchIds = 0
    private var hostedTouchDownTime = 0L

    /**
     * Reloads only when cursorState differs from the stored version and returns whether it did.
     * The old bitmap is recycled before being replaced; a missing or malformed image leaves
     * cursorImage null so vector shapes are used, and a negative state gives shape 0, which
     * renderCursor treats as hidden.
     */
    private fun refreshCursorAppearance(): Boolean {
        val state = listener.cursorState()
        if (state == cursorAppearanceVersion) return false
        val image = CursorImage.from(listener.cursorImage())
        cursorImage?.recycle()
        cursorImage = image
        cursorShape = maxOf(0, state.toInt())
        cursorAppearanceVersion = state
        return true
    }

    /**
     * check throws IllegalStateException while any taskbar, direct or hosted contact remains.
     */
    fun checkInteractionIdle() {
        check(taskbarTouchIds == 0 && directTouches.contacts == 0 && hostedTouchIds == 0) {
            "Finish the current touch before changing interaction mode"
        }
    }

    /**
     * The old overlay is reset before being dropped so its held inputs are released, and the new
     * one is laid out at landscape size.
     */
    fun setGamepadOverlay(overlay: GamepadOverlay?) {
        checkInteractionIdle()
        gamepadOverlay?.reset()
        gamepadOverlay = overlay
        overlay?.layout(overlayWidth, overlayHeight)
        invalidate()
    }

    /**
     * The overlay sends keys through the listener, pointer motion through
     * sendOverlayRelativePointer, and asks for redraws through invalidate.
     */
    fun setShooterOverlay(enabled: Boolean) {
        checkInteractionIdle()
        shooterOverlay?.reset()
        shooterOverlay = if (enabled) ShooterOverlay(
            context, listener::sendKey, ::sendOverlayRelativePointer, ::invalidate
        ) else null
        shooterOverlay?.layout(overlayWidth, overlayHeight)
        invalidate()
    }

    fun setShooterNavigation(active: Boolean) {
        // Resets only on an actual change, so inputs held in the overlay are released when fingers
        // start or stop reaching it.
        if (shooterNavigation != active) shooterOverlay?.reset()
        shooterNavigation = active
        invalidate()
    }

    /**
     * overlayWidth and overlayHeight are always the long and short side; a 1080×2400 view gives
     * 2400×1080.
     */
    private val overlayWidth: Int
        get() = maxOf(width, height)

    private val overlayHeight: Int
        get() = minOf(width, height)

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Buttons are released here only when the mouse is not captured; the capture path keeps
        // its own button state.
        if (!hasFocus) {
            cancelTouchpad()
            gamepadOverlay?.reset()
            shooterOverlay?.reset()
            if (!mouseCapture.captured) releaseMouseButtons()
        }
    }

    /**
     * Unlike focus loss, this also releases pointer capture and cancels both touch streams; hosted
     * ids are dropped without sending anything to hosted targets.
     */
    fun suspendInteraction() {
        cancelTouchpad()
        gamepadOverlay?.reset()
        shooterOverlay?.reset()
        mouseCapture.release()
        directTouches.cancel()
        keyboardTouches.cancel()
        hostedTouchIds = 0
    }

    fun setTouchscreen(enabled: Boolean) {
        // Returns early when unchanged, so only a real switch requires an idle view.
        if (touchscreen == enabled) return
        checkInteractionIdle()
        cancelTouchpad()
        touchscreen = enabled
        invalidate()
    }

    /**
     * setWillNotDraw(false) makes onDraw run for the overlays, and focusability lets the view
     * receive hover and generic motion input.
     */
    init {
        setWillNotDraw(false)
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        isLongClickable = true
        setDefaultFocusHighlightEnabled(false)
    }

    /**
     * Keeps x within [left, right - 1]; bounds 0..800 allow 0..799, and a width under 1 collapses
     * the range to left.
     */
    private fun clampX(x: Float): Float =
        clamp(x, desktopBounds.left, (desktopBounds.right - 1f).coerceAtLeast(desktopBounds.left))

    private fun clampY(y: Float): Float =
        clamp(y, desktopBounds.top, (desktopBounds.bottom - 1f).coerceAtLeast(desktopBounds.top))

    /**
     * Keeps the pointer at the same fraction of the desktop; both fractions are computed before
     * the bounds are replaced. Bounds 0..800 with the pointer at 400 give 400 / 799 ≈ 0.5006,
     * which in new bounds left 100 width 1000 becomes 100 + 0.5006 × 999 ≈ 600.1. Bounds 1 pixel
     * wide or less count as the middle, 0.5.
     */
    fun setDesktopBounds(left: Int, top: Int, width: Int, height: Int) {
        val horizontal = if (desktopBounds.width() > 1f)
            (pointerX - desktopBounds.left) / (desktopBounds.width() - 1f) else 0.5f
        val vertical = if (desktopBounds.height() > 1f)
            (pointerY - desktopBounds.top) / (desktopBounds.height() - 1f) else 0.5f
        desktopBounds.set(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat())
        if (pointerInitialized) {
            pointerX = clampX(left + horizontal * (width - 1).coerceAtLeast(0))
            pointerY = clampY(top + vertical * (height - 1).coerceAtLeast(0))
        }
        invalidate()
    }

    /**
     * Buttons are released before moving so the jump to the centre is never sent as a drag.
     */
    fun recenterPointer() {
        cancelTouchpad()
        releaseMouseButtons()
        pointerX = desktopBounds.centerX()
        pointerY = desktopBounds.centerY()
        pointerInitialized = true
        dispatchPointer(pointerX, pointerY, 0, -1)
        invalidate()
    }

    /**
     * Bounds default to the whole view if never set. In portrait the overlay point (ox, oy) maps
     * to view (width - oy, ox), so overlay (0, 0) is the view's top right corner.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (desktopBounds.isEmpty) setDesktopBounds(0, 0, width, height)
        overlayToView.reset()
        if (height > width) {
            overlayToView.setRotate(90f)
            overlayToView.postTranslate(width.toFloat(), 0f)
        }
        overlayToView.invert(viewToOverlay)
        gamepadOverlay?.layout(overlayWidth, overlayHeight)
        shooterOverlay?.layout(overlayWidth, overlayHeight)
        if (!pointerInitialized) {
            pointerX = desktopBounds.centerX()
            pointerY = desktopBounds.centerY()
            pointerInitialized = true
        } else {
            pointerX = clampX(pointerX)
            pointerY = clampY(pointerY)
        }
    }

    /**
     * Overlays are drawn in overlay space between save and restore; the cursor is not drawn on
     * this canvas but pushed to cursorLayer on every frame.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val checkpoint = canvas.save()
        canvas.concat(overlayToView)
        gamepadOverlay?.draw(canvas)
        if (!shooterNavigation) shooterOverlay?.draw(canvas)
        canvas.restoreToCount(checkpoint)
        renderCursor()
    }

    /**
     * x and y are fractions of the desktop; 1 maps to right - 1, and with bounds left 0 width 800,
     * x 0.5 gives 399.5.
     */
    fun updateRemoteCursor(x: Float, y: Float) {
        pointerX = desktopBounds.left + x * (desktopBounds.width() - 1f).coerceAtLeast(0f)
        pointerY = desktopBounds.top + y * (desktopBounds.height() - 1f).coerceAtLeast(0f)
        pointerInitialized = true
        refreshCursorAppearance()
        renderCursor()
    }

    fun scrollBy(dx: Float, dy: Float) = listener.sendAxis(dx, dy)

    /**
     * Inverse of updateRemoteCursor, clamped to 0..1.
     */
    fun normalizedPointer(): PointF = PointF(
        ((pointerX - desktopBounds.left) /
            (desktopBounds.width() - 1f).coerceAtLeast(1f)).coerceIn(0f, 1f),
        ((pointerY - desktopBounds.top) /
            (desktopBounds.height() - 1f).coerceAtLeast(1f)).coerceIn(0f, 1f)
    )

    /**
     * Does nothing until a layer is attached and bounds exist. The cursor size follows the desktop
     * height, 1080 / 38 ≈ 28.4, clamped to 21..38, so a 720-pixel desktop gets 21. The dirty
     * rectangle is relative to the hotspot and grown by 3 pixels on each side for the outline;
     * vector shapes use a fixed box of -size to 1.1 × size. A hidden cursor passes a null
     * rectangle and draws nothing.
     */
    private fun renderCursor() {
        val layer = cursorLayer ?: return
        if (desktopBounds.isEmpty) return
        val desktop = listener.desktopSize()
        val visible = (!phoneBlackout || mouseAvailable) && pointerInitialized && cursorShape != 0 &&
                !listener.pointerLocked() &&
                (!touchscreen || mouseAvailable || listener.remotePointerActive())
        val cursorSize = (desktop.y / 38f).coerceIn(21f, 38f)
        val desktopX = (pointerX - desktopBounds.left) * desktop.x / desktopBounds.width()
        val desktopY = (pointerY - desktopBounds.top) * desktop.y / desktopBounds.height()
        val dirty = if (visible) {
            val bounds = cursorImage?.bounds(cursorSize)
                ?: RectF(-cursorSize, -cursorSize, cursorSize * 1.1f, cursorSize * 1.1f)
            bounds.inset(-3f, -3f)
            bounds
        } else null
        layer.update(
            desktop.x, desktop.y, dirty, desktopX, desktopY,
            cursorImage ?: cursorShape, cursorSize
        ) { cursor ->
            if (visible) drawPointer(cursor, 0f, 0f, cursorSize)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mouseCapture.start()
    }

    /**
     * Resetting the version to -1 makes the cursor image decode again after the next attach.
     */
    override fun onDetachedFromWindow() {
        mouseCapture.stop()
        cancelTouchpad()
        cursorImage?.recycle()
        cursorImage = null
        cursorAppearanceVersion = -1
        gamepadOverlay?.reset()
        shooterOverlay?.reset()
        directTouches.cancel()
        keyboardTouches.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * A remote cursor image always wins over the vector shapes; the outline width set here serves
     * the arrow, while text and resize shapes set their own in strokeCursor.
     */
    private fun drawPointer(canvas: Canvas, x: Float, y: Float, size: Float) {
        cursorOutlinePaint.strokeWidth = maxOf(1.2f, size * 0.06f)
        cursorImage?.let {
            it.draw(canvas, x, y, size)
            return
        }
        val shape = cursorShape
        when {
            shape.isTextShape() -> drawTextPointer(canvas, cursorPaint, x, y, size)
            shape.isResizeShape() -> drawResizePointer(canvas, cursorPaint, x, y, size, shape)
            else -> drawArrowPointer(canvas, cursorPaint, x, y, size)
        }
    }

    /**
     * Sized from this view's height rather than the desktop, and always drawn as the arrow.
     */
    fun drawControlMouse(canvas: Canvas, x: Float, y: Float) {
        val size = (height / 38f).coerceIn(21f, 38f)
        cursorOutlinePaint.strokeWidth = size.times(0.06f).coerceAtLeast(1.2f)
        drawArrowPointer(canvas, cursorPaint, x, y, size)
    }

    /**
     * (x, y) is the arrow tip and so the hotspot; the other points scale with size, and the path
     * is filled first, then outlined.
     */
    private fun drawArrowPointer(
        canvas: Canvas, fill: Paint, x: Float, y: Float, size: Float
    ) {
        cursorPath.reset()
        cursorPath.moveTo(x, y)
        cursorPath.lineTo(x, y + size * 0.91f)
        cursorPath.lineTo(x + size * 0.25f, y + size * 0.70f)
        cursorPath.lineTo(x + size * 0.43f, y + size * 1.03f)
        cursorPath.lineTo(x + size * 0.59f, y + size * 0.95f)
        cursorPath.lineTo(x + size * 0.40f, y + size * 0.62f)
        cursorPath.lineTo(x + size * 0.78f, y + size * 0.57f)
        cursorPath.close()
        canvas.drawPath(cursorPath, fill)
        canvas.drawPath(cursorPath, cursorOutlinePaint)
    }

    /**
     * An I-beam centred on (x, y), 0.96 × size tall with caps 0.36 × size wide, turned 90 degrees
     * for the vertical-text shape.
     */
    private fun drawTextPointer(
        canvas: Canvas, fill: Paint, x: Float, y: Float, size: Float
    ) {
        canvas.save()
        canvas.translate(x, y)
        if (cursorShape == CURSOR_VERTICAL_TEXT) canvas.rotate(90f)
        val bar = size * 0.48f
        val cap = size * 0.18f
        cursorPath.reset()
        cursorPath.moveTo(0f, -bar)
        cursorPath.lineTo(0f, bar)
        cursorPath.moveTo(-cap, -bar)
        cursorPath.lineTo(cap, -bar)
        cursorPath.moveTo(-cap, bar)
        cursorPath.lineTo(cap, bar)
        strokeCursor(canvas, fill, size)
        canvas.restore()
    }

    /**
     * A double-headed arrow centred on (x, y); the shape number picks the angle, and shapes not
     * listed are drawn at 90 degrees.
     */
    private fun drawResizePointer(
        canvas: Canvas, fill: Paint, x: Float, y: Float, size: Float, shape: Int
    ) {
        val angle = when (shape) {
            18, 25, 26, 30 -> 0f
            21, 23, 29 -> 45f
            20, 24, 28 -> -45f
            else -> 90f
        }
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(angle)
        val span = size * 0.44f
        val head = size * 0.20f
        cursorPath.reset()
        cursorPath.moveTo(-span, 0f)
        cursorPath.lineTo(span, 0f)
        cursorPath.moveTo(-span + head, -head)
        cursorPath.lineTo(-span, 0f)
        cursorPath.lineTo(-span + head, head)
        cursorPath.moveTo(span - head, -head)
        cursorPath.lineTo(span, 0f)
        cursorPath.lineTo(span - head, head)
        strokeCursor(canvas, fill, size)
        canvas.restore()
    }

    /**
     * The outline is 2 pixels wider and drawn first, so a rim shows on both sides of the light
     * stroke. The shared fill paint is put back to FILL because the arrow shape fills with it.
     */
    private fun strokeCursor(canvas: Canvas, fill: Paint, size: Float) {
        val stroke = maxOf(1.2f, size * 0.055f)
        cursorOutlinePaint.strokeWidth = stroke + 2f
        canvas.drawPath(cursorPath, cursorOutlinePaint)
        fill.style = Paint.Style.STROKE
        fill.strokeWidth = stroke
        canvas.drawPath(cursorPath, fill)
        fill.style = Paint.Style.FILL
    }

    /**
     * Relative-mouse input takes the captured path; other mouse-like input is absolute, and
     * everything else is treated as fingers.
     */
    private fun handleMotion(event: MotionEvent): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) return capturedMouse(event)
        traceMotion(event)
        if (isMouseLike(event)) sendMouse(event) else routeFinger(event)
        return true
    }

    /**
     * A new gesture clears the taskbar set. A pointer landing on the taskbar and not on a hosted
     * target joins taskbar ids; otherwise, when it is the only application pointer, it starts a
     * new application down time. Each group then receives its own subset event: taskbar pointers
     * go straight to direct touches, application pointers to the shooter overlay, gamepad overlay
     * or sendTouch. Example: finger 0 on the application and finger 1 landing on the taskbar give
     * the taskbar a DOWN and the application a MOVE.
     */
    private fun routeFinger(event: MotionEvent) {
        val action = event.actionMasked
        val actionBit = 1 shl event.getPointerId(event.actionIndex)
        if (action == MotionEvent.ACTION_DOWN) taskbarTouchIds = 0
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (!listener.isHostedTouchTarget(event.getX(event.actionIndex), event.getY(event.actionIndex)) &&
                listener.isTaskbarTarget(event.getX(event.actionIndex), event.getY(event.actionIndex))
            ) {
                if (taskbarTouchIds == 0) taskbarDownTime = event.eventTime
                taskbarTouchIds = taskbarTouchIds or actionBit
            } else if ((0 until event.pointerCount).count {
                    (1 shl event.getPointerId(it)) and taskbarTouchIds == 0
                } == 1) applicationDownTime = event.eventTime
        }
        val allIds = (0 until event.pointerCount)
            .fold(0) { ids, index -> ids or (1 shl event.getPointerId(index)) }
        if (taskbarTouchIds != 0) {
            val taskbar = subsetTouchEvent(event, taskbarTouchIds, taskbarDownTime)
            try {
                sendDirectTouch(taskbar)
            } finally {
                taskbar.recycle()
            }
        }
        val applicationIds = allIds and taskbarTouchIds.inv()
        if (applicationIds != 0) {
            val application = subsetTouchEvent(event, applicationIds, applicationDownTime)
            try {
                // && binds tighter than ||, so events are mapped into overlay space when a gamepad
                // overlay exists or when the shooter overlay is active and not navigating.
                if (gamepadOverlay != null || shooterOverlay != null && !shooterNavigation) {
                    application.transform(viewToOverlay)
                }
                val shooter = shooterOverlay
                if (shooter != null && !shooterNavigation) shooter.route(application)
                else {
                    val gamepad = gamepadOverlay
                    if (gamepad != null) gamepad.route(application) else sendTouch(application)
                }
            } finally {
                application.recycle()
            }
        }
        // Bits are cleared only after dispatch, so the subset event still carries the lifting
        // pointer with its UP action.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            taskbarTouchIds = taskbarTouchIds and actionBit.inv()
        if (action == MotionEvent.ACTION_CANCEL) taskbarTouchIds = 0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = handleMotion(event)
    /**
     * Only mouse-like generic motion is handled here, so other sources keep the default behaviour.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        if (isMouseLike(event)) handleMotion(event) else super.onGenericMotionEvent(event)

    override fun onHoverEvent(event: MotionEvent): Boolean {
        if (!isMouseLike(event)) return super.onHoverEvent(event)
        // Hover exits are consumed without a move, so the desktop cursor stays where it was.
        if (event.actionMasked == MotionEvent.ACTION_HOVER_EXIT) {
            traceMotion(event)
            return true
        }
        return handleMotion(event)
    }

    override fun onPointerCaptureChange(captured: Boolean) {
        super.onPointerCaptureChange(captured)
        mouseCaptureChanged(this, captured)
    }

    /**
     * Also called for external views attached through attachExternalMouse, so the capture helper
     * can track which view holds capture.
     */
    fun mouseCaptureChanged(view: View, captured: Boolean) {
        mouseCapture.changed(view)
        invalidate()
    }

    override fun onCapturedPointerEvent(event: MotionEvent): Boolean = capturedMouse(event)

    /**
     * A wheel step of 1 on AXIS_VSCROLL sends -48. Moves send every historical sample before the
     * current one, each as a relative delta. On a button change the cursor is resynced and the
     * controls are checked; a press that starts over the controls keeps them in charge until all
     * buttons are up. The controls get 0 when primary goes down over them, 3 on cancel and 1
     * otherwise; other button changes go to the desktop as relative presses.
     */
    fun capturedMouse(event: MotionEvent): Boolean {
        traceMotion(event)
        // Switching from the absolute path first releases buttons pressed there, so a press and
        // its release never use different paths.
        if (!lastButtonsRelative) releaseMouseButtons()
        lastButtonsRelative = true
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_SCROLL) {
            if (mouseHeldByControls || lastButtons == 0 && updatePhoneControlMouse()) return true
            // Wheel axes are inverted before they are sent to the desktop.
            listener.sendAxis(
                -event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 48f,
                -event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 48f
            )
            return true
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (index in 0 until event.historySize) {
                sendPhysicalMouseMotion(event.getHistoricalX(index), event.getHistoricalY(index))
            }
            sendPhysicalMouseMotion(event.x, event.y)
        }
        val buttons = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) 0
            else event.buttonState
        if (buttons != lastButtons) {
            syncCursorPosition()
            val overControls = updatePhoneControlMouse()
            if (lastButtons == 0) mouseHeldByControls = overControls
            if (mouseHeldByControls) {
                if (buttons and MotionEvent.BUTTON_PRIMARY !=
                    lastButtons and MotionEvent.BUTTON_PRIMARY
                ) {
                    phoneControls?.mouseTouch(when {
                        buttons and MotionEvent.BUTTON_PRIMARY != 0 && overControls -> MotionEvent.ACTION_DOWN
                        action == MotionEvent.ACTION_CANCEL -> MotionEvent.ACTION_CANCEL
                        else -> MotionEvent.ACTION_UP
                    })
                }
                lastButtons = buttons
                if (buttons == 0) mouseHeldByControls = false
                return true
            }
        }
        syncButton(0f, 0f, buttons, MotionEvent.BUTTON_PRIMARY, BTN_LEFT, relative = true)
        syncButton(0f, 0f, buttons, MotionEvent.BUTTON_SECONDARY, BTN_RIGHT, relative = true)
        syncButton(0f, 0f, buttons, MotionEvent.BUTTON_TERTIARY, BTN_MIDDLE, relative = true)
        lastButtons = buttons
        return true
    }

    /**
     * When the controls hold the mouse they get ACTION_CANCEL and lastButtons is cleared first, so
     * no desktop releases follow; otherwise each held button is released through the path it was
     * pressed on.
     */
    private fun releaseMouseButtons() {
        if (mouseHeldByControls) {
            phoneControls?.mouseTouch(MotionEvent.ACTION_CANCEL)
            mouseHeldByControls = false
            lastButtons = 0
        }
        for (entry in listOf(
            MotionEvent.BUTTON_PRIMARY to BTN_LEFT,
            MotionEvent.BUTTON_SECONDARY to BTN_RIGHT,
            MotionEvent.BUTTON_TERTIARY to BTN_MIDDLE
        )) {
            if (lastButtons and entry.first == 0) continue
            if (lastButtonsRelative) listener.sendRelativePointer(0f, 0f, entry.second, 0)
            else listener.sendPointer(lastMousePosition.x, lastMousePosition.y, entry.second, 0)
        }
        lastButtons = 0
        mouseContactWithoutButtons = false
    }

    /**
     * Unlike touchpad motion, the delta is not scaled by the preview size, only by pointerSpeed.
     */
    private fun sendPhysicalMouseMotion(deltaX: Float, deltaY: Float) {
        listener.sendRelativePointer(deltaX * pointerSpeed, deltaY * pointerSpeed, 0, -1)
    }

    /**
     * The system pointer is hidden for mouse-like input so only the rendered desktop cursor shows.
     */
    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon? =
        if (isMouseLike(event)) PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL)
        else super.onResolvePointerIcon(event, pointerIndex)

    // Last absolute desktop position, used to release buttons outside pointer capture.
    private var lastMousePosition = PointF()
    /**
     * Cleared on up, cancel and releaseMouseButtons, so the added primary press lasts only for one
     * contact.
     */
    private var mouseContactWithoutButtons = false

    /**
     * Clamps to [0, size - 1]; on a 1920-wide desktop, x 2000 becomes 1919, which
     * updateRemoteCursor gets as 1919 / 1919 = 1. The move is sent before any button change so a
     * press lands at the new position.
     */
    private fun sendMouse(event: MotionEvent, desktop: PointF = desktopCoordinates(event.x, event.y)) {
        // Switching from the captured path first releases buttons pressed there, so a press and
        // its release never use different paths.
        if (lastButtonsRelative) releaseMouseButtons()
        lastButtonsRelative = false
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_SCROLL) {
            listener.sendAxis(
                -event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 48f,
                -event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 48f
            )
            return
        }
        val size = listener.desktopSize()
        val x = desktop.x.coerceIn(0f, (size.x - 1).coerceAtLeast(0).toFloat())
        val y = desktop.y.coerceIn(0f, (size.y - 1).coerceAtLeast(0).toFloat())
        lastMousePosition = PointF(x, y)
        updateRemoteCursor(x / (size.x - 1).coerceAtLeast(1), y / (size.y - 1).coerceAtLeast(1))
        invalidate()
        val actionButtons = event.buttonState
        // A contact that starts without any button is treated as a primary press.
        if (action == MotionEvent.ACTION_DOWN) mouseContactWithoutButtons = actionButtons == 0
        val buttons = if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mouseContactWithoutButtons = false
            0
        } else if (mouseContactWithoutButtons) actionButtons or MotionEvent.BUTTON_PRIMARY
        else actionButtons
        listener.sendPointer(x, y, 0, -1)
        syncButton(x, y, buttons, MotionEvent.BUTTON_PRIMARY, BTN_LEFT)
        syncButton(x, y, buttons, MotionEvent.BUTTON_SECONDARY, BTN_RIGHT)
        syncButton(x, y, buttons, MotionEvent.BUTTON_TERTIARY, BTN_MIDDLE)
        lastButtons = buttons
    }

    /**
     * Sends only when this button differs from lastButtons; callers update lastButtons after all
     * three buttons are checked.
     */
    private fun syncButton(
        x: Float, y: Float, buttons: Int, mask: Int, evdevButton: Int,
        relative: Boolean = false
    ) {
        val pressed = buttons and mask != 0
        if (pressed == (lastButtons and mask != 0)) return
        if (relative) listener.sendRelativePointer(0f, 0f, evdevButton, if (pressed) 1 else 0)
        else listener.sendPointer(x, y, evdevButton, if (pressed) 1 else 0)
    }

    /**
     * Pointers landing on hosted targets are collected and forwarded as their own subset event,
     * with bits cleared after dispatch so the lifting pointer is included. The full event, hosted
     * pointers included, then goes to the direct stream or the touchpad together with the hosted
     * mask.
     */
    private fun sendTouch(event: MotionEvent) {
        val action = event.actionMasked
        val actionBit = 1 shl event.getPointerId(event.actionIndex)
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (listener.isHostedTouchTarget(event.getX(event.actionIndex), event.getY(event.actionIndex))) {
                if (hostedTouchIds == 0) hostedTouchDownTime = event.eventTime
                hostedTouchIds = hostedTouchIds or actionBit
            }
        }
        if (hostedTouchIds != 0) {
            val hosted = subsetTouchEvent(event, hostedTouchIds, hostedTouchDownTime)
            try {
                listener.sendHostedTouch(hosted)
            } finally {
                hosted.recycle()
            }
        }
        when (action) {
            MotionEvent.ACTION_UP -> hostedTouchIds = hostedTouchIds and actionBit.inv()
            MotionEvent.ACTION_CANCEL -> hostedTouchIds = 0
            MotionEvent.ACTION_POINTER_UP -> hostedTouchIds = hostedTouchIds and actionBit.inv()
        }
        if (touchscreen) sendDirectTouch(event)
        else touchpad.motion(event, hostedTouchIds)
    }

    private fun sendDirectTouch(event: MotionEvent) = directTouches.dispatch(event, hostedTouchIds)

    /**
     * Builds a new event holding only the pointers in ids, with its own downTime; callers must
     * recycle it. A down or up of a pointer outside ids becomes MOVE, and the pointer index is
     * renumbered within the subset: pointers [0, 1, 2] with mask 0b101 and pointer 2 landing give
     * indexes [0, 2] and POINTER_DOWN with index 1.
     */
    private fun subsetTouchEvent(event: MotionEvent, ids: Int, downTime: Long): MotionEvent {
        val changedIndex = event.actionIndex
        val changedId = event.getPointerId(changedIndex)
        val changedBit = 1 shl changedId
        val indexes = (0 until event.pointerCount).filter {
            (1 shl event.getPointerId(it)) and ids != 0
        }
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                if (ids and changedBit == 0) MotionEvent.ACTION_MOVE
                else if (indexes.size == 1) MotionEvent.ACTION_DOWN
                else MotionEvent.ACTION_POINTER_DOWN or
                    (indexes.indexOf(changedIndex) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                if (ids and changedBit == 0) MotionEvent.ACTION_MOVE
                else if (indexes.size == 1) MotionEvent.ACTION_UP
                else MotionEvent.ACTION_POINTER_UP or
                    (indexes.indexOf(changedIndex) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            MotionEvent.ACTION_CANCEL -> MotionEvent.ACTION_CANCEL
            else -> MotionEvent.ACTION_MOVE
        }
        val properties = indexes.map { index ->
            MotionEvent.PointerProperties().also { event.getPointerProperties(index, it) }
        }.toTypedArray()
        val coordinates = indexes.map { index ->
            MotionEvent.PointerCoords().also { event.getPointerCoords(index, it) }
        }.toTypedArray()
        return MotionEvent.obtain(
            downTime, event.eventTime, action, indexes.size, properties, coordinates,
            event.metaState, event.buttonState, event.xPrecision, event.yPrecision, event.deviceId,
            event.edgeFlags, event.source, event.flags
        )
    }

    private fun cancelTouchpad() = touchpad.cancel()

    /**
     * Returns false when the remote pointer is active without a mouse or no position is known.
     * Otherwise it adopts the clamped position, re-rendering only when it moved, and returns true
     * even if nothing changed.
     */
    private fun syncCursorPosition(): Boolean {
        if (listener.remotePointerActive() && !mouseAvailable) return false
        val cursor = listener.cursorPosition() ?: return false
        val x = clampX(cursor.x)
        val y = clampY(cursor.y)
        if (!pointerInitialized || pointerX != x || pointerY != y) {
            pointerX = x
            pointerY = y
            pointerInitialized = true
            renderCursor()
            invalidate()
        }
        return true
    }

    /**
     * Overlay space is rotated in portrait, so the preview sides are swapped to match the
     * overlay's x and y axes.
     */
    private fun sendOverlayRelativePointer(dx: Float, dy: Float, button: Int, pressed: Int) {
        val rotated = height > width
        sendPreviewRelativePointer(dx, dy, button, pressed,
            if (rotated) desktopBounds.height() else desktopBounds.width(),
            if (rotated) desktopBounds.width() else desktopBounds.height())
    }

    /**
     * Scales view deltas to desktop pixels; with an 800-wide preview and a 1600-wide desktop, dx
     * 10 becomes 20.
     */
    private fun sendPreviewRelativePointer(
        dx: Float,
        dy: Float,
        button: Int,
        pressed: Int,
        previewWidth: Float = desktopBounds.width(),
        previewHeight: Float = desktopBounds.height()
    ) {
        val size = listener.desktopSize()
        listener.sendRelativePointer(
            dx * size.x / previewWidth.coerceAtLeast(1f),
            dy * size.y / previewHeight.coerceAtLeast(1f), button, pressed
        )
    }

    /**
     * Clamps into desktopBounds before converting, so sent coordinates never leave the desktop.
     */
    private fun dispatchPointer(x: Float, y: Float, button: Int, pressed: Int) {
        val desktop = desktopCoordinates(clampX(x), clampY(y))
        listener.sendPointer(desktop.x, desktop.y, button, pressed)
        invalidate()
    }

    // Hook for inspecting incoming motion events; intentionally does nothing.
    private fun traceMotion(event: MotionEvent) {}

    /**
     * Holds a remote cursor bitmap with its hotspot; visibleExtent is the larger side of the
     * opaque area and visibleBounds that area relative to the hotspot, so the opaque part is
     * scaled to span size.
     */
    private class CursorImage(
        private val bitmap: Bitmap,
        private val hotspotX: Int,
        private val hotspotY: Int,
        private val visibleExtent: Int,
        private val visibleBounds: RectF
    ) {
        private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        fun recycle() = bitmap.recycle()

        /**
         * Scales the opaque area around the hotspot; an extent of 32 at size 28 gives scale 0.875.
         */
        fun bounds(size: Float): RectF {
            val scale = size / visibleExtent
            return RectF(
                visibleBounds.left * scale, visibleBounds.top * scale,
                visibleBounds.right * scale, visibleBounds.bottom * scale
            )
        }

        /**
         * Drawing at minus the hotspot after translating puts the hotspot exactly on (x, y).
         */
        fun draw(canvas: Canvas, x: Float, y: Float, size: Float) {
            val scale = size / visibleExtent
            canvas.save()
            canvas.translate(x, y)
            canvas.scale(scale, scale)
            canvas.drawBitmap(
                bitmap, -hotspotX.toFloat(), -hotspotY.toFloat(), bitmapPaint
            )
            canvas.restore()
        }

        companion object {
            /**
             * Returns null when the array is shorter than 6, a side is not positive, or the length
             * is not 5 + width × height. Pixels with non-zero alpha in the top byte form the
             * opaque box with exclusive maxima, so opaque columns 4..19 give minX 4 and maxX 20. A
             * fully transparent image uses its larger side as the extent.
             */
            fun from(encoded: IntArray?): CursorImage? {
                if (encoded == null || encoded.size < 6) return null
                val width = encoded[1]
                val height = encoded[2]
                if (width <= 0 || height <= 0) return null
                if (encoded.size != 5 + width * height) return null
                var minX = width
                var minY = height
                var maxX = 0
                var maxY = 0
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        if (encoded[5 + y * width + x] ushr 24 != 0) {
                            minX = minOf(minX, x)
                            minY = minOf(minY, y)
                            maxX = maxOf(maxX, x + 1)
                            maxY = maxOf(maxY, y + 1)
                        }
                    }
                }
                // Extent of the non-transparent pixels; the whole image when none are visible.
                val visibleExtent = if (maxX > minX && maxY > minY) {
                    maxOf(maxX - minX, maxY - minY)
                } else maxOf(width, height)
                return CursorImage(
                    bitmap = Bitmap.createBitmap(encoded, 5, width, width, height, Bitmap.Config.ARGB_8888),
                    hotspotX = encoded[3],
                    hotspotY = encoded[4],
                    visibleExtent = visibleExtent,
                    visibleBounds = RectF(
                        (minX - encoded[3]).toFloat(), (minY - encoded[4]).toFloat(),
                        (maxX - encoded[3]).toFloat(), (maxY - encoded[4]).toFloat()
                    )
                )
            }
        }
    }

    companion object {
        const val BTN_LEFT = 272
        const val BTN_RIGHT = 273
        const val BTN_MIDDLE = 274
        private const val CURSOR_DEFAULT = 1
        private const val CURSOR_TEXT = 9
        private const val CURSOR_VERTICAL_TEXT = 10
        /**
         * When min exceeds max the result is min; clamp(5, 10, 3) returns 10.
         */
        private fun clamp(value: Float, min: Float, max: Float) =
            maxOf(min, minOf(max, value))

        /**
         * The tool type at the action index is checked, so a mouse-source event with a finger tool
         * stays a finger event.
         */
        fun isMouseLike(event: MotionEvent): Boolean {
            val tool = event.getToolType(event.actionIndex)
            return tool == MotionEvent.TOOL_TYPE_MOUSE ||
                event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE) ||
                event.isFromSource(InputDevice.SOURCE_MOUSE) && tool != MotionEvent.TOOL_TYPE_FINGER
        }

        private fun Int.isTextShape(): Boolean =
            this == CURSOR_TEXT || this == CURSOR_VERTICAL_TEXT

        /**
         * Shapes 18 through 31, inclusive, are drawn as resize arrows.
         */
        private fun Int.isResizeShape(): Boolean =
            this in 18..31
    }
}
