/*
 * Converts input-method edit actions into evdev key presses and character code points for the
 * compositor. Committed text is accepted only when every character is printable ASCII, newline or
 * tab. Newline and tab become press-and-release pairs of keys, and other characters go to the
 * character consumer as code points. Key events are mapped through EvdevKeys. Returning false
 * reports that the action was not handled.
 */
package io.nortevo.arlinux

import java.util.function.BiConsumer
import java.util.function.IntConsumer

class CompositorImeInput(
    private val key: BiConsumer<Int, Boolean>,
    private val character: IntConsumer,
) : HostedImeController.InputSink {
    override fun usesNativeSystemKeyboard() = super.usesNativeSystemKeyboard()

    override fun prepare() = super.prepare()

    override fun reset() {}

    override fun edit(action: String, text: String?, keyCode: Int, modifiers: Int): Boolean {
        when (action) {
            "commitText" -> {
                // Null text is treated as empty, which passes supportsText and sends nothing.
                val value = text ?: ""
                if (!supportsText(value)) return false
                for (character in value) {
                    val explicit = when (character) {
                        '\n' -> EvdevKeys.ENTER
                        '\t' -> EvdevKeys.TAB
                        else -> 0
                    }
                    if (explicit != 0) {
                        key.accept(explicit, true)
                        key.accept(explicit, false)
                    } else {
                        this.character.accept(character.code)
                    }
                }
                return true
            }
            "sendKeyEvent" -> {
                val evdev = EvdevKeys.fromKeyCode(keyCode)
                // A value of 0 is sent as a press (true) and 1 as a release (false); any other
                // value, or a key code with no evdev mapping, is rejected.
                if (evdev == 0 || (modifiers != 0 && modifiers != 1)) return false
                key.accept(evdev, modifiers == 0)
                return true
            }
        }
        return false
    }

    override fun close() = super.close()

    fun supportsText(text: String): Boolean =
        text.all { it in ' '..'~' || it == '\n' || it == '\t' }
}
