package top.drararen.blackbox.app.hosted

import android.graphics.RectF
import android.os.Bundle
import java.util.function.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Voice input waits for a ready keyboard and reports a keyboard that still shows its first-run setup. */
class HostedImeVoiceTest {
    @Test
    fun waitsForTheKeyboardAndReportsPendingSetup() {
        val inspections = mutableListOf<Consumer<Bundle>>()
        val missing = mutableListOf<Boolean>()
        val voice = HostedImeVoice(
            HostedImeKind.WECHAT.packageName,
            object : HostedImeVoice.Keyboard {
                override fun inspect(result: Consumer<Bundle>) { inspections += result }
                override fun motion(action: Int, x: Float, y: Float, downTime: Long) = error("no key to press")
            },
        ) { missing += it }
        voice.begin()
        assertEquals(0, inspections.size)
        voice.setReady(true)
        inspections.single().accept(Bundle().apply {
            putParcelableArrayList("controls", arrayListOf(Bundle().apply {
                putString("label", "同意并继续")
                putParcelable("bounds", RectF(0f, 1500f, 1080f, 1700f))
            }))
        })
        assertEquals(listOf(true), missing)
        assertFalse(voice.finish(false))
    }
}
