package io.nortevo.arlinux

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.nortevo.arglass.tracking.RenderSession
import com.nortevo.arglass.tracking.Rendering
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The desktop surface and its outputs. start() hands the compositor a source surface of the
 * desktop size (through [started]); every frame it produces is drawn on the GL thread into the
 * phone surface, the external output (fitted into its viewport, optionally rotated or as a small
 * window), a recording surface and an attached glasses session, with the cursor layer on top.
 * Screenshots read the desktop back at its own size. [failed] reports a renderer that cannot go on.
 */
class DesktopRenderer(
    width: Int,
    height: Int,
    private val cursor: DesktopCursorLayer,
    private val started: (Surface) -> Unit,
    private val failed: (String) -> Unit,
) {
    @Volatile var width = width
        private set
    @Volatile var height = height
        private set
    @Volatile private var showContent = true
    val contentVisible get() = showContent
    @Volatile private var phoneVisible = true
    @Volatile private var smallWindow = false
    @Volatile private var externalSize = Triple(0, 0, false)

    private class Output(
        val surface: Surface,
        val width: Int,
        val height: Int,
        val rotated: Boolean,
        val failed: ((String) -> Unit)?,
    ) {
        var egl: EGLSurface = EGL14.EGL_NO_SURFACE
    }

    private val thread = HandlerThread("desktop-renderer").apply { start() }
    private val gpu = Handler(thread.looper)
    private var egl: OffscreenEgl? = null
    private var source: SurfaceTexture? = null
    private var sourceSurface: Surface? = null
    private var texture = 0
    private var program = 0
    private var cursorProgram = 0
    private var cursorTexture = 0
    private val cursorLock = ReentrantLock()
    private val cursorSnapshot = DesktopCursorLayer.Snapshot()
    private val transform = FloatArray(16)
    private var hasFrame = false
    private var frames = 0L
    private var phone: Output? = null
    private var external: Output? = null
    private var recording: Output? = null
    private var camera: DesktopCameraTexture? = null
    private var spatial: RenderSession? = null
    private var rendering: Rendering? = null
    private var spatialFailed: ((String) -> Unit)? = null
    private var imeOverlay: DesktopImeOverlay? = null
    private var ime: DesktopImeOverlay.Graphics? = null
    private var stopped = false

    fun start() {
        gpu.post {
            try {
                val offscreen = OffscreenEgl().also { egl = it }
                texture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
                cursorTexture = createTexture(GLES30.GL_TEXTURE_2D)
                program = linkGlesProgram(VERTEX, FRAGMENT)
                cursorProgram = linkGlesProgram(VERTEX, CURSOR_FRAGMENT)
                val input = SurfaceTexture(texture).also {
                    it.setDefaultBufferSize(width, height)
                    it.setOnFrameAvailableListener({ frame ->
                        if (stopped) return@setOnFrameAvailableListener
                        offscreen.current()
                        frame.updateTexImage()
                        frame.getTransformMatrix(transform)
                        hasFrame = true
                        frames++
                        draw()
                    }, gpu)
                }
                source = input
                // Outputs handed over before the context existed get their EGL surfaces now.
                phone = replace(null, phone)
                external = replace(null, external)
                started(Surface(input).also { sourceSurface = it })
            } catch (e: RuntimeException) {
                failed(e.message ?: e.toString())
            }
        }
    }

    fun setContentVisible(visible: Boolean) {
        showContent = visible
        wakeSource()
    }

    fun setPhoneVisible(visible: Boolean) {
        phoneVisible = visible
        wakeSource()
    }

    /** Retargets the phone output; a null surface detaches it. */
    fun setPhone(surface: Surface?, width: Int, height: Int) {
        gpu.post {
            phone = replace(phone, surface?.let { Output(it, width, height, false, null) })
            draw()
        }
    }

    /**
     * Retargets the external output: a display, USB sender or wireless encoder surface. [rotated]
     * turns the desktop by 90 degrees on it; [failed] hears when the surface cannot be drawn.
     */
    fun setExternal(
        surface: Surface?,
        width: Int,
        height: Int,
        rotated: Boolean = false,
        failed: ((String) -> Unit)? = null,
    ) {
        externalSize = Triple(if (surface == null) 0 else width, if (surface == null) 0 else height, rotated)
        gpu.post {
            external = replace(external, surface?.let { Output(it, width, height, rotated, failed) })
            draw()
        }
    }

    /**
     * Draws the hosted keyboard [overlay] over the desktop on every output; null removes it. Its
     * GL objects are made on this thread once the context exists.
     */
    fun setImeOverlay(overlay: DesktopImeOverlay?) {
        gpu.post {
            if (imeOverlay === overlay) return@post
            egl?.current()
            ime?.close()
            ime = null
            imeOverlay = overlay
            draw()
        }
    }

    /** Shows the desktop on the external output at half size, or back at full size. */
    fun toggleSmallWindow(): Boolean {
        smallWindow = !smallWindow
        wakeSource()
        return smallWindow
    }

    /**
     * Where the desktop lies on an external output of [outputWidth]x[outputHeight]: fitted with
     * its aspect ratio kept, centred, and halved in small-window mode.
     */
    fun externalViewport(outputWidth: Int, outputHeight: Int): Rect =
        viewport(outputWidth, outputHeight, externalSize.third, smallWindow)

    /**
     * Maps a point given as fractions of an output into desktop pixels. Points off the desktop
     * give null unless [clamp] pulls them onto its edge.
     */
    fun externalDesktopPoint(
        outputWidth: Int,
        outputHeight: Int,
        rotated: Boolean,
        x: Float,
        y: Float,
        clamp: Boolean,
    ): PointF? {
        val rect = viewport(outputWidth, outputHeight, rotated, smallWindow)
        if (rect.isEmpty) return null
        var u = (x * outputWidth - rect.left) / rect.width()
        var v = (y * outputHeight - rect.top) / rect.height()
        if (rotated) u = v.also { v = 1f - u }
        if (u !in 0f..1f || v !in 0f..1f) {
            if (!clamp) return null
            u = u.coerceIn(0f, 1f)
            v = v.coerceIn(0f, 1f)
        }
        return PointF(u * (width - 1), v * (height - 1))
    }

    /**
     * Renders into the glasses' session on this thread: the session's rendering gets this EGL
     * context and each of its frames shows the desktop in every view. [failed] hears when a frame
     * cannot be rendered.
     */
    fun attach(session: RenderSession, failed: (String) -> Unit): CompletableFuture<Unit> = onGpu {
        val offscreen = checkNotNull(egl) { "Desktop renderer is not running" }
        check(spatial == null) { "A glasses session is already attached" }
        offscreen.current()
        val target = session.rendering()
        target.initSetGraphicContext(1, offscreen.display.nativeHandle, offscreen.context.nativeHandle,
            offscreen.config.nativeHandle)
        target.start()
        spatial = session
        rendering = target
        spatialFailed = failed
        gpu.post(::spatialFrame)
    }

    fun detach(session: RenderSession): CompletableFuture<Unit> = onGpu {
        if (spatial !== session) return@onGpu
        spatial = null
        spatialFailed = null
        rendering?.also { rendering = null }?.close()
    }

    /** Puts the desktop straight ahead of the glasses again. */
    fun recenter() {
        gpu.post { spatial?.recenter() }
    }

    /** One glasses frame: waits for the runtime's slot, draws every view and submits. */
    private fun spatialFrame() {
        val target = rendering ?: return
        try {
            target.waitFrame()
            target.acquireFrame().use { frame ->
                val framebuffer = IntArray(1).also { GLES30.glGenFramebuffers(1, it, 0) }
                try {
                    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer[0])
                    val count = frame.viewportCount.coerceAtLeast(1)
                    for (view in 0 until count) {
                        // Array targets hold one layer per view; plain textures hold the views side by side.
                        val rect = if (frame.textureTarget == GLES30.GL_TEXTURE_2D_ARRAY) {
                            GLES30.glFramebufferTextureLayer(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                                frame.colorTexture.toInt(), 0, frame.getMultiviewLayer(view))
                            Rect(0, 0, frame.width, frame.height)
                        } else {
                            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                                frame.textureTarget, frame.colorTexture.toInt(), 0)
                            val part = frame.width / count
                            Rect(part * frame.getTargetComponent(view), 0, part * (frame.getTargetComponent(view) + 1), frame.height)
                        }
                        GLES30.glViewport(rect.left, 0, rect.width(), rect.height())
                        GLES30.glEnable(GLES30.GL_SCISSOR_TEST)
                        GLES30.glScissor(rect.left, 0, rect.width(), rect.height())
                        GLES30.glClearColor(0f, 0f, 0f, 1f)
                        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
                        GLES30.glDisable(GLES30.GL_SCISSOR_TEST)
                        drawDesktop(viewport(rect.width(), rect.height(), false, false).apply { offset(rect.left, 0) },
                            frame.height, false, true)
                    }
                } finally {
                    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
                    GLES30.glDeleteFramebuffers(1, framebuffer, 0)
                }
                frame.submit()
            }
            gpu.post(::spatialFrame)
        } catch (e: RuntimeException) {
            rendering = null
            target.close()
            spatial = null
            spatialFailed?.invoke(e.message ?: e.toString())
        }
    }

    /** Changes the desktop size; the compositor's surface keeps its identity. */
    fun resize(width: Int, height: Int): CompletableFuture<Unit> = onGpu {
        require(width > 0 && height > 0) { "Invalid desktop size ${width}x$height" }
        checkNotNull(source) { "Desktop renderer is not running" }.setDefaultBufferSize(width, height)
        this.width = width
        this.height = height
        draw()
    }

    /** Redraws the outputs, for example after the cursor changed. */
    fun wakeSource() {
        gpu.post { draw() }
    }

    /** The desktop as it is now, at the desktop size. */
    fun screenshot(): CompletableFuture<Bitmap> = onGpu {
        val offscreen = checkNotNull(egl) { "Desktop renderer is not running" }
        check(hasFrame) { "The desktop has not drawn a frame yet" }
        offscreen.current()
        val target = createTexture(GLES30.GL_TEXTURE_2D)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
        val framebuffer = IntArray(1).also { GLES30.glGenFramebuffers(1, it, 0) }
        try {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer[0])
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, target, 0)
            drawDesktop(Rect(0, 0, width, height), height, false, false)
            val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
            GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels)
            // GL rows start at the bottom; the bitmap's at the top.
            val row = width * 4
            val flipped = ByteBuffer.allocateDirect(pixels.capacity())
            for (y in height - 1 downTo 0) {
                pixels.limit((y + 1) * row).position(y * row)
                flipped.put(pixels)
            }
            flipped.rewind()
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(flipped) }
        } finally {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
            GLES30.glDeleteFramebuffers(1, framebuffer, 0)
            GLES30.glDeleteTextures(1, intArrayOf(target), 0)
        }
    }

    /** What the renderer is drawing, for automation. */
    fun renderStatus(): CompletableFuture<JSONObject> = onGpu {
        JSONObject()
            .put("running", egl != null && !stopped)
            .put("frames", frames)
            .put("width", width)
            .put("height", height)
            .put("contentVisible", showContent)
            .put("phone", phone != null && phoneVisible)
            .put("external", external?.let { "${it.width}x${it.height}" } ?: JSONObject.NULL)
            .put("smallWindow", smallWindow)
            .put("recording", recording != null)
            .put("camera", camera != null)
            .put("spatial", spatial != null)
    }

    /** A camera texture on the renderer's context; recordings show it behind the desktop. */
    fun createCamera(): CompletableFuture<DesktopCameraTexture> = onGpu {
        checkNotNull(egl) { "Desktop renderer is not running" }.current()
        camera?.close()
        DesktopCameraTexture().also { camera = it }
    }

    fun clearCamera(): CompletableFuture<Unit> = onGpu {
        egl?.current()
        camera?.close()
        camera = null
    }

    /** Draws every frame into [surface] as well, until stopRecording. */
    fun startRecording(
        surface: Surface,
        width: Int,
        height: Int,
        recordingStarted: () -> Unit,
        recordingFailed: (String) -> Unit,
    ) {
        gpu.post {
            recording = replace(recording, Output(surface, width, height, false, recordingFailed))
            if (recording?.egl == EGL14.EGL_NO_SURFACE) {
                recording = null
                recordingFailed("Cannot draw into the recording surface")
            } else {
                recordingStarted()
                draw()
            }
        }
    }

    fun stopRecording(): CompletableFuture<Unit> = onGpu {
        recording = replace(recording, null)
    }

    /** Stops drawing and detaches every output. */
    fun stop(): CompletableFuture<Void> = onGpu {
        stopped = true
        phone = replace(phone, null)
        external = replace(external, null)
        recording = replace(recording, null)
    }.thenAccept {}

    /** Releases the source, the GL objects and the thread; the renderer is unusable after. */
    fun release(): CompletableFuture<Void> = onGpu {
        stopped = true
        try {
            egl?.let { offscreen ->
                offscreen.current()
                rendering?.close()
                ime?.close()
                ime = null
                listOf(phone, external, recording).forEach { replace(it, null) }
                camera?.close()
                source?.setOnFrameAvailableListener(null)
                sourceSurface?.release()
                source?.release()
                GLES30.glDeleteTextures(2, intArrayOf(texture, cursorTexture), 0)
                GLES30.glDeleteProgram(program)
                GLES30.glDeleteProgram(cursorProgram)
                offscreen.close()
            }
            egl = null
        } finally {
            thread.quitSafely()
        }
    }.thenAccept {}

    private fun <T> onGpu(block: () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        val posted = gpu.post {
            try {
                future.complete(block())
            } catch (e: Throwable) {
                future.completeExceptionally(e)
            }
        }
        if (!posted) future.completeExceptionally(IllegalStateException("Desktop renderer is released"))
        return future
    }

    private fun createTexture(target: Int): Int {
        val id = IntArray(1).also { GLES30.glGenTextures(1, it, 0) }[0]
        GLES30.glBindTexture(target, id)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        return id
    }

    /** Swaps an output on the GL thread: the old EGL surface goes, the new one is made. */
    private fun replace(old: Output?, next: Output?): Output? {
        val offscreen = egl
        if (old != null && old.egl != EGL14.EGL_NO_SURFACE && offscreen != null) {
            offscreen.current()
            EGL14.eglDestroySurface(offscreen.display, old.egl)
            old.egl = EGL14.EGL_NO_SURFACE
        }
        if (next == null || offscreen == null || !next.surface.isValid) return next
        next.egl = EGL14.eglCreateWindowSurface(offscreen.display, offscreen.config, next.surface,
            intArrayOf(EGL14.EGL_NONE), 0)
        return next
    }

    private fun viewport(outputWidth: Int, outputHeight: Int, rotated: Boolean, small: Boolean): Rect {
        if (outputWidth <= 0 || outputHeight <= 0 || width <= 0 || height <= 0) return Rect()
        val desktopWidth = if (rotated) height else width
        val desktopHeight = if (rotated) width else height
        var scale = min(outputWidth.toFloat() / desktopWidth, outputHeight.toFloat() / desktopHeight)
        if (small) scale /= 2
        val w = (desktopWidth * scale).roundToInt()
        val h = (desktopHeight * scale).roundToInt()
        val left = (outputWidth - w) / 2
        val top = (outputHeight - h) / 2
        return Rect(left, top, left + w, top + h)
    }

    private fun draw() {
        val offscreen = egl ?: return
        if (stopped) return
        cursor.publish(cursorSnapshot, cursorTexture, cursorLock)
        camera?.update()
        if (ime == null) imeOverlay?.let {
            offscreen.current()
            ime = DesktopImeOverlay.Graphics(it)
        }
        ime?.update()
        phone?.takeIf { phoneVisible }?.let { present(offscreen, it, Rect(0, 0, it.width, it.height)) }
        external?.let { present(offscreen, it, viewport(it.width, it.height, it.rotated, smallWindow)) }
        recording?.let { present(offscreen, it, viewport(it.width, it.height, false, false)) }
    }

    private fun present(offscreen: OffscreenEgl, output: Output, rect: Rect) {
        if (output.egl == EGL14.EGL_NO_SURFACE) return
        if (!EGL14.eglMakeCurrent(offscreen.display, output.egl, output.egl, offscreen.context)) {
            lost(output)
            return
        }
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        if (output === recording) camera?.takeIf { it.hasFrame }?.let {
            GLES30.glViewport(0, 0, output.width, output.height)
            drawTexture(it.texture, it.transform)
        }
        drawDesktop(rect, output.height, output.rotated, true)
        if (!EGL14.eglSwapBuffers(offscreen.display, output.egl)) lost(output)
    }

    private fun lost(output: Output) {
        val error = "EGL error 0x${EGL14.eglGetError().toString(16)}"
        if (phone === output) phone = replace(output, null)
        if (external === output) external = replace(output, null)
        if (recording === output) recording = replace(output, null)
        output.failed?.invoke(error)
    }

    /** Draws the desktop into [rect] of a target [targetHeight] pixels high. */
    private fun drawDesktop(rect: Rect, targetHeight: Int, rotated: Boolean, withCursor: Boolean) {
        if (!hasFrame || !showContent || rect.isEmpty) return
        GLES30.glViewport(rect.left, targetHeight - rect.bottom, rect.width(), rect.height())
        // Turned a quarter clockwise: output uv (x, y) samples the desktop at (1 - y, x).
        val matrix = if (!rotated) transform else FloatArray(16).also {
            android.opengl.Matrix.multiplyMM(it, 0, transform, 0, QUARTER_TURN, 0)
        }
        drawTexture(texture, matrix)
        // The keyboard's placement is in desktop pixels; it is scaled into this output's rect.
        if (withCursor && !rotated) ime?.let { graphics ->
            graphics.framePlacement()?.let { p ->
                val scaleX = rect.width() / width.toFloat()
                val scaleY = rect.height() / height.toFloat()
                val d = p.destination
                graphics.draw(targetHeight, DesktopImeOverlay.Placement(p.source, RectF(
                    rect.left + d.left * scaleX, rect.top + d.top * scaleY,
                    rect.left + d.right * scaleX, rect.top + d.bottom * scaleY)))
            }
        }
        val bounds = cursorSnapshot.bounds
        if (withCursor && !rotated && bounds.width > 0f && bounds.height > 0f) {
            GLES30.glViewport(
                (rect.left + bounds.x * rect.width()).roundToInt(),
                (targetHeight - rect.top - (bounds.y + bounds.height) * rect.height()).roundToInt(),
                (bounds.width * rect.width()).roundToInt(),
                (bounds.height * rect.height()).roundToInt(),
            )
            GLES30.glUseProgram(cursorProgram)
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, cursorTexture)
            GLES30.glUniform1i(GLES30.glGetUniformLocation(cursorProgram, "sprite"), 1)
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
            GLES30.glDisable(GLES30.GL_BLEND)
        }
    }

    private fun drawTexture(id: Int, matrix: FloatArray) {
        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "source"), 0)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(program, "transform"), 1, false, matrix, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
    }

    private companion object {
        val QUARTER_TURN = floatArrayOf(0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 1f, 0f, 0f, 1f)
        const val VERTEX = """#version 300 es
out vec2 uv;void main(){uv=vec2((gl_VertexID<<1)&2,gl_VertexID&2);gl_Position=vec4(uv*2.0-1.0,0,1);}
"""
        const val FRAGMENT = """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;in vec2 uv;out vec4 color;
uniform samplerExternalOES source;uniform mat4 transform;
void main(){color=vec4(texture(source,(transform*vec4(uv,0,1)).xy).rgb,1.0);}
"""
        // The sprite bitmap's first row is its top, while uv.y grows upward.
        const val CURSOR_FRAGMENT = """#version 300 es
precision mediump float;in vec2 uv;out vec4 color;uniform sampler2D sprite;
void main(){color=texture(sprite,vec2(uv.x,1.0-uv.y));}
"""
    }
}
