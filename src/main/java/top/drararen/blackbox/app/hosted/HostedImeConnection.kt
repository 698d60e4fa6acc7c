package top.drararen.blackbox.app.hosted

import android.view.KeyEvent
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

/**
 * Sends an input method's edits to a remote editor through edit(operation, text, first, second),
 * in the operation names HostedEditor applies. An accepted edit is also applied to the wrapped
 * local connection, which mirrors the editor so that text and selection queries keep answering,
 * and changed() is told. A refused edit leaves the mirror alone and reports false to the input
 * method. For sendKeyEvent, first is the key code and second the action.
 */
class HostedImeConnection(
    local: InputConnection,
    private val edit: (String, String, Int, Int) -> Boolean,
    private val changed: () -> Unit,
) : InputConnectionWrapper(local, true) {
    private fun forward(operation: String, text: CharSequence?, first: Int, second: Int, apply: () -> Unit): Boolean {
        if (!edit(operation, text?.toString().orEmpty(), first, second)) return false
        apply()
        changed()
        return true
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int) =
        forward("commitText", text, newCursorPosition, 0) { super.commitText(text, newCursorPosition) }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int) =
        forward("setComposingText", text, newCursorPosition, 0) { super.setComposingText(text, newCursorPosition) }

    override fun finishComposingText() =
        forward("finishComposingText", null, 0, 0) { super.finishComposingText() }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int) =
        forward("deleteSurroundingText", null, beforeLength, afterLength) {
            super.deleteSurroundingText(beforeLength, afterLength)
        }

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int) =
        forward("deleteSurroundingTextInCodePoints", null, beforeLength, afterLength) {
            super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }

    override fun setComposingRegion(start: Int, end: Int) =
        forward("setComposingRegion", null, start, end) { super.setComposingRegion(start, end) }

    override fun setSelection(start: Int, end: Int) =
        forward("setSelection", null, start, end) { super.setSelection(start, end) }

    override fun performEditorAction(editorAction: Int) =
        forward("performEditorAction", null, editorAction, 0) { super.performEditorAction(editorAction) }

    override fun performContextMenuAction(id: Int) =
        forward("performContextMenuAction", null, id, 0) { super.performContextMenuAction(id) }

    override fun sendKeyEvent(event: KeyEvent) =
        forward("sendKeyEvent", null, event.keyCode, event.action) { super.sendKeyEvent(event) }
}
