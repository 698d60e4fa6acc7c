package com.nortevo.arctrl.miracast

import dev.lizardbyte.sunshine.android.SunshineInputSink
import org.junit.Assert.assertEquals
import org.junit.Test

/** Miracast UIBC input packets handed on to the desktop's input sink. */
class MiracastUibcInputTest {
    private val calls = mutableListOf<String>()
    private val input = MiracastUibcInput(object : SunshineInputSink {
        override fun onTouch(eventType: Int, rotation: Int, pointerId: Int, x: Float, y: Float, pressure: Float, major: Float, minor: Float) {
            calls += "touch $eventType $pointerId $x $y $pressure"
        }
        override fun onAbsoluteMouse(x: Float, y: Float, width: Float, height: Float) { calls += "mouse $x $y" }
        override fun onRelativeMouse(dx: Int, dy: Int) { calls += "move $dx $dy" }
        override fun onMouseButton(button: Int, release: Boolean) { calls += "button $button $release" }
        override fun onMouseScroll(vertical: Int, horizontal: Int) { calls += "scroll $vertical $horizontal" }
        override fun onKeyboard(windowsKeyCode: Int, release: Boolean, flags: Int) { calls += "key $windowsKeyCode $release" }
        override fun onUnicode(text: String) { calls += "text $text" }
        override fun onGamepadConnection(controller: Int, connected: Boolean) { calls += "pad $controller $connected" }
        override fun onGamepad(controller: Int, buttons: Int, lt: Int, rt: Int, lsX: Int, lsY: Int, rsX: Int, rsY: Int) {
            calls += "pad $controller $buttons"
        }
    })

    @Test
    fun touchesTakeTheLowestFreePointerAndLiftWhereTheyLastWere() {
        input.accept(intArrayOf(5, 7, 0, 65535, 5, 9, 65535, 0, 5, 7, -1, -1, 5, 3, -1, -1, 5, 11, 0, 0))
        assertEquals(
            listOf("touch 1 0 0.0 1.0 1.0", "touch 1 1 1.0 0.0 1.0", "touch 2 0 0.0 1.0 0.0", "touch 1 0 0.0 0.0 1.0"),
            calls,
        )
    }

    @Test
    fun keysButtonsAndScrollAreTranslated() {
        input.accept(intArrayOf(0, 4, 1, 0, 0, 4, 0, 0, 3, 2, 1, 0, 4, 0, -2, 1, 1, 0, 5))
        assertEquals(listOf("key 65 false", "key 65 true", "button 3 false", "scroll -240 120"), calls)
    }
}
