/*
 * Lets a sandboxed process ask its host to show or hide a hosted IME by publishing an event bundle
 * through BActivityManager. requestVisible builds the bundle from the pinned control session id
 * and an input display id, and can add the editor's input type and IME options.
 * editorConfiguration reads those options back from a received bundle. All ids come from
 * ArctrlSandboxProcessState, so requests return false until that state reports a
 * projection-enabled process with both a control session and a launch display.
 */
package top.drararen.blackbox.app

import android.os.Bundle
import android.util.Log
import android.view.inputmethod.EditorInfo

import kotlin.jvm.JvmStatic

import top.drararen.blackbox.fake.frameworks.BActivityManager

object ArctrlHostedImePolicy {

    /**
     * Written under EXTRA_EVENT_TYPE, so this event can be told apart from other sandbox events by
     * its type value.
     */
    const val EVENT_TYPE = "arctrl_hosted_ime"
    const val EXTRA_EVENT_TYPE = "event_type"
    const val EXTRA_VISIBLE = "hosted_ime_visible"
    const val EXTRA_CONTROL_SESSION_ID = "control_session_id"
    const val EXTRA_INPUT_DISPLAY_ID = "input_display_id"

    /**
     * These keys are private, so readers get the editor fields only through editorConfiguration.
     */
    private const val EXTRA_INPUT_TYPE = "hosted_input_type"
    private const val EXTRA_IME_OPTIONS = "hosted_ime_options"

    /**
     * Holds the two EditorInfo fields carried in the event. writeTo and editorConfiguration use
     * the same pair of keys.
     */
    data class EditorConfiguration(
        val inputType: Int,
        val imeOptions: Int,
    ) {
        fun writeTo(bundle: Bundle) {
            bundle.putInt(EXTRA_INPUT_TYPE, inputType)
            bundle.putInt(EXTRA_IME_OPTIONS, imeOptions)
        }
    }

    @JvmStatic
    fun ownsCurrentProcessIme(): Boolean {
        // All four checks must pass. An id of -1 for either the control session or the launch
        // display makes the process not own the IME.
        return ArctrlSandboxProcessState.shouldPatchVirtualProcess() &&
            ArctrlSandboxProcessState.projectionEnabled() &&
            ArctrlSandboxProcessState.controlSessionId() != -1 &&
            ArctrlSandboxProcessState.launchDisplayId() != -1
    }

    @JvmStatic
    fun requestVisible(
        visible: Boolean,
        editorInfo: EditorInfo? = null,
    ): Boolean {
        // Nothing is published when ownership fails, and false is returned.
        if (!ownsCurrentProcessIme()) return false
        val event = Bundle().apply {
            putString(EXTRA_EVENT_TYPE, EVENT_TYPE)
            putBoolean(EXTRA_VISIBLE, visible)
            putInt(EXTRA_CONTROL_SESSION_ID, controlSessionId())
            putInt(EXTRA_INPUT_DISPLAY_ID, inputDisplayId())
            // Editor keys are added only when editorInfo is given, so a request without it carries
            // no editor configuration.
            editorInfo?.let { editor ->
                EditorConfiguration(
                    inputType = editor.inputType,
                    imeOptions = editor.imeOptions,
                ).writeTo(this)
            }
        }
        val sent = BActivityManager.get().publishArctrlSandboxEvent(event)
        Log.i(
            "ArctrlHostedIme",
            "Request visible=$visible control=${controlSessionId()} input=${inputDisplayId()} sent=$sent",
        )
        return sent
    }

    /**
     * The input-type key alone decides the result. Events sent without an EditorInfo give null. If
     * the options key were absent, Bundle.getInt would return 0 for imeOptions.
     */
    fun editorConfiguration(event: Bundle): EditorConfiguration? {
        return if (event.containsKey(EXTRA_INPUT_TYPE)) {
            EditorConfiguration(
                inputType = event.getInt(EXTRA_INPUT_TYPE),
                imeOptions = event.getInt(EXTRA_IME_OPTIONS),
            )
        } else null
    }

    private fun controlSessionId(): Int {
        return ArctrlSandboxProcessState.controlSessionId()
    }

    // Prefers the hosted activity's input display and falls back to the launch display.
    private fun inputDisplayId(): Int {
        // For example, a hosted input display of 5 gives 5, while -1 with a launch display of 3
        // gives 3.
        return ArctrlSandboxProcessState.getHostedActivityInputDisplayId()
            .takeIf { it != -1 }
            ?: ArctrlSandboxProcessState.launchDisplayId()
    }
}
