/*
 * Lets the system soft keyboard type into the app through a hidden 1×1 `EditText` added to `root`
 * on construction. The editor's input connection is wrapped in `HostedImeConnection`, which
 * forwards edits to `sink::edit`. `toggle` shows or hides the keyboard, `hide` dismisses it, and
 * `close` hides it and detaches the editor.
 */
package io.nortevo.arlinux

import android.app.Activity
import android.os.Build
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import top.drararen.blackbox.app.hosted.HostedImeConnection

class SystemImeInput(
    activity: Activity,
    private val root: FrameLayout,
    sink: HostedImeController.InputSink,
) : AutoCloseable {
    private val manager = activity.getSystemService(InputMethodManager::class.java)
    private val editor = object : EditText(activity) {
        override fun onCreateInputConnection(info: EditorInfo): InputConnection? =
            super.onCreateInputConnection(info)?.let {
                HostedImeConnection(
                    it,
                    sink::edit,
                    {},
                )
            }
    }.apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        imeOptions =
            EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        // Zero alpha and the 1×1 layout keep the editor invisible while it can still take focus.
        alpha = 0f
        importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        root.addView(editor, FrameLayout.LayoutParams(1, 1))
    }

    fun toggle() {
        // Below API 30 the deprecated toggle call decides between show and hide itself. It is
        // posted so it runs on a later loop pass, after focus is requested.
        if (Build.VERSION.SDK_INT < 30) {
            editor.requestFocus()
            @Suppress("DEPRECATION")
            editor.post { manager.toggleSoftInputFromWindow(editor.windowToken, InputMethodManager.SHOW_IMPLICIT, 0) }
            return
        }
        // Null insets, as on a detached root, count as hidden, so the keyboard is shown.
        val ime = ViewCompat.getRootWindowInsets(root)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        if (ime) hide() else {
            editor.requestFocus()
            editor.post { manager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT) }
        }
    }

    fun hide() {
        manager.hideSoftInputFromWindow(editor.windowToken, 0)
        // Clearing focus after hiding stops the editor from holding input focus.
        editor.clearFocus()
    }

    override fun close() {
        hide()
        root.removeView(editor)
    }
}
