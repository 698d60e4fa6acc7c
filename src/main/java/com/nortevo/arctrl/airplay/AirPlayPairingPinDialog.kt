/*
 * Supplies a pairing PIN to the AirPlay mirror code by asking the user in a dialog.
 * onPairingPinRequested runs on a caller thread, posts showDialog to the main looper and waits on
 * a latch. The dialog's buttons, cancel, dismiss and show-failure paths all call one shared finish
 * callback, which keeps only the first answer and releases the latch. activeDialog, guarded by
 * dialogLock, tracks the open prompt so that a newer prompt or cancelActivePrompt can dismiss it.
 * An empty string means no PIN.
 */
package com.nortevo.arctrl.airplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.nortevo.airplay.AirPlayScreenMirror
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class AirPlayPairingPinDialog(activity: Activity, private val receiverName: String) : AirPlayScreenMirror.PairingPinProvider {
    /**
     * Held weakly so a pending request does not keep the activity alive; once it is collected,
     * requests return an empty string at once.
     */
    private val activityRef = WeakReference(activity)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val dialogLock = Any()
    private var activeDialog: AlertDialog? = null

    /**
     * If called on the main thread, the posted runnable cannot run while await blocks, so the call
     * waits the full timeout and returns an empty string.
     */
    override fun onPairingPinRequested(host: String, port: Int): String {
        val activity = activityRef.get() ?: return ""
        val latch = CountDownLatch(1)
        val completed = AtomicBoolean(false)
        val result = AtomicReference("")

        // compareAndSet lets only the first call win. Example: clicking the positive button calls
        // finish(pin), then dismiss calls finish(""), which is ignored.
        fun finish(pin: String) {
            if (completed.compareAndSet(false, true)) {
                result.set(pin)
                latch.countDown()
            }
        }

        mainHandler.post {
            // The waiting thread may already have timed out before this runnable gets to run.
            if (completed.get()) return@post
            if (activity.isFinishing || activity.isDestroyed) {
                finish("")
                return@post
            }
            showDialog(activity, receiverName, host, port, ::finish)
        }

        // Blocks the calling thread until the user answers or the timeout elapses.
        var answered = false
        try {
            answered = latch.await(PAIRING_PIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        // Reached on timeout or interrupt. finish("") is a no-op if an answer arrived in the
        // meantime. The leftover prompt is closed on the main thread.
        if (!answered) {
            finish("")
            mainHandler.post { cancelActivePrompt() }
        }
        return result.get()
    }

    fun cancelActivePrompt() {
        // Dismissing runs the dialog's dismiss listener, which completes any request still waiting
        // with an empty string.
        val dialog = synchronized(dialogLock) { activeDialog }
        dialog?.dismiss()
        synchronized(dialogLock) { activeDialog = null }
    }

    private fun showDialog(activity: Activity, receiverName: String, host: String, port: Int, finish: (String) -> Unit) {
        val input = EditText(activity).apply {
            hint = "PIN"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(MAX_PIN_LENGTH))
            setSelectAllOnFocus(true)
        }
        val message = TextView(activity).apply {
            text = "在 Mac 或 AirPlay 接收端上查看配对码，然后输入到这里。"
            textSize = 14f
        }
        val target = TextView(activity).apply {
            text = "$receiverName\n$host:$port"
            textSize = 13f
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), 0)
            addView(message)
            addView(target, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(activity, 8)
                bottomMargin = dp(activity, 10)
            })
            addView(input)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("AirPlay 配对")
            .setView(content)
            .setNegativeButton("取消") { _, _ -> finish("") }
            .setPositiveButton("连接", null)
            .setOnCancelListener { finish("") }
            .create()
        // Runs for every way the dialog closes. The identity check stops an older dialog from
        // clearing a newer one.
        dialog.setOnDismissListener {
            synchronized(dialogLock) {
                if (activeDialog === dialog) activeDialog = null
            }
            finish("")
        }
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val pin = input.text?.toString()?.trim().orEmpty()
                if (pin.isEmpty()) {
                    input.error = "请输入配对码"
                } else {
                    finish(pin)
                    dialog.dismiss()
                }
            }
            input.requestFocus()
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
            activity.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
        // Replacing an earlier prompt dismisses it, which ends that earlier request with an empty
        // string.
        synchronized(dialogLock) {
            activeDialog?.dismiss()
            activeDialog = dialog
        }
        try {
            dialog.show()
        } catch (_: RuntimeException) {
            synchronized(dialogLock) {
                if (activeDialog === dialog) activeDialog = null
            }
            finish("")
        }
    }

    /**
     * Example: at density 2.75, 20 becomes 55 pixels; toInt truncates any fraction.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        // Upper bound on typed PIN characters, enforced by the input's length filter.
        private const val MAX_PIN_LENGTH = 12
        // How long onPairingPinRequested blocks before giving up with an empty result.
        private const val PAIRING_PIN_TIMEOUT_SECONDS = 120L
    }
}
