/*
 * Shows part of a hosted app surface over the desktop and passes pointer input on it back to the
 * app. The outer object holds the shared state: the placement, the visibility flag and the closed
 * flag, which are volatile because the GL side reads them. The outer object also maps desktop
 * mouse and touch events into the hosted surface's pixel space and sends them to it as
 * MotionEvents. Graphics runs with a current GL context and attaches its SurfaceTexture-backed
 * surface as the hosted view's output when it is created. On each frame, call Graphics.update,
 * then framePlacement, then draw with the placement it returns.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import top.drararen.blackbox.app.hosted.HostedSurfaceView

/**
 * Renders a hosted surface at the desktop's size, shows a chosen region of it
 * on top of the desktop and forwards mouse and touch input inside that region
 * back to the hosted surface.
 */
class DesktopImeOverlay(
    private val activity: Activity,
    private val source: HostedSurfaceView,
    private val desktopSize: () -> Point,
    private val wakeRenderer: () -> Unit,
) : AutoCloseable {
    /**
     * Source is in hosted-surface pixels (sourceSize), and destination is in the current desktop's
     * pixels.
     */
    data class Placement(val source: RectF, val destination: RectF)

    private val metrics = activity.resources.displayMetrics
    /**
     * Read once, so the hosted surface and texture buffer keep this size even if the desktop is
     * resized later.
     */
    val sourceSize = desktopSize()
    /**
     * For example, 1920x1080 at density 2 gives landscape, 960x540 dp and a smallest width of 540.
     */
    private val configuration = Configuration(activity.resources.configuration).apply {
        orientation = if (sourceSize.x >= sourceSize.y)
            Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        screenWidthDp = (sourceSize.x / metrics.density).toInt()
        screenHeightDp = (sourceSize.y / metrics.density).toInt()
        smallestScreenWidthDp = min(screenWidthDp, screenHeightDp)
    }

    /**
     * Maps active touch ids to source-space coordinates, and the keys are sorted, so pointer
     * indices follow ascending id order.
     */
    private val contacts = TreeMap<Int, MotionEvent.PointerCoords>()
    private var mouseDown = 0L
    private var touchDown = 0L
    /**
     * While true, every pointer event is forwarded, even outside the destination, until the left
     * button is released.
     */
    private var mouseCaptured = false
    /**
     * Placements are snapshotted at gesture start, so the mapping stays fixed if the placement
     * changes mid-gesture.
     */
    private var mousePlacement: Placement? = null
    private var touchPlacement: Placement? = null

    @Volatile var placement = Placement(RectF(), RectF())
        private set
    @Volatile var visible = false
        private set
    @Volatile var closed = false
        private set

    /**
     * The region is in source pixels and is scaled by desktop/source size; for a 1920x1080 source
     * on a 960x540 desktop, region (100,100,300,200) gets destination (50,50,150,100).
     */
    fun update(region: RectF) {
        if (closed) return
        val size = desktopSize()
        val scaleX = size.x.toFloat() / sourceSize.x
        val scaleY = size.y.toFloat() / sourceSize.y
        placement = Placement(
            RectF(region),
            RectF(region.left * scaleX, region.top * scaleY, region.right * scaleX, region.bottom * scaleY),
        )
    }

    fun setVisible(show: Boolean) {
        if (closed || visible == show) return
        // Gestures are cancelled while visible is still true, because touch() ignores everything
        // once hidden and its contacts would never be cleared.
        if (!show) cancelGestures()
        visible = show
        wakeRenderer()
    }

    /**
     * Maps linearly without clamping; with destination (50,50,150,100) and source
     * (100,100,300,200), desktop x=100 becomes 100+50*200/100=200.
     */
    private fun coordinates(x: Float, y: Float, p: Placement) =
        MotionEvent.PointerCoords().apply {
            this.x = p.source.left +
                (x - p.destination.left) * p.source.width() / p.destination.width()
            this.y = p.source.top +
                (y - p.destination.top) * p.source.height() / p.destination.height()
            pressure = 1f
            size = 1f
        }

    /**
     * Returns whether the event is consumed. A left press inside starts capture, and events
     * outside pass through. Non-press events inside are consumed, but they are only forwarded
     * while captured.
     */
    fun pointer(x: Float, y: Float, button: Int, pressed: Int): Boolean {
        if (!visible || placement.source.isEmpty()) return false
        val inside = placement.destination.contains(x, y)
        // pressed is 1 on press and 0 on release.
        if (pressed == 1 && button == DesktopInputView.BTN_LEFT &&
            inside
        ) {
            mouseCaptured = true
            mouseDown = SystemClock.uptimeMillis()
            mousePlacement = placement
            mouseMotion(MotionEvent.ACTION_DOWN, x, y)
            return true
        }
        return if (mouseCaptured) {
            mouseMotion(
                when {
                    // Only a left release ends the gesture; any other button or motion becomes a
                    // move.
                    pressed == 0 &&
                        button == DesktopInputView.BTN_LEFT -> MotionEvent.ACTION_UP
                    else -> MotionEvent.ACTION_MOVE
                },
                x,
                y,
            )
            if (pressed == 0 && button == DesktopInputView.BTN_LEFT) {
                mouseCaptured = false
                mousePlacement = null
            }
            true
        } else inside
    }

    /**
     * Sends a single-pointer event labelled as touchscreen, and recycles it in finally even if
     * sending throws.
     */
    private fun mouseMotion(action: Int, x: Float, y: Float) {
        val p = mousePlacement ?: return
        val coordinates = coordinates(x, y, p)
        val event = MotionEvent.obtain(
            mouseDown,
            SystemClock.uptimeMillis(),
            action,
            coordinates.x,
            coordinates.y,
            0,
        ).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
        try {
            source.sendMotionEvent(event)
        } finally {
            event.recycle()
        }
    }

    /**
     * A new contact is accepted only as ACTION_DOWN inside the destination. Other actions for
     * unknown ids are refused, so the caller gets false.
     */
    fun touch(id: Int, action: Int, x: Float, y: Float): Boolean {
        if (!visible) return false
        if (action == MotionEvent.ACTION_DOWN) {
            if (!placement.destination.contains(x, y)) return false
            // The first finger fixes the down time and placement for the whole multi-touch
            // gesture.
            if (contacts.isEmpty()) {
                touchDown = SystemClock.uptimeMillis()
                touchPlacement = placement
            }
        } else if (id !in contacts) return false
        val p = touchPlacement ?: return false
        // Stored before the event is built, so a new pointer is included on down and a lifting
        // pointer's last position on up.
        contacts[id] = coordinates(x, y, p)

        val ids = contacts.keys.toList()
        val pointer = ids.indexOf(id)
        // For ids [2,5] with finger 5 lifting, the index is 1, giving ACTION_POINTER_UP with index
        // 1; a lone contact keeps plain UP/DOWN, and MOVE and CANCEL pass unchanged.
        val masked = when {
            action == MotionEvent.ACTION_DOWN && ids.size != 1 ->
                MotionEvent.ACTION_POINTER_DOWN or (pointer shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            action == MotionEvent.ACTION_UP && ids.size != 1 ->
                MotionEvent.ACTION_POINTER_UP or (pointer shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            else -> action
        }
        val properties = ids.map {
            MotionEvent.PointerProperties().apply {
                this.id = it
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }.toTypedArray()
        val coordinates = ids.map(contacts::getValue).toTypedArray()
        // Every contact is sent in id order, with zero meta, button, device, edge and flag values
        // and a precision of 1.
        val event = MotionEvent.obtain(
            touchDown,
            SystemClock.uptimeMillis(),
            masked,
            ids.size,
            properties,
            coordinates,
            0,
            0,
            1f,
            1f,
            0,
            0,
            InputDevice.SOURCE_TOUCHSCREEN,
            0,
        )
        try {
            source.sendMotionEvent(event)
        } finally {
            event.recycle()
        }
        // Contacts are dropped only after sending. When none remain, the placement is released so
        // the next gesture takes a fresh snapshot.
        if (action == MotionEvent.ACTION_UP) contacts.remove(id)
        if (action == MotionEvent.ACTION_CANCEL) contacts.clear()
        if (contacts.isEmpty()) touchPlacement = null
        return true
    }

    /**
     * Posted to the UI thread, where closed is checked again, so a close that happens first
     * prevents attaching.
     */
    fun attach(surface: Surface) {
        activity.runOnUiThread {
            if (!closed) source.setOutputSurface(
                surface,
                sourceSize.x,
                sourceSize.y,
                configuration,
            )
        }
    }

    /**
     * Cancels at the current destination's centre, which is mapped through each gesture's own
     * stored placement. One touch() call with any held id sends all contacts and then clears them.
     */
    private fun cancelGestures() {
        if (mouseCaptured) mouseMotion(
            MotionEvent.ACTION_CANCEL,
            placement.destination.centerX(),
            placement.destination.centerY(),
        )
        mouseCaptured = false
        mousePlacement = null
        if (contacts.isNotEmpty()) {
            val first = contacts.firstKey()
            touch(
                first,
                MotionEvent.ACTION_CANCEL,
                placement.destination.centerX(),
                placement.destination.centerY(),
            )
        }
    }

    override fun close() {
        if (closed) return
        // Must come before closed is set, because setVisible does nothing once closed.
        setVisible(false)
        closed = true
        source.setOutputSurface(null, sourceSize.x, sourceSize.y, configuration)
    }

    /** Owns the GL texture, surface and program that draw the overlay. */
    class Graphics(private val overlay: DesktopImeOverlay) : AutoCloseable {
        private val texture: Int
        private val input: SurfaceTexture
        private val surface: Surface
        /**
         * Set by the frame listener and consumed in update, which wakes the renderer so the frame
         * is latched.
         */
        private val fresh = AtomicBoolean(false)
        private val program: Int
        private val transform = FloatArray(16)
        private val crop = FloatArray(16)
        private val matrix = FloatArray(16)
        /**
         * Stays false until the first frame is latched, so nothing is drawn from an empty texture.
         */
        private var haveFrame = false
        /**
         * Starts at (0,0), so the first update always recomputes the destination.
         */
        private var previousSize = Point()
        private var previous: Placement? = null
        private var previousVisible = false

        /**
         * These GL calls need a current GL context, and the texture is external OES with linear
         * filtering and edge clamping.
         */
        init {
            val values = IntArray(1)
            GLES30.glGenTextures(1, values, 0)
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, values[0])
            GLES30.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR,
            )
            GLES30.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR,
            )
            GLES30.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE,
            )
            GLES30.glTexParameteri(
                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE,
            )
            texture = values[0]
            input = SurfaceTexture(texture).apply {
                // The producer's buffers match the hosted surface size, not the current desktop
                // size.
                setDefaultBufferSize(overlay.sourceSize.x, overlay.sourceSize.y)
                setOnFrameAvailableListener {
                    fresh.set(true)
                    overlay.wakeRenderer()
                }
            }
            surface = Surface(input)
            program = linkGlesProgram(VERTEX, FRAGMENT)
            // Attached last, so the surface and program exist before frames can arrive.
            overlay.attach(surface)
        }

        /** Returns whether the overlay has to be drawn again or erased. */
        fun update(): Boolean {
            val size = overlay.desktopSize()
            if (size != previousSize) {
                previousSize = Point(size)
                // Recomputes the destination for the new desktop size, using the current source
                // rectangle.
                overlay.activity.runOnUiThread { overlay.update(overlay.placement.source) }
            }
            // Clearing atomically means a frame signalled after this point stays pending for the
            // next call.
            val fresh = fresh.getAndSet(false)
            if (fresh) {
                input.updateTexImage()
                input.getTransformMatrix(transform)
                haveFrame = true
            }
            val placementChanged = previous != overlay.placement
            previous = overlay.placement
            val visible = overlay.visible
            val visibilityChanged = previousVisible != visible
            previousVisible = visible
            // A visibility change returns true even when hiding, so the old image gets erased.
            return visibilityChanged || visible && (fresh || placementChanged)
        }

        fun framePlacement(): Placement? {
            val p = overlay.placement
            return p.takeIf { haveFrame && overlay.visible && !it.source.isEmpty() &&
                !it.destination.isEmpty() }
        }

        /**
         * Height is the render target's height, used to flip the viewport; with a height of 1000
         * and a destination bottom of 300, the viewport starts at y=700.
         */
        fun draw(height: Int, p: Placement) {
            // Source rectangles grow downward while texture and viewport
            // coordinates grow upward, so the vertical axis is flipped.
            val d = p.destination
            Matrix.setIdentityM(crop, 0)
            // For a 1920x1080 source and source rectangle (0,540,960,1080), this gives a
            // translation of (0,0) and a scale of (0.5,0.5), which is the lower-left quarter of
            // the texture.
            Matrix.translateM(
                crop,
                0,
                p.source.left / overlay.sourceSize.x,
                1f - p.source.bottom / overlay.sourceSize.y,
                0f,
            )
            Matrix.scaleM(
                crop,
                0,
                p.source.width() / overlay.sourceSize.x,
                p.source.height() / overlay.sourceSize.y,
                1f,
            )
            // The crop is applied to uv first, and the SurfaceTexture transform after it.
            Matrix.multiplyMM(matrix, 0, transform, 0, crop, 0)
            GLES30.glViewport(
                d.left.toInt(),
                (height - d.bottom).toInt(),
                d.width().toInt(),
                d.height().toInt(),
            )
            GLES30.glUseProgram(program)
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "source"), 0)
            GLES30.glUniformMatrix4fv(
                GLES30.glGetUniformLocation(program, "transform"),
                1,
                false,
                matrix,
                0,
            )
            GLES30.glEnable(GLES30.GL_BLEND)
            // Blending treats the texture colours as premultiplied by alpha over the desktop.
            GLES30.glBlendFunc(
                GLES30.GL_ONE,
                GLES30.GL_ONE_MINUS_SRC_ALPHA,
            )
            // Three vertices form one triangle that covers the whole viewport.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
            GLES30.glDisable(GLES30.GL_BLEND)
        }

        override fun close() {
            // Releases the producer surface, then the SurfaceTexture, then the GL objects;
            // detaching the hosted output is left to the overlay's own close.
            surface.release()
            input.release()
            GLES30.glDeleteTextures(1, intArrayOf(texture), 0)
            GLES30.glDeleteProgram(program)
        }

        private companion object {
            /**
             * Vertex ids 0, 1 and 2 give p = (0,0), (2,0) and (0,2), so the uv values 0 to 1 span
             * the viewport and the rest is clipped.
             */
            const val VERTEX = """#version 300 es
out vec2 uv;void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);uv=p;gl_Position=vec4(p*2.0-1.0,0,1);}
"""

            /**
             * Samples the external texture at uv after it has been mapped through the combined
             * crop and stream transform.
             */
            const val FRAGMENT = """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision highp float;in vec2 uv;out vec4 color;
uniform samplerExternalOES source;uniform mat4 transform;
void main(){color=texture(source,(transform*vec4(uv,0,1)).xy);}
"""
        }
    }
}
