/*
 * Finds GLSurfaceViews in windows on the display set in displayId and makes their surfaceChanged
 * run as a queued event on the renderer's GL thread. attach scans every global window view. Views
 * already attached and on that display are visited at once; views not yet attached get one attach
 * listener that visits them later. visit walks depth-first, and weak maps mark each view so it is
 * handled only once, without keeping it alive.
 */
package top.drararen.blackbox.app

import android.opengl.GLSurfaceView
import android.os.Build
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import java.util.WeakHashMap

internal object NrSdkGlResize {
    /**
     * Any negative value disables attach.
     */
    internal var displayId = -1
    /**
     * put returns the previous value, so a non-null result means this view was already seen.
     */
    private val installed = WeakHashMap<GLSurfaceView, Boolean>()
    private val listening = WeakHashMap<View, Boolean>()

    private fun visit(view: View) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                visit(view.getChildAt(i))
            }
        }
        if (view !is GLSurfaceView || installed.put(view, true) != null) {
            return
        }
        // getMethod resolves to the most-derived public surfaceChanged. If a subclass declares its
        // own, the view is left alone, though it stays marked in installed and is not checked
        // again.
        if (view.javaClass.getMethod(
                "surfaceChanged",
                SurfaceHolder::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            ).declaringClass != GLSurfaceView::class.java
        ) {
            return
        }
        Log.i("BiggerDroidNR", "Scheduling external GL resize on renderer")
        // GLSurfaceView registers itself as its holder's callback. It is removed before the
        // wrapper is added so that each surface event reaches the view only once.
        view.holder.removeCallback(view)
        view.holder.addCallback(object : SurfaceHolder.Callback2 {
            override fun surfaceCreated(holder: SurfaceHolder) {
                view.surfaceCreated(holder)
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int,
            ) {
                // Only this callback is deferred: it is queued to the GL thread and returns at
                // once, while the other three are forwarded synchronously on the caller's thread.
                view.queueEvent { view.surfaceChanged(holder, format, width, height) }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                view.surfaceDestroyed(holder)
            }

            override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
                view.surfaceRedrawNeeded(holder)
            }
        })
    }

    fun attach() {
        // WindowInspector.getGlobalWindowViews exists only from API 29, hence the Q check.
        if (displayId < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }
        for (view in WindowInspector.getGlobalWindowViews()) {
            // Attached views on another display are skipped and get no listener.
            if (view.isAttachedToWindow) {
                if (view.display?.displayId == displayId) {
                    visit(view)
                }
                continue
            }
            // Marks the view so that repeated attach calls add only one listener to it.
            if (listening.put(view, true) != null) {
                continue
            }
            view.addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(attached: View) {
                        // displayId is read when the view attaches, not when the listener is
                        // added. The listener is never removed, but installed stops a second
                        // wrapper on reattach.
                        if (attached.display?.displayId == displayId) {
                            visit(attached)
                        }
                    }

                    override fun onViewDetachedFromWindow(detached: View) = Unit
                },
            )
        }
    }
}
