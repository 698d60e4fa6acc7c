/*
 * Shows a scaled, live copy of a region of the source view's input-method windows inside this
 * SurfaceView, and sends touches on the copy back to the source. update stores the region and
 * calls refresh. refresh asks the source for its IME window surfaces, mirrors each one under this
 * view's surface control so the region fills the view width, and swaps the new mirrors in with one
 * transaction. A generation counter goes up on every refresh, surface loss and close, so a
 * response that arrives after any of these is ignored. Touch gestures are mapped back to source
 * coordinates using the region captured at ACTION_DOWN.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceControl.Transaction
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.ceil
import top.drararen.blackbox.app.hosted.HostedSurfaceView

internal class HostedImePhonePreview(
    context: Context,
    private val source: HostedSurfaceView,
) : SurfaceView(context), SurfaceHolder.Callback, AutoCloseable {
    /**
     * Region in source coordinates that the preview shows. It stays empty until update is called,
     * and while it is empty nothing is drawn and the measured height is 0.
     */
    private var bounds = RectF()
    /**
     * Mirrors owned by this view. They are released when a newer set replaces them or when clear
     * runs.
     */
    private var mirrors: List<SurfaceControl> = emptyList()
    /**
     * Each refresh takes a new value, so only the newest pending response is applied.
     */
    private var generation = 0
    private var closed = false
    /**
     * Copy of bounds taken at ACTION_DOWN. It is null between gestures, so events that arrive
     * without a DOWN are consumed but not forwarded.
     */
    private var touchBounds: RectF? = null
    /**
     * Source pixels per view pixel for the current gesture, the inverse of the draw scale.
     */
    private var touchScale = 1f

    init {
        // Surface callbacks call refresh again once a surface exists, because an update made
        // before then returns early.
        holder.addCallback(this)
    }

    fun update(region: RectF) {
        // Copies the region so later changes by the caller do not affect layout or touch mapping.
        bounds = RectF(region)
        // The measured height depends on the region's aspect ratio, so a new region needs a new
        // layout pass.
        requestLayout()
        refresh()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Keeps the region's aspect ratio at full width. For example, width 1080 with a 540x300
        // region gives ceil(1080*300/540) = 600.
        val height = if (bounds.isEmpty) 0 else ceil(width * bounds.height() / bounds.width()).toInt()
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun surfaceCreated(holder: SurfaceHolder) = refresh()
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = refresh()

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        generation++
        clear()
    }

    private fun refresh() {
        if (closed || bounds.isEmpty || width <= 0 || !holder.surface.isValid) return
        val request = ++generation
        source.imeSurfaceTransport { info ->
            val descriptions = info?.getParcelableArrayList<Bundle>("windows").orEmpty()
            // Every parceled surface is collected here so the finally block releases each one,
            // even on an early return or an error.
            val imported = descriptions.mapNotNull { it.getParcelable<SurfaceControl>("surface") }
            try {
                // Skip the response if a newer request or a teardown happened meanwhile.
                if (request != generation || closed || !holder.surface.isValid) return@imeSurfaceTransport
                val root = surfaceControl
                // Scale from source to view pixels, for example 1080 / 540 = 2.
                val scale = width / bounds.width()
                val next = mutableListOf<SurfaceControl>()
                try {
                    Transaction().use { transaction ->
                        crop.invoke(transaction, root, width, height)
                        descriptions.forEachIndexed { layer, description ->
                            val source = description.getParcelable<SurfaceControl>("surface") ?: return@forEachIndexed
                            if (!source.isValid) return@forEachIndexed
                            val mirror = mirrorSurface.invoke(null, source) as SurfaceControl
                            next += mirror
                            // Widens the window rectangle by its insets to cover the decorated
                            // area. For example, x=100 with inset_left=10 gives decorX=90, which
                            // lands at (90 - bounds.left) * scale = 180 when bounds.left is 0.
                            val decorX = description.getInt("x") - description.getInt("inset_left")
                            val decorY = description.getInt("y") - description.getInt("inset_top")
                            val decorWidth = description.getInt("width") +
                                description.getInt("inset_left") + description.getInt("inset_right")
                            val decorHeight = description.getInt("height") +
                                description.getInt("inset_top") + description.getInt("inset_bottom")
                            val left = (decorX - bounds.left) * scale
                            val top = (decorY - bounds.top) * scale
                            transaction.reparent(mirror, root)
                            geometry.invoke(
                                transaction, mirror, Rect(0, 0, decorWidth, decorHeight),
                                Rect((left).toInt(), (top).toInt(),
                                    (left + decorWidth * scale).toInt(), (top + decorHeight * scale).toInt()), 0,
                            )
                            // Layer index + 1 keeps the description order as stacking order,
                            // starting above 0.
                            transaction.setLayer(mirror, layer + 1).setAlpha(mirror, 1f)
                            show.invoke(transaction, mirror)
                        }
                        // Old mirrors are detached in the same transaction that attaches the new
                        // ones, so the swap appears all at once.
                        mirrors.forEach { transaction.reparent(it, null) }
                        transaction.apply()
                    }
                    // Old mirrors are released only after the transaction is applied and they are
                    // off screen.
                    mirrors.forEach { it.release() }
                    mirrors = next
                } catch (e: Exception) {
                    // On failure only the new mirrors are released. The previous set stays
                    // attached and in mirrors.
                    next.forEach { it.release() }
                    Log.e("ArlinuxImePreview", "Cannot attach IME layers", e)
                }
            } finally {
                imported.forEach { it.release() }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Mouse events are not forwarded. A whole gesture is mapped with the
        // frame captured on ACTION_DOWN.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            if (closed || bounds.isEmpty || width <= 0) return true
            touchBounds = RectF(bounds)
            // For example, a 540-wide region in a 1080-wide view gives 0.5.
            touchScale = bounds.width() / width
        }
        val frame = touchBounds ?: return true
        val pointerCount = event.pointerCount
        val properties = Array(pointerCount) { MotionEvent.PointerProperties() }
            .also { for (i in it.indices) event.getPointerProperties(i, it[i]) }
        val coords = Array(pointerCount) { MotionEvent.PointerCoords() }
            .also {
                for (i in it.indices) {
                    event.getPointerCoords(i, it[i])
                    // Maps view x to source x. For example, 200 * 0.5 + frame.left gives
                    // frame.left + 100.
                    it[i].x = frame.left + it[i].x * touchScale
                    it[i].y = frame.top + it[i].y * touchScale
                }
            }
        val converted = MotionEvent.obtain(
            event.downTime,
            event.eventTime,
            event.action,
            event.pointerCount,
            properties,
            coords,
            event.metaState,
            event.buttonState,
            event.xPrecision * touchScale,
            event.yPrecision * touchScale,
            event.deviceId,
            event.edgeFlags,
            event.source,
            event.flags,
        )
        try {
            source.sendMotionEvent(converted)
        } finally {
            converted.recycle()
            // Clearing the frame here means the next gesture is mapped only after a fresh
            // ACTION_DOWN.
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL) touchBounds = null
        }
        return true
    }

    private fun clear() {
        Transaction().use { transaction ->
            mirrors.filter { it.isValid }.forEach { transaction.reparent(it, null) }
            transaction.apply()
        }
        mirrors.forEach { it.release() }
        mirrors = emptyList()
    }

    override fun close() {
        // closed blocks later refreshes, and the generation bump drops any response already
        // pending.
        closed = true
        generation++
        clear()
    }

    companion object {
        /**
         * Methods are looked up and made accessible once, on first use. A failed lookup first
         * shows up inside refresh's try block, where it is logged.
         */
        private val show by lazy {
            Transaction::class.java.getDeclaredMethod("show", SurfaceControl::class.java)
                .apply { isAccessible = true }
        }
        private val crop by lazy {
            Transaction::class.java.getDeclaredMethod(
                "setWindowCrop", SurfaceControl::class.java, Int::class.java, Int::class.java,
            ).apply { isAccessible = true }
        }
        private val geometry by lazy {
            Transaction::class.java.getDeclaredMethod(
                "setGeometry", SurfaceControl::class.java, Rect::class.java, Rect::class.java,
                Int::class.java,
            ).apply { isAccessible = true }
        }
        private val mirrorSurface by lazy {
            SurfaceControl::class.java.getDeclaredMethod(
                "mirrorSurface", SurfaceControl::class.java,
            ).apply { isAccessible = true }
        }
    }
}
