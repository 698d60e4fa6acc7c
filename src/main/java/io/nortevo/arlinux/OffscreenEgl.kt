/*
 * Creates an OpenGL ES 3 context bound to a 1x1 pbuffer so GL work can run without a window, and
 * leaves it current on the constructing thread. The init block initializes the display, picks a
 * config, then creates the context and pbuffer, failing with IllegalStateException at any step.
 * recordingConfig later picks a recordable config from the same display, and close unbinds before
 * destroying.
 */
package io.nortevo.arlinux

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface

/** Keeps an EGL context current on an offscreen pbuffer surface. */
class OffscreenEgl {
    val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    val config: EGLConfig
    val context: EGLContext
    private val pbuffer: EGLSurface

    init {
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1))
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        check(EGL14.eglChooseConfig(
            display, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE),
            0, configs, 0, 1, count, 0) && count[0] > 0)
        // Only the first match is used, for both the context and the pbuffer.
        config = configs[0]!!
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
        pbuffer = EGL14.eglCreatePbufferSurface(display, config,
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        check(context != EGL14.EGL_NO_CONTEXT && pbuffer != EGL14.EGL_NO_SURFACE)
        current()
    }

    /** Makes the context current on the pbuffer surface for the calling thread. */
    fun current() {
        check(EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context))
    }

    /** Chooses an EGL config for GPU recording surfaces. */
    fun recordingConfig(): EGLConfig {
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // EGL_RECORDABLE_ANDROID set to 1 limits matches to configs whose surfaces can feed a
        // video encoder; a device without one fails with the given message.
        check(EGL14.eglChooseConfig(
            display,
            intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE),
            0,
            configs,
            0,
            1,
            count,
            0,
        ) && count[0] > 0) { "GPU recording is not supported" }
        return configs[0]!!
    }

    fun close() {
        // Unbinds first so the context and pbuffer are not current on this thread when destroyed;
        // the display itself stays initialized.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, pbuffer)
        EGL14.eglDestroyContext(display, context)
    }
}
