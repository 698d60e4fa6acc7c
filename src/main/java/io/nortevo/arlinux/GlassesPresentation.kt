package io.nortevo.arlinux

import android.app.Activity
import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import com.nortevo.arctrl.arglasslib3dof.LibraryDisplayOutput

/**
 * The glasses' output: a full-screen presentation on the glasses display, in the observed mode,
 * whose surface at the display's physical size is handed to the spatial screen's render session.
 * The session is detached by the spatial screen when it closes, before this is dismissed.
 */
internal class GlassesPresentation(
    display: Display,
    private val output: LibraryDisplayOutput,
    private val screen: SpatialScreen,
    activity: Activity,
) : Presentation(activity, display), SurfaceHolder.Callback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
            attributes = attributes.apply { preferredDisplayModeId = output.modeId }
        }
        setContentView(SurfaceView(context).apply {
            holder.setFixedSize(output.width, output.height)
            holder.addCallback(this@GlassesPresentation)
        })
    }

    override fun surfaceCreated(holder: SurfaceHolder) = screen.session.attach(holder.surface)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}
