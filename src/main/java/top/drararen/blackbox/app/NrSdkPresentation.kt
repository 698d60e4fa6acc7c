/*
 * Keeps at most one presentation session, held across current, owner, input and adjustment. attach
 * does nothing unless displayId is set, no presentation exists and the activity class matches the
 * name in the check. Only the activity that attached can detach, and it tears the session down in
 * the order lease, slider popup, presentation.
 */
package top.drararen.blackbox.app

import android.app.Activity
import android.app.Presentation
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import top.drararen.blackbox.core.NativeCore

/**
 * NR SDK 扩展屏接线：
 * - [attach]：在侧屏 display 上建 [Presentation]，把 `Surface` 交给 native presenter，
 *   开启输入 lease，并显示桌面高度调节浮窗；
 * - [detach]：把这些连接还原。
 */
internal object NrSdkPresentation {
    /**
     * A negative value means no target display, and attach returns.
     */
    var displayId = -1
    private var current: Presentation? = null
    private var input: NrSdkInputLease? = null

    private var owner: Activity? = null
    // 调整桌面相对视线高度的浮窗。
    private var adjustment: PopupWindow? = null

    fun attach(activity: Activity) {
        val targetId = displayId
        // Because current is non-null while a session is open, a second matching activity gets
        // nothing until the first detaches.
        if (targetId < 0 || current != null ||
            activity.javaClass.name != "com.unity3d.player.UnityPlayerActivity"
        ) {
            return
        }
        // If the display is gone, this returns before any state is set.
        val target = activity.getSystemService(DisplayManager::class.java).getDisplay(targetId)
            ?: return
        val screen = Presentation(activity, target)
        val surface = SurfaceView(screen.context)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) =
                NativeCore.setNrSdkSurface(holder.surface)

            override fun surfaceChanged(
                holder: SurfaceHolder, format: Int, width: Int, height: Int,
            ) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) =
                NativeCore.setNrSdkSurface(null)
        })
        screen.setContentView(surface)
        // 全屏且不取焦点，系统栏以 immersive sticky 隐藏。
        screen.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        screen.window?.decorView?.systemUiVisibility = 0x1706
        // If show fails, this returns before current, owner or the lease are set, so the later
        // teardown has nothing to undo.
        try { screen.show() } catch (_: WindowManager.InvalidDisplayException) { return }
        current = screen
        owner = activity
        // Lease created after the Presentation is visible; it clears the shared native input page.
        input = NrSdkInputLease(activity)

        val label = TextView(activity)
        val seek = SeekBar(activity).apply {
            max = 100
            progress = 45
        }
        // Maps slider progress 0..100 to 10..110 cm and sends it to native code in metres; the
        // starting progress of 45 gives 55 cm and 0.55f.
        fun setDrop(height: Int) {
            val centimetres = height + 10
            label.text = "桌面低于视线 $centimetres cm"
            NativeCore.setNrSdkTableDrop(centimetres / 100f)
        }
        // Sends the starting value before the user touches the slider.
        setDrop(seek.progress)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar, progress: Int, fromUser: Boolean,
            ) = setDrop(progress)

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        val controls = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xB0000000.toInt())
            label.setTextColor(Color.WHITE)
            addView(label)
            addView(seek)
        }
        // 200dp 宽、向下展开（gravity=TOP|CENTER → x=0 即水平居中）。
        val controlWidth = (200f * controls.resources.displayMetrics.density).toInt()
        val popup = PopupWindow(
            controls,
            controlWidth,
            WindowManager.LayoutParams.WRAP_CONTENT,
            // 浮窗不取焦点。
            false,
        )
        // 等宿主窗口 attach 后再显示浮窗。
        activity.window.decorView.post {
            // If detach has already run before this posted block, owner no longer matches and the
            // popup is not shown.
            if (owner === activity) popup.showAtLocation(activity.window.decorView, Gravity.TOP or Gravity.CENTER, 0, 0)
        }
        adjustment = popup
    }

    fun detach(activity: Activity) {
        // Compared by identity; detach calls from any other activity are ignored.
        if (owner !== activity) return
        // Closing the lease clears the native input page if this lease still owns it.
        input?.close()
        input = null
        adjustment?.dismiss()
        adjustment = null
        current?.dismiss()
        current = null
        owner = null
    }
}
