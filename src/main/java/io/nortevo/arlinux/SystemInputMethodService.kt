/*
 * Connects a text-only input method to one observer and one shortcut handler, both held in
 * companion state, and lets outside code edit the focused field through the current input
 * connection. The running service registers itself as `active` in onCreate and clears that on
 * destroy, and the static `edit` forwards to that instance. Each editor start reports display,
 * input type and IME options to the observer, and each finish reports zeros. `observe` installs
 * the observer and shortcut handler together and replays the current editor at once, so a caller
 * need not wait for the next focus change.
 */
package io.nortevo.arlinux

import android.content.ComponentName
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo

/**
 * Text-only input method that reports editor state to an observer and applies
 * text edits requested for its display.
 */
class SystemInputMethodService : InputMethodService() {
    /**
     * Display ID of the default display from this service's own WindowManager; both the observer
     * reports and the edit check use it, so an edit only lands when its display argument equals
     * this value.
     */
    private fun targetDisplay(): Int = getSystemService(WindowManager::class.java).defaultDisplay.displayId

    override fun onCreate() {
        super.onCreate()
        // The most recently created instance wins; a second service replaces the first here.
        active = this
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance registered if an older one is destroyed after
        // it.
        if (active === this) active = null
        super.onDestroy()
    }

    /**
     * Both key down and key up are offered, so the handler sees each half of a press; a true
     * result consumes the event and skips default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        hardwareShortcut(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        hardwareShortcut(event) || super.onKeyUp(keyCode, event)

    // Only keys from external, non-virtual devices are offered to the shortcut handler.
    private fun hardwareShortcut(event: KeyEvent): Boolean {
        // Events with no source device are never treated as shortcuts.
        val device = event.device ?: return false
        return device.isExternal &&
            !device.isVirtual && shortcut?.invoke(event) == true
    }

    // The IME is intentionally text-only. Do not draw an Android keyboard panel.
    override fun onEvaluateInputViewShown(): Boolean = false

    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        Log.i(TAG, "Editor connected: display=${targetDisplay()} inputType=${attribute.inputType} restarting=$restarting")
        // Nothing is sent when no observer is set.
        observer?.invoke(targetDisplay(), attribute.inputType, attribute.imeOptions)
    }

    override fun onFinishInput() {
        Log.i(TAG, "Editor disconnected: display=${targetDisplay()}")
        super.onFinishInput()
        // Zeros mean no editor is attached; an inputType of 0 equals TYPE_NULL, which edit also
        // treats as not editable.
        observer?.invoke(targetDisplay(), 0, 0)
    }

    /**
     * Returns false without touching the field when the display differs, there is no editor or
     * connection, the editor is TYPE_NULL, or the operation name is unknown; otherwise it returns
     * the connection call's result.
     */
    private fun edit(display: Int, operation: String, text: String, firstInt: Int, secondInt: Int): Boolean {
        if (targetDisplay() != display) return false
        val editor = currentInputEditorInfo ?: return false
        // An inputType of TYPE_NULL means the editor does not accept text edits.
        if (editor.inputType == InputType.TYPE_NULL) return false
        val connection = currentInputConnection ?: return false
        // The two ints mean different things per operation: the new cursor position for commits,
        // before and after lengths for deletes, key code and action for key events (KeyEvent takes
        // the action first, so it gets secondInt first), and the action ID for editor actions.
        return when (operation) {
            "commitText" -> connection.commitText(text, firstInt)
            "setComposingText" -> connection.setComposingText(text, firstInt)
            "finishComposingText" -> connection.finishComposingText()
            "deleteSurroundingText" -> connection.deleteSurroundingText(firstInt, secondInt)
            "deleteSurroundingTextInCodePoints" -> connection.deleteSurroundingTextInCodePoints(firstInt, secondInt)
            "sendKeyEvent" -> connection.sendKeyEvent(KeyEvent(secondInt, firstInt))
            "performEditorAction" -> connection.performEditorAction(firstInt)
            else -> false
        }
    }

    companion object {
        private const val TAG = "ArlinuxSystemIme"
        private var active: SystemInputMethodService? = null
        /**
         * The observer and shortcut are always set and cleared together.
         */
        private var observer: ((Int, Int, Int) -> Unit)? = null
        private var shortcut: ((KeyEvent) -> Boolean)? = null

        /**
         * The result is short form, e.g. host "io.nortevo.arlinux" gives
         * "io.nortevo.arlinux/.SystemInputMethodService".
         */
        internal fun component(hostPackage: String): String =
            ComponentName(hostPackage, SystemInputMethodService::class.java.name).flattenToShortString()

        /**
         * Replaces any earlier observer and shortcut handler; if a field is already focused, the
         * listener is called once before this returns.
         */
        internal fun observe(
            onShortcut: (KeyEvent) -> Boolean,
            listener: (Int, Int, Int) -> Unit,
        ): AutoCloseable {
            observer = listener
            shortcut = onShortcut
            active?.let { service ->
                service.currentInputEditorInfo?.let {
                    listener(service.targetDisplay(), it.inputType, it.imeOptions)
                }
            }
            // Closing clears state only while this listener is still installed, so closing an
            // older handle after a newer observe leaves the newer one in place.
            return AutoCloseable {
                if (observer === listener) {
                    observer = null
                    shortcut = null
                }
            }
        }

        /**
         * Returns false when no service instance is running.
         */
        internal fun edit(
            display: Int,
            operation: String,
            text: String,
            firstInt: Int,
            secondInt: Int,
        ): Boolean = active?.edit(display, operation, text, firstInt, secondInt) ?: false
    }
}
