package top.drararen.blackbox.app.hosted

import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import java.util.Locale
import java.util.function.Consumer

/**
 * Drives voice input of a hosted keyboard by holding its voice key: begin finds the key among the
 * keyboard's controls and presses it, finish lifts it (or cancels the press). Keyboards that start
 * voice on a held space bar (HostedImeKind.holdForVoice) get their space bar pressed. A begin
 * before the keyboard is ready waits for setReady(true). When no key is found, missing is told,
 * with true when the keyboard still shows its first-run setup.
 */
class HostedImeVoice(
    packageName: String,
    private val keyboard: Keyboard,
    private val missing: (Boolean) -> Unit,
) : AutoCloseable {
    interface Keyboard {
        fun inspect(result: Consumer<Bundle>)

        fun motion(action: Int, x: Float, y: Float, downTime: Long)
    }

    private val holdSpace = HostedImeKind.values().any { it.packageName == packageName && it.holdForVoice }
    private var ready = false
    private var requested = false
    private var pressed: RectF? = null
    private var downTime = 0L
    // Each begin takes a new generation, so a late inspection answer for an earlier one is dropped.
    private var generation = 0
    private var closed = false

    fun begin() {
        if (closed) return
        finish(true)
        requested = true
        generation++
        if (ready) locate()
    }

    /**
     * Returns false when no voice session was begun. cancel sends ACTION_CANCEL instead of the
     * release, so the keyboard discards the recording.
     */
    fun finish(cancel: Boolean): Boolean {
        if (!requested) return false
        requested = false
        generation++
        val key = pressed ?: return true
        pressed = null
        keyboard.motion(
            if (cancel) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP,
            key.centerX(), key.centerY(), downTime,
        )
        return true
    }

    /** A keyboard that stops being ready cancels the press in progress. */
    fun setReady(ready: Boolean) {
        this.ready = ready
        if (!ready) {
            finish(true)
        } else if (requested && pressed == null) {
            locate()
        }
    }

    override fun close() {
        finish(true)
        closed = true
    }

    private fun locate() {
        val request = generation
        keyboard.inspect { info ->
            if (closed || request != generation || !requested || pressed != null) return@inspect
            val controls = info.getParcelableArrayList<Bundle>("controls").orEmpty()
                .mapNotNull { control ->
                    val bounds = control.getParcelable<RectF>("bounds") ?: return@mapNotNull null
                    control.getString("label").orEmpty().lowercase(Locale.ROOT) to bounds
                }
            fun find(words: List<String>) =
                controls.firstOrNull { (label, bounds) -> !bounds.isEmpty && words.any(label::contains) }?.second
            val key = (if (holdSpace) find(SPACE_LABELS) else null) ?: find(VOICE_LABELS)
            if (key == null) {
                requested = false
                missing(controls.any { (label, _) -> SETUP_LABELS.any(label::contains) })
                return@inspect
            }
            pressed = key
            downTime = SystemClock.uptimeMillis()
            keyboard.motion(MotionEvent.ACTION_DOWN, key.centerX(), key.centerY(), downTime)
        }
    }

    private companion object {
        val SPACE_LABELS = listOf("空格", "space")
        val VOICE_LABELS = listOf("语音", "voice", "麦克风", "microphone", "mic", "说话")
        val SETUP_LABELS = listOf("同意", "agree", "隐私", "privacy", "开启", "enable")
    }
}
