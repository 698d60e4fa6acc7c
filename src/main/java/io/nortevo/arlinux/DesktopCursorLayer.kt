/*
 * Draws a cursor sprite into a bitmap on the caller's thread and hands it to a GL thread as a
 * texture plus normalized bounds. update paints only when the sprite's pixel size, key or size
 * value changes, and otherwise only moves the bounds; it then raises the revision and calls
 * onUpdate. publish compares a consumer-owned Snapshot with those revisions and uploads the bitmap
 * only when the sprite changed. Both methods synchronize on the layer, which protects the shared
 * bitmap and counters.
 */
package io.nortevo.arlinux

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.GLUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

class DesktopCursorLayer(private val onUpdate: () -> Unit) {
    /**
     * Each value is a fraction of the desktop size, and HIDDEN is the all-zero box used when there
     * are no bounds.
     */
    data class Bounds(val x: Float, val y: Float, val width: Float, val height: Float) {
        companion object {
            val HIDDEN = Bounds(0f, 0f, 0f, 0f)
        }
    }

    /**
     * The revisions start at -1, one below the layer's initial 0, so the first publish always
     * proceeds.
     */
    class Snapshot {
        var revision = -1L
        var spriteRevision = -1L
        @Volatile var bounds = Bounds.HIDDEN
        var textureWidth = 0
        var textureHeight = 0
    }

    private var bitmap: Bitmap? = null
    private var pendingBounds = Bounds.HIDDEN
    private var revision = 0L
    private var spriteRevision = 0L
    private var spriteKey: Any? = null
    private var spriteSize = 0f

    @Synchronized
    fun update(
        desktopWidth: Int,
        desktopHeight: Int,
        bounds: RectF?,
        x: Float,
        y: Float,
        key: Any,
        size: Float,
        paint: (Canvas) -> Unit
    ) {
        // A zero size would make the divisions below meaningless, so such calls change nothing.
        if (desktopWidth <= 0 || desktopHeight <= 0) return
        val left = floor(bounds?.left ?: 0f)
        val top = floor(bounds?.top ?: 0f)
        // Bounds are relative to the cursor point; left -2.3 and right 10.1 give left -3 and width
        // 11 - (-3) = 14. With null bounds, a 1×1 bitmap is used.
        val width = max(1, (ceil(bounds?.right ?: 1f) - left).toInt())
        val height = max(1, (ceil(bounds?.bottom ?: 1f) - top).toInt())
        val render = bitmap?.let {
            it.width != width || it.height != height || spriteKey != key || spriteSize != size
        } ?: true
        // For example, x=100, left=-3 and desktopWidth=1000 give a bounds x of 0.097.
        val next = if (bounds == null) Bounds.HIDDEN else Bounds(
            x = (x + left) / desktopWidth,
            y = (y + top) / desktopHeight,
            width = width.toFloat() / desktopWidth,
            height = height.toFloat() / desktopHeight
        )
        // When nothing changed, the revision stays the same and onUpdate is not called.
        if (!render && next == pendingBounds) return
        if (render) {
            // A bitmap of the same dimensions is reused; otherwise the old one is recycled and
            // replaced.
            val source = bitmap?.takeIf { it.width == width && it.height == height }
                ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    bitmap?.recycle()
                    bitmap = it
                }
            source.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(source)
            // Translating the canvas places the bounds' top-left at pixel (0,0).
            canvas.translate(-left, -top)
            paint(canvas)
            spriteKey = key
            spriteSize = size
            ++spriteRevision
        }
        pendingBounds = next
        ++revision
        onUpdate()
    }

    @Synchronized
    fun publish(snapshot: Snapshot, texture: Int, textureLock: ReentrantLock): Boolean {
        if (snapshot.revision == revision) return false
        val source = bitmap ?: return false
        // Only the position moved, so the snapshot is updated without any GL work.
        if (snapshot.spriteRevision == spriteRevision) {
            snapshot.bounds = pendingBounds
            snapshot.revision = revision
            return true
        }
        // If the texture is busy, publish returns false and leaves the snapshot revision
        // unchanged, so a later call retries.
        if (!textureLock.tryLock()) return false
        try {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
            // With unchanged dimensions, texSubImage2D reuses the texture storage instead of
            // reallocating it.
            if (snapshot.textureWidth == source.width && snapshot.textureHeight == source.height) {
                GLUtils.texSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, source)
            } else {
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, source, 0)
                snapshot.textureWidth = source.width
                snapshot.textureHeight = source.height
            }
            // glFinish waits for the upload to complete before the lock is released to other
            // texture users.
            GLES30.glFinish()
            snapshot.spriteRevision = spriteRevision
            snapshot.bounds = pendingBounds
        } finally {
            textureLock.unlock()
        }
        snapshot.revision = revision
        return true
    }
}
