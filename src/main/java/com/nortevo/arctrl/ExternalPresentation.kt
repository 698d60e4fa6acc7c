package com.nortevo.arctrl

import android.app.Presentation
import android.content.Context
import android.util.Log
import android.view.Display
import android.view.WindowManager

open class ExternalPresentation(context: Context, display: Display, theme: Int = android.R.style.Theme_Black_NoTitleBar_Fullscreen) :
    Presentation(context, display, theme) {
    /**
     * This is true between onStart and onStop, so a failed show() can tell whether onStart already
     * ran.
     */
    private var started = false

    override fun onStart() {
        super.onStart()
        started = true
    }

    override fun onStop() {
        started = false
        super.onStop()
    }

    /** Shows the presentation; returns false when the window manager rejects the display or token. */
    fun showIfAllowed(): Boolean =
        try {
            show()
            true
        } catch (e: RuntimeException) {
            // Balance onStart when show() failed after starting.
            if (started && !isShowing) onStop()
            // Only display or token rejections become false; any other RuntimeException is
            // rethrown after the cleanup.
            if (e !is WindowManager.InvalidDisplayException && e !is WindowManager.BadTokenException) throw e
            Log.i("ExternalPresentation", "Window rejected on display=${display.displayId}: ${e.message}")
            false
        }
}
