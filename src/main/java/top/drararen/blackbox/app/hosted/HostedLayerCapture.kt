/*
 * Routes the hardware rendering of each hosted root view, and the surface of each SurfaceView
 * inside it, into separate layers that an IHostedLayerOutput creates and positions. update()
 * reconciles one Window per root in list order; each Window hooks the root's ViewTreeObserver so
 * every pre-draw rebinds the root's HardwareRenderer to a Layer when needed and re-places that
 * Layer and its Videos. A Video puts itself at the front of the SurfaceView's callback list and,
 * on surfaceCreated, transfers a fresh Layer's surface into the holder's Surface. All of these
 * share one failed flag: the first exception caught by the update, listener or surfaceCreated
 * wrappers is passed to onError, and that work then stops.
 */
package top.drararen.blackbox.app.hosted

import android.graphics.HardwareRenderer
import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcel
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager

/**
 * Redirects the HardwareRenderer of each hosted root view into a layer created through
 * [IHostedLayerOutput], and gives each descendant SurfaceView a layer of its own.
 */
class HostedLayerCapture(
    private val output: IHostedLayerOutput,
    private val bounds: (View) -> RectF,
    private val canvas: () -> Rect,
    private val onError: (Throwable) -> Unit,
) {
    /**
     * The last values sent to output.place; data-class equality lets Layer.place skip repeated
     * calls with an unchanged frame, clip and order.
     */
    data class Placement(val frame: Rect, val clip: Rect, val order: Long)

    /**
     * Keyed by root view; insertion order decides the order in which close() shuts the windows
     * down.
     */
    private val windows = LinkedHashMap<View, Window>()
    /**
     * Shared by every Layer of this capture, so the first layer gets id 1 and ids are not reused.
     */
    private var nextId = 0
    /**
     * Once set, update(), surfaceCreated and both tree listeners do nothing; the shown code never
     * clears it.
     */
    private var failed = false

    companion object {
        /**
         * 2^44 per root position, so root 0 starts at order 0 and root 2 at 2^45, leaving room for
         * the video offsets added in Video.place.
         */
        private const val WINDOW_ORDER = 1L shl 44

        /**
         * Round-trips the Surface through a Parcel to get a second Surface object, which the
         * caller can release after transferFrom while the Layer keeps its own.
         */
        private fun duplicate(surface: Surface): Surface {
            val parcel = Parcel.obtain()
            try {
                surface.writeToParcel(parcel, 0)
                parcel.setDataPosition(0)
                return Surface.CREATOR.createFromParcel(parcel)
            } finally {
                parcel.recycle()
            }
        }

        /**
         * Both steps OR bits in, so flags and input features already set on params are kept.
         */
        fun configureRootInput(params: WindowManager.LayoutParams) {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE
            val noInputChannel =
                HostedPlatform.field(WindowManager.LayoutParams::class.java, "INPUT_FEATURE_NO_INPUT_CHANNEL")
                    .getInt(null)
            // inputFeatures is read and written through reflection rather than as a normal field.
            val inputFeatures = HostedPlatform.field(WindowManager.LayoutParams::class.java, "inputFeatures")
            inputFeatures.setInt(params, inputFeatures.getInt(params) or noInputChannel)
        }

        /**
         * Reads SurfaceView's private callback list so Video can insert itself at index 0 instead
         * of going through holder.addCallback.
         */
        @Suppress("UNCHECKED_CAST")
        private fun callbackList(view: SurfaceView): MutableList<SurfaceHolder.Callback> =
            HostedPlatform.field(SurfaceView::class.java, "mCallbacks").get(view) as MutableList<SurfaceHolder.Callback>
    }

    /**
     * Throws IllegalArgumentException when output.create returns null; the id has already been
     * consumed by then.
     */
    inner class Layer(width: Int, height: Int, video: Boolean) : AutoCloseable {
        private val id = output.run {
            ++nextId
            nextId
        }
        val surface: Surface = requireNotNull(output.create(id, width, height, video))
        private var placement: Placement? = null

        override fun close() {
            surface.release()
            output.remove(id)
        }

        fun place(view: View, order: Long, visible: Boolean) {
            val frame = Rect().also { bounds(view).round(it) }
            val visibleFrame = canvas()
            var parent = view.parent as? ViewGroup

            // Narrow the visible area by every attached ancestor that clips its children.
            while (parent != null && parent.isAttachedToWindow && !visibleFrame.isEmpty) {
                if (parent.clipChildren) {
                    val parentFrame = Rect().also { bounds(parent).round(it) }
                    if (!visibleFrame.intersect(parentFrame)) visibleFrame.setEmpty()
                }
                parent = parent.parent as? ViewGroup
            }
            // Example: frame (0,0,100,100) on a canvas of (0,0,50,200) with no clipping ancestors
            // gives a clip of (0,0,50,100); a hidden view always gets an empty clip.
            if (!visible || !visibleFrame.intersect(frame)) visibleFrame.setEmpty()

            val value = Placement(frame, visibleFrame, order)
            if (value != placement) {
                output.place(id, frame, visibleFrame, order)
                placement = value
            }
        }
    }

    inner class Video(private val view: SurfaceView) : SurfaceHolder.Callback, AutoCloseable {
        private var layer: Layer? = null
        private var surfaceWidth = 0
        private var surfaceHeight = 0
        private val callbacks = callbackList(view)
        /**
         * Forces a new surface only when the view is shown, its surface is valid, the frame is not
         * empty and there is either no layer yet or one with a different size.
         */
        private val recreateSurface = Runnable {
            val holder = view.holder
            val visibleFrame = holder.surfaceFrame
            if (view.isShown && holder.surface.isValid && !visibleFrame.isEmpty &&
                (layer == null || visibleFrame.width() != surfaceWidth || visibleFrame.height() != surfaceHeight)
            ) {
                // Toggling visibility makes the SurfaceView recreate its surface at the current size.
                view.visibility = View.INVISIBLE
                view.visibility = View.VISIBLE
            }
        }

        init {
            synchronized(callbacks) { callbacks.add(0, this) }
            // A surface that is already valid was created before this callback joined the list, so
            // a recreation is posted to get a surfaceCreated call.
            if (view.holder.surface.isValid) view.post(recreateSurface)
        }

        override fun close() {
            view.removeCallbacks(recreateSurface)
            // Removal is guarded by the same list lock used when adding.
            synchronized(callbacks) { callbacks.remove(this) }
            layer?.close()
            layer = null
        }

        /**
         * Example with order 0: relative -1 at index 0 gives -2^20 - 256 = -1048832, below the
         * window layer; relative 1 at index 2 gives 1 + 256 + 2 = 259, just above it.
         */
        fun place(order: Long, index: Int, visible: Boolean) {
            // Encode the SurfaceView's relative z and its index within the window into the layer order.
            // getCompositionOrder exists from API 36; earlier a SurfaceView sits above its window
            // only when ordered on top.
            val relative = runCatching {
                HostedPlatform.method(SurfaceView::class.java, "getCompositionOrder").invoke(view) as Int
            }.getOrElse { if (view.isZOrderedOnTop) 1 else -1 }
            val relativeBias = if (relative < 0) -(1L shl 20) else 1L
            val layerOrder = order + relativeBias + relative * 0x100L + index
            layer?.place(view, layerOrder, visible && view.isShown)
        }

        /**
         * Zero sizes and a size equal to the current layer's are ignored; removing before posting
         * keeps at most one pending recreation.
         */
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            if (width <= 0 || height <= 0 || (width == surfaceWidth && height == surfaceHeight)) return
            view.removeCallbacks(recreateSurface)
            view.post(recreateSurface)
        }

        /**
         * Makes the holder's own Surface take over the new layer's surface through the hidden
         * transferFrom, so what the app draws into the holder reaches that layer.
         */
        override fun surfaceCreated(holder: SurfaceHolder) {
            if (failed) return
            try {
                val frame = holder.surfaceFrame
                if (frame.isEmpty) return
                val newWidth = frame.width()
                val newHeight = frame.height()
                val newLayer = Layer(newWidth, newHeight, true)
                try {
                    val copy = duplicate(newLayer.surface)
                    try {
                        HostedPlatform.method(Surface::class.java, "transferFrom", Surface::class.java)
                            .invoke(holder.surface, copy)
                    } finally {
                        copy.release()
                    }
                } catch (error: Exception) {
                    newLayer.close()
                    throw error
                }
                layer = newLayer
                surfaceWidth = newWidth
                surfaceHeight = newHeight
            } catch (error: Exception) {
                failed = true
                onError(error)
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Defer closing the old layer to the view's message queue.
            layer?.let { view.post { it.close() } }
            // Cleared at once, so place() stops moving the old layer before the posted close runs.
            layer = null
        }
    }

    inner class Window(private val view: View) : AutoCloseable {
        private var order = 0L
        private var layer: Layer? = null
        private var renderer: HardwareRenderer? = null
        private var width = 0
        private var height = 0
        /**
         * Nullable because the root's view root can be null; a change in this value also forces a
         * rebind.
         */
        private var windowSurfaceGeneration: Int? = null
        /**
         * Iteration order is the order in which SurfaceViews were first found, and render() uses
         * it as each video's index.
         */
        private val videos = LinkedHashMap<SurfaceView, Video>()
        private val observer = view.viewTreeObserver

        private val layout = ViewTreeObserver.OnGlobalLayoutListener {
            if (!failed) try { findVideoLayers() } catch (e: Exception) { failed = true; onError(e) }
        }

        private val preDraw = ViewTreeObserver.OnPreDrawListener {
            if (!failed) try { render() } catch (e: Exception) { failed = true; onError(e) }
            true
        }

        init {
            // Listeners are registered before the first scan so that close() in the catch below
            // can remove them.
            observer.addOnGlobalLayoutListener(layout)
            observer.addOnPreDrawListener(preDraw)
            try {
                findVideoLayers()
            } catch (error: Exception) {
                // A window that fails to build releases what it already registered.
                close()
                throw error
            }
        }

        /**
         * Walks the tree depth-first, creates a Video for each newly found SurfaceView and closes
         * Videos whose view is no longer in the tree.
         */
        private fun findVideoLayers() {
            val current = HashSet<SurfaceView>()
            fun visit(value: View) {
                if (value is SurfaceView) {
                    current.add(value)
                    videos[value] ?: Video(value).also { videos[value] = it }
                }
                if (value is ViewGroup) for (index in 0 until value.childCount) visit(value.getChildAt(index))
            }
            visit(view)
            for (removed in videos.keys - current) videos.remove(removed)?.close()
        }

        private fun render() {
            val shown = view.isAttachedToWindow && view.isShown
            var relativeOrder = 0
            if (shown && view.width > 0 && view.height > 0) {
                // A null renderer means the root is not hardware-rendered, so only placement runs.
                val candidate = HostedPlatform.method(View::class.java, "getThreadedRenderer").invoke(view) as? HardwareRenderer
                if (candidate != null) {
                    val root = HostedPlatform.method(View::class.java, "getViewRootImpl").invoke(view)
                    // Generation of the view root's window Surface; a new value means that surface
                    // was replaced and the renderer must be pointed at the layer again.
                    val generation = root?.let {
                        HostedPlatform.method(Surface::class.java, "getGenerationId")
                            .invoke(HostedPlatform.field(it.javaClass, "mSurface").get(it)) as Int
                    }

                    // Reuse the current layer while the view size is unchanged.
                    val existingLayer = layer
                    val target = if (existingLayer != null && width == view.width && height == view.height) {
                        existingLayer
                    } else {
                        Layer(view.width, view.height, false)
                    }
                    // Rebinds when the layer is new, the renderer object changed or the window
                    // surface generation changed; otherwise the renderer keeps its current target.
                    if (target != existingLayer || candidate != renderer || generation != windowSurfaceGeneration) {
                        try {
                            candidate.isOpaque = false
                            candidate.setSurface(target.surface)
                        } catch (error: RuntimeException) {
                            // Only a layer made in this call is closed; on failure the existing
                            // layer stays attached.
                            if (target != existingLayer) target.close()
                            throw error
                        }
                        // The old layer is closed only after the renderer has switched, so it
                        // never points at a released surface.
                        if (target != existingLayer) existingLayer?.close()
                        layer = target
                        renderer = candidate
                        width = view.width
                        height = view.height
                        windowSurfaceGeneration = generation
                        // Redraw the view into the newly attached surface.
                        view.invalidate()
                    }
                }
            }
            layer?.place(view, order, shown)
            // Indexes start at 0 on every render, one per video in map order.
            for (video in videos.values) video.place(order, relativeOrder++, shown)
        }

        override fun close() {
            // Removing listeners from a dead observer would throw, so they are removed only while
            // it is alive.
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(preDraw)
                observer.removeOnGlobalLayoutListener(layout)
            }
            // The renderer is detached only while the view is attached; the layers are released
            // either way.
            if (view.isAttachedToWindow) renderer?.setSurface(null)
            layer?.close()
            for (video in videos.values) video.close()
        }

        fun update(rootPosition: Int) {
            // Each root gets its own order interval, in list order.
            order = WINDOW_ORDER * rootPosition
            render()
        }
    }

    fun close() {
        for (window in windows.values) window.close()
        windows.clear()
    }

    /**
     * Roots missing from ordered are closed first, then each listed root is created if needed and
     * given its index; a root listed twice keeps its last index.
     */
    fun update(ordered: List<View>) {
        if (failed) return
        try {
            for (root in windows.keys - ordered.toSet()) windows.remove(root)?.close()
            ordered.forEachIndexed { index, root -> windows.getOrPut(root) { Window(root) }.update(index) }
        } catch (error: Exception) {
            failed = true
            onError(error)
        }
    }

    /**
     * Same guard as update(): skipped after a failure, and the first exception sets failed and
     * goes to onError.
     */
    private inline fun capture(block: () -> Unit) {
        if (failed) return
        try {
            block()
        } catch (error: Exception) {
            failed = true
            onError(error)
        }
    }
}
