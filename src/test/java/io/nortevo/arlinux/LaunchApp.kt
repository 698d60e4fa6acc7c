package io.nortevo.arlinux

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The program's start under Robolectric: `mvn -q test -Dtest=LaunchApp [-Dlaunch.activity=CLASS] [-Dlaunch.png=FILE]`.
 * Starts the application and the activity (InstanceSelectionActivity by default), prints the screen's text and
 * writes a PNG of it. Its name keeps it out of surefire's default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val name = System.getProperty("launch.activity") ?: "io.nortevo.arlinux.InstanceSelectionActivity"
        bindOwnServices()
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        print(root, 0)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("launch.png") ?: "target/launch.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${png.absolutePath}")
    }

    companion object {
        /**
         * Robolectric creates no service on bindService; as on a device, the app's own bound
         * services the start reaches are created and their binders handed to the connection.
         */
        fun bindOwnServices() {
            val app = RuntimeEnvironment.getApplication()
            listOf(io.nortevo.arlinux.usbdisplay.UsbScreenService::class.java).forEach { service ->
                val intent = Intent(app, service)
                val binder = Robolectric.buildService(service, intent).create().get().onBind(intent)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service), binder)
            }
        }
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val pad = "  ".repeat(depth)
        when (view) {
            is TextView -> println("$pad${view.javaClass.simpleName}: ${view.text}")
            is AndroidComposeView -> print(view.semanticsOwner.unmergedRootSemanticsNode, depth)
            else -> println("$pad${view.javaClass.simpleName}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val config = node.config
        val text = if (SemanticsProperties.Text in config) config[SemanticsProperties.Text].joinToString(" ") else null
        val desc = if (SemanticsProperties.ContentDescription in config) config[SemanticsProperties.ContentDescription].joinToString(" ") else null
        if (text != null || desc != null) println("  ".repeat(depth) + listOfNotNull(text, desc).joinToString(" / "))
        node.children.forEach { print(it, depth + 1) }
    }
}
