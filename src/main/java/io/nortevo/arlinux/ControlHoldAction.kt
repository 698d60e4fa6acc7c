/*
 * Maps each choice for a long press on the control to an assistant, or to voice input when no
 * assistant is set, and reads the stored choice.
 */
package io.nortevo.arlinux

import android.content.Context

enum class ControlHoldAction(val assistant: AiAssistant?) {
    VOICE(null),
    OPENCODE(AiAssistant.OPENCODE),
    GROKBOT(AiAssistant.GROKBOT),
    WORKBUDDY(AiAssistant.WORKBUDDY);

    fun label(context: Context) = assistant?.label ?: context.getString(R.string.voice_input)

    companion object {
        const val SETTING = "controlHoldAction"

        // Falls back to VOICE when the setting is absent or names no constant, since both cases
        // throw.
        fun selected(context: Context) = runCatching {
            valueOf(context.getSharedPreferences("arlinux_settings", Context.MODE_PRIVATE).getString(SETTING, null)!!)
        }.getOrDefault(VOICE)
    }
}
